/*
 * Holds the single RewardedAdsJni, created lazily on the first getInstance call under the class
 * lock.
 */
package com.common.android.ads.jni;

public class RewardedAdsJni extends AdsJni {
    private static RewardedAdsJni instance = null;

    public static synchronized RewardedAdsJni getInstance() {
        if (instance == null) {
            instance = new RewardedAdsJni();
        }
        return instance;
    }
}
