/*
 * Fields are final and set once. The unit id is the bean's key in AdmobNativeBridge, and the
 * listener is where the showing activity reports the impression and the close.
 */
package com.common.android.ads.platform.multiple.admobnative;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * A loaded AdMob native ad waiting in AdmobNativeBridge for AdmobNativeInterstitialActivity to show it.
 */
public class AdmobNativeBean {
    private final String adUnitId;
    private final AdmobNativeAdsListener listener;
    private final NativeAd nativeAd;

    public AdmobNativeBean(String adUnitId, AdmobNativeAdsListener listener, NativeAd nativeAd) {
        this.adUnitId = adUnitId;
        this.listener = listener;
        this.nativeAd = nativeAd;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdmobNativeAdsListener getListener() {
        return listener;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }
}
