/*
 * Each callback passes the banner itself, so a manager of several banners can tell which one it is
 * about.
 */
package com.common.android.ads.platform.multiple;

/**
 * What one banner ({@link MkBannerAd}) tells its manager.
 */
public interface MkInnerBannerListener {
    void onBannerAdLoaded(MkBannerAd mkBannerAd);

    void onBannerAdFailedToLoad(MkBannerAd mkBannerAd, String error);

    void onBannerAdOpened(MkBannerAd mkBannerAd);

    void onBannerAdClicked(MkBannerAd mkBannerAd);

    void onBannerAdLeftApplication(MkBannerAd mkBannerAd);

    void onBannerAdClosed(MkBannerAd mkBannerAd);
}
