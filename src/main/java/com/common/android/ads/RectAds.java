package com.common.android.ads;

import com.common.android.ads.listener.AdsListener;

/**
 * Facade of the rect (MREC) ads. This SDK has no rect ad unit (MkRectAd is legacy), so it only keeps the state
 * AdsManager gives it: inited, debug, the listener, and whether requests are interrupted.
 */
public class RectAds extends BaseAds {
    private static final String TAG = "RectLog";
    private static RectAds instance = null;

    private boolean bInterrupted = false;
    private AdsListener adsListener;

    private RectAds() {
        super(TAG);
    }

    public static synchronized RectAds getInstance() {
        if (instance == null) {
            instance = new RectAds();
        }
        return instance;
    }

    public static synchronized void onDestroy() {
        if (instance != null) {
            instance.adsListener = null;
            instance = null;
        }
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    public void interruptRequests() {
        bInterrupted = true;
        log("interrupt requests");
    }

    public void recoveryRequests() {
        bInterrupted = false;
        log("recover requests");
    }
}
