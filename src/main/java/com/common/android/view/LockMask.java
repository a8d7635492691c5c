package com.common.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * A full-screen view over the top activity that takes every touch, shown while the SDK waits
 * (network check, an ad about to show). One mask at a time.
 */
public class LockMask {
    private static LockMask instance;
    private WeakReference<View> maskView;

    public static synchronized LockMask getInstance() {
        if (instance == null) {
            instance = new LockMask();
        }
        return instance;
    }

    /**
     * @param maskId id of the mask view (each caller has its own)
     * @param alpha  darkness of the mask, 0 (clear) to 255 (black)
     */
    public void showMask(Activity activity, int maskId, int alpha) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        closeMask();
        FrameLayout mask = new FrameLayout(activity);
        mask.setId(maskId);
        mask.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        mask.setClickable(true);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(mask, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        maskView = new WeakReference<>(mask);
    }

    public void closeMask() {
        View mask = maskView != null ? maskView.get() : null;
        if (mask != null && mask.getParent() instanceof ViewGroup) {
            ((ViewGroup) mask.getParent()).removeView(mask);
        }
        maskView = null;
    }
}
