package com.common.android.ads.platform.multiple;

/**
 * What one full-screen ad ({@link MkFullScreenAd}) tells its manager.
 */
public interface MkInnerInterstitialListener {
    /**
     * Managers that act on a load override it.
     */
    default void onInterstitialAdLoaded(MkFullScreenAd ad) {
    }

    void onInterstitialAdFailedToLoad(MkFullScreenAd ad, String error);

    void onInterstitialAdOpened(MkFullScreenAd ad);

    void onInterstitialAdOpenedFailed(MkFullScreenAd ad);

    void onInterstitialAdLeftApplication(MkFullScreenAd ad);

    void onInterstitialAdClosed(MkFullScreenAd ad);
}
