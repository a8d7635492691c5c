package com.common.android.ads.platform.multiple.promoad;

import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;

/**
 * Told by PromoAdCreative when the creative to show changes and when a creative's assets are downloaded.
 */
public interface PromoAdStateListener {

    /** The ad event prefix ("interstitial_", "reward_") of the ad listening; downloads are reported to the matching one. */
    String getAdMarker();

    void onCurrentPromoAdUpdated(DfpCustomPromo dfpCustomPromo, String adMarker);

    /** @param fromCache true when the assets were already on disk */
    void onPromoAdAssetDownloaded(DfpCustomPromo dfpCustomPromo, String adMarker, boolean fromCache);
}
