/*
 * Ad unit settings built only through the nested Builder. Each setter writes straight into one
 * AdUnitConfig held by the builder and returns the builder, so calls can be chained. build then
 * hands back that same instance.
 */
package com.common.android.base.adunit;

/**
 * One ad unit as a plugin gets it: unit id, network, slot string, app id of the network, and its kind.
 */
public class AdUnitConfig {
    private String adUnit;
    private String adVendorName;
    private String adSlot;
    private String appId;
    private boolean isFullScreenAd;
    private boolean isRewardAd;
    private boolean isSupportAmazonAps;

    /**
     * The private constructor leaves the Builder as the only way to get an instance.
     */
    private AdUnitConfig() {
    }

    public String getAdUnit() {
        return adUnit;
    }

    public String getAdSlot() {
        return adSlot;
    }

    public boolean isRewardAd() {
        return isRewardAd;
    }

    public boolean isSupportAmazonAps() {
        return isSupportAmazonAps;
    }

    public static class Builder {
        /**
         * build does not copy: a setter called after build changes the config already returned,
         * and a second build returns the same object.
         */
        private final AdUnitConfig P = new AdUnitConfig();

        public Builder setAdUnit(String adUnit) {
            P.adUnit = adUnit;
            return this;
        }

        public Builder setAdVendorName(String adVendorName) {
            P.adVendorName = adVendorName;
            return this;
        }

        public Builder setAdSlot(String adSlot) {
            P.adSlot = adSlot;
            return this;
        }

        public Builder setAppId(String appId) {
            P.appId = appId;
            return this;
        }

        public Builder setIsFullScreenAd(boolean isFullScreenAd) {
            P.isFullScreenAd = isFullScreenAd;
            return this;
        }

        public Builder setIsRewardAd(boolean isRewardAd) {
            P.isRewardAd = isRewardAd;
            return this;
        }

        public Builder setSupportAmazonAps(boolean supportAmazonAps) {
            P.isSupportAmazonAps = supportAmazonAps;
            return this;
        }

        public AdUnitConfig build() {
            return P;
        }
    }
}
