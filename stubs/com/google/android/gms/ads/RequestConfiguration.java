// Stand-in for Google Mobile Ads' com.google.android.gms.ads.RequestConfiguration.
package com.google.android.gms.ads;

public class RequestConfiguration {
    /**
     * No getter reads these values back, unlike the SDK's getTagForChildDirectedTreatment and
     * getMaxAdContentRating.
     */
    private int tagForChildDirectedTreatment = -1;
    private String maxAdContentRating;

    public static class Builder {
        private final RequestConfiguration configuration = new RequestConfiguration();

        public Builder setTagForChildDirectedTreatment(int tagForChildDirectedTreatment) {
            configuration.tagForChildDirectedTreatment = tagForChildDirectedTreatment;
            return this;
        }

        public Builder setMaxAdContentRating(String maxAdContentRating) {
            configuration.maxAdContentRating = maxAdContentRating;
            return this;
        }

        public RequestConfiguration build() {
            return configuration;
        }
    }
}
