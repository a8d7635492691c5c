package com.common.android.ads.platform.multiple;

/**
 * Ad networks. The vendor name is the prefix of an ad unit id of that network (see {@link AdUnitEntry}), of its
 * APP_IDS entry, and the meta-data key that names a plugin class for it.
 */
public enum AdVendor {
    DFP,
    DFP_CUSTOM_PROMO,
    DFP_VIDEO_NATIVE,
    DFP_IMAGE_NATIVE,
    ADMOB,
    ADMOB_NATIVE,
    APPLOVIN,
    FAN,
    IRON_SOURCE,
    UNITY,
    MOPUB,
    ADCOLONY,
    AMAZON;

    /**
     * @return the constant's name and "-", e.g. "APPLOVIN-"
     */
    public String getVendorName() {
        return name() + "-";
    }
}
