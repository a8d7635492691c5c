package com.common.android.ads.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view that holds the banner views on the game's screen; the banner manager flags it removed when it
 * takes it off the screen, so the banners know they are no longer shown.
 */
public class MkAdContainer extends FrameLayout {
    private boolean bRemoved = true;

    public MkAdContainer(Context context) {
        super(context);
    }

    public void setRemoved(boolean removed) {
        bRemoved = removed;
    }

    public boolean isRemoved() {
        return bRemoved;
    }
}
