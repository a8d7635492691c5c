package com.common.android.ads;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.MkMultipleBanners;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

/**
 * Game-facing facade of the banners: hands AdsManager's calls to the banner manager and turns the game's
 * position codes into the layout of the banner container.
 */
public class BannerAds extends BaseAds {
    private static final String TAG = "BannerLog";

    /** Position codes of {@link #setLayout(int)}: the banner container at the bottom, top or middle of the screen. */
    public static final int LAYOUT_BOTTOM = 0;
    public static final int LAYOUT_TOP = 1;
    public static final int LAYOUT_CENTER = 2;

    private static BannerAds instance = null;

    public MkMultipleBanners mBanner;
    private int mRefreshInterval = -1;

    private BannerAds() {
        super(TAG);
        mBanner = MkMultipleBanners.getInstance();
    }

    public static synchronized BannerAds getInstance() {
        if (instance == null) {
            instance = new BannerAds();
        }
        return instance;
    }

    public static synchronized void onDestroy() {
        if (instance != null) {
            instance.mBanner.destory();
            instance = null;
        }
    }

    public void setAdsListener(AdsListener adsListener) {
        mBanner.setAdsListener(adsListener);
    }

    public void preload() {
        log("preload");
        mBanner.preload();
        // the first preload reads the ad ids and the remote refresh time: the game's own interval goes over it
        applyRefreshInterval();
    }

    public void show() {
        mBanner.show();
    }

    public void remove() {
        mBanner.remove();
    }

    public boolean isShowing() {
        return mBanner.isShowing();
    }

    public void interruptRequests() {
        log("interrupt requests");
        mBanner.interruptRequests();
    }

    public void recoveryRequests() {
        log("recover requests");
        mBanner.recoveryRequests();
    }

    /** Hides or shows the banner container, the banners stay loaded. */
    public void setVisible(final boolean visible) {
        BaseApplication.runOnUiThread(() -> {
            View adView = mBanner.getAdView();
            if (adView != null) {
                adView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * @param layout {@link #LAYOUT_BOTTOM} (also for unknown codes), {@link #LAYOUT_TOP} or {@link #LAYOUT_CENTER}
     */
    public void setLayout(int layout) {
        int gravity;
        switch (layout) {
            case LAYOUT_TOP:
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case LAYOUT_CENTER:
                gravity = Gravity.CENTER;
                break;
            case LAYOUT_BOTTOM:
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            default:
                TLog.w(TAG, "Unknown banner layout " + layout + ", put at the bottom");
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
        }
        mBanner.setLayout(newLayoutParams(gravity));
    }

    /** Puts the banner container at x, y pixels from the top left corner. */
    public void setPosition(int x, int y) {
        FrameLayout.LayoutParams params = newLayoutParams(Gravity.TOP | Gravity.LEFT);
        params.leftMargin = x;
        params.topMargin = y;
        mBanner.setLayout(params);
    }

    /** Puts the banner container y pixels from the top. */
    public void setPositionVertical(int y) {
        FrameLayout.LayoutParams params = newLayoutParams(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = y;
        mBanner.setLayout(params);
    }

    /** Banner width in pixels: 320 dp on a phone, the tablet banner width on a tablet. */
    public int getAdViewWidth() {
        return (int) AppUtils.convertDpToPixel(getBannerSizeInDp()[0]);
    }

    /** Banner height in pixels: 50 dp on a phone, the tablet banner height on a tablet. */
    public int getAdViewHeight() {
        return (int) AppUtils.convertDpToPixel(getBannerSizeInDp()[1]);
    }

    /** Seconds a banner stays on screen before the next loaded one replaces it. */
    public void setRefreshInterval(int seconds) {
        if (seconds <= 0) {
            TLog.w(TAG, "Refresh interval must be positive: " + seconds);
            return;
        }
        mRefreshInterval = seconds;
        applyRefreshInterval();
    }

    private void applyRefreshInterval() {
        if (mRefreshInterval > 0) {
            mBanner.setRefreshInterval(mRefreshInterval);
        }
    }

    private FrameLayout.LayoutParams newLayoutParams(int gravity) {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getAdViewHeight(), gravity);
    }

    private int[] getBannerSizeInDp() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context != null && AppUtils.isTablet(context)) {
            int[] size = AppUtils.getAdjustBannerSize4Tablet(context);
            if (size != null) {
                return size;
            }
        }
        return new int[]{320, 50};
    }
}
