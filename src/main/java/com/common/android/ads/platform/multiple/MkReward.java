package com.common.android.ads.platform.multiple;

/**
 * The former rewarded-ad type, still named in AdsManager's queue branches; rewarded ads are {@link MkFullScreenAd}s
 * of AdType.AdTypeRewardedAds.
 */
public class MkReward {
}
