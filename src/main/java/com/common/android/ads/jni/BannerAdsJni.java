/*
 * Lazily created singleton of the banner bridge; it only inherits AdsJni's inited and debug flags.
 */
package com.common.android.ads.jni;

public class BannerAdsJni extends AdsJni {
    private static BannerAdsJni instance = null;

    public static synchronized BannerAdsJni getInstance() {
        if (instance == null) {
            instance = new BannerAdsJni();
        }
        return instance;
    }
}
