package com.common.android.ads;

/**
 * Ad formats. {@link #getValue()} is the int a game passes to {@link AdsManager} and gets back as "ad_type".
 */
public enum AdType {
    AdTypeNone(-1),
    AdTypeBannerAds(0),
    AdTypeInterstitialAds(1),
    AdTypeRewardedAds(2),
    AdTypeHouseInterstitialAds(3),
    AdTypeNativeAds(4),
    AdTypeRectAds(5);

    private final int value;

    AdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
