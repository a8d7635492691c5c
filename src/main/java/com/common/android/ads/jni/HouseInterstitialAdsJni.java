/*
 * Lazily created singleton of the house-interstitial bridge; it adds nothing to AdsJni's inited
 * and debug flags.
 */
package com.common.android.ads.jni;

public class HouseInterstitialAdsJni extends AdsJni {
    private static HouseInterstitialAdsJni instance = null;

    public static synchronized HouseInterstitialAdsJni getInstance() {
        if (instance == null) {
            instance = new HouseInterstitialAdsJni();
        }
        return instance;
    }
}
