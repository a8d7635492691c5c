/*
 * Lazily created singleton of the interstitial bridge; it adds nothing to AdsJni's inited and
 * debug flags.
 */
package com.common.android.ads.jni;

public class InterstitialAdsJni extends AdsJni {
    private static InterstitialAdsJni instance = null;

    public static synchronized InterstitialAdsJni getInstance() {
        if (instance == null) {
            instance = new InterstitialAdsJni();
        }
        return instance;
    }
}
