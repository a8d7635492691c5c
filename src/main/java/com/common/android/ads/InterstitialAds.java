/*
 * Lazily created singleton facade over MkMultipleInterstitials with the log tag InterstitialLog.
 * onDestroy calls the manager's onDestroy before clearing the instance, so the next getInstance
 * builds a new facade.
 */
package com.common.android.ads;

import com.common.android.ads.platform.multiple.MkMultipleInterstitials;

public class InterstitialAds extends FullScreenAds {
    private static InterstitialAds instance = null;

    private InterstitialAds() {
        super(MkMultipleInterstitials.getInstance(), "InterstitialLog");
    }

    public static synchronized InterstitialAds getInstance() {
        if (instance == null) {
            instance = new InterstitialAds();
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
