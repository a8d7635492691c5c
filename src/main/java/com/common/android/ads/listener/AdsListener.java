/*
 * Callbacks through which the game hears, for each AdType, that an ad loaded, failed with an
 * AdsErrorCode, was clicked, expanded or collapsed.
 */
package com.common.android.ads.listener;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;

/**
 * What the game hears of its ads.
 */
public interface AdsListener {
    void onAdsLoaded(AdType adType);

    void onAdsFailed(AdType adType, AdsErrorCode error);

    void onAdsClicked(AdType adType);

    void onAdsExpanded(AdType adType);

    void onAdsCollapsed(AdType adType);
}
