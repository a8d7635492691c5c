package com.common.android.ads.platform.multiple.admobnative;

/**
 * Told by AdmobNativeInterstitialActivity when the AdMob native ad it shows is seen and closed.
 */
public interface AdmobNativeAdsListener {

    void onAdmobNativeAdsImpression(String adId);

    void onAdmobNatvieAdsClose(String adId);
}
