/*
 * Abstract base for the full-screen facades. Each subclass passes its manager singleton and a log
 * tag to the constructor, and every call logs (when debug mode is on) and is forwarded unchanged
 * to that manager. show and showWithInfo return the manager's answer.
 */
package com.common.android.ads;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseInterstitial;

import java.util.HashMap;

/**
 * What the game-facing facades of the full-screen ads (InterstitialAds, HouseInterstitialAds, RewardedAds) share:
 * each hands the calls of AdsManager to its manager.
 */
public abstract class FullScreenAds extends BaseAds {
    public BaseInterstitial mInterstitial;

    FullScreenAds(BaseInterstitial interstitial, String tag) {
        super(tag);
        this.mInterstitial = interstitial;
    }

    public void setAdsListener(AdsListener adsListener) {
        mInterstitial.setAdsListener(adsListener);
    }

    public void preload() {
        log("preload");
        mInterstitial.preload();
    }

    public boolean show() {
        log("show");
        return mInterstitial.show();
    }

    /**
     * viewAdData is forwarded as given; a null map is logged as "null" and passed on.
     */
    public boolean showWithInfo(HashMap<String, String> viewAdData) {
        log("show with info " + viewAdData);
        return mInterstitial.showWithInfo(viewAdData);
    }

    public void interruptRequests() {
        log("interrupt requests");
        mInterstitial.interruptRequests();
    }

    public void recoveryRequests() {
        log("recover requests");
        mInterstitial.recoveryRequests();
    }
}
