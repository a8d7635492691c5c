/*
 * Lazily created singleton facade over MkMultipleHouseInterstitials with the log tag HouseLog.
 * onDestroy tears down the manager and drops the facade, so the next getInstance wraps whatever
 * the manager then returns.
 */
package com.common.android.ads;

import com.common.android.ads.platform.multiple.MkMultipleHouseInterstitials;

public class HouseInterstitialAds extends FullScreenAds {
    private static HouseInterstitialAds instance = null;

    private HouseInterstitialAds() {
        super(MkMultipleHouseInterstitials.getInstance(), "HouseLog");
    }

    public static synchronized HouseInterstitialAds getInstance() {
        if (instance == null) {
            instance = new HouseInterstitialAds();
        }
        return instance;
    }

    public static synchronized void onDestroy() {
        if (instance != null) {
            instance.mInterstitial.onDestroy();
            instance = null;
        }
    }
}
