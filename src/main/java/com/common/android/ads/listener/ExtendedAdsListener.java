package com.common.android.ads.listener;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;

/**
 * {@link AdsListener} with the ad object (MkFullScreenAd or MkBannerAd) that the event is about, and the reward.
 */
public interface ExtendedAdsListener extends AdsListener {
    void onAdsLoadedWithInfo(AdType adType, Object ad);

    void onAdsFailedWithInfo(AdType adType, AdsErrorCode error, Object ad);

    void onAdsClickedWithInfo(AdType adType, Object ad);

    void onAdsExpandedWithInfo(AdType adType, Object ad);

    void onAdsCollapsedWithInfo(AdType adType, Object ad);

    /**
     * @param itemName the rewarded ad's unit id
     * @param skipped  true when the user closed the ad before the reward
     */
    void onRewarded(String itemName, int amount, boolean skipped);
}
