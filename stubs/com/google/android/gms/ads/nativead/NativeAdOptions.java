// Stand-in for Google Mobile Ads' com.google.android.gms.ads.nativead.NativeAdOptions.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {
    /**
     * Not read back here, while the SDK offers getVideoOptions.
     */
    private VideoOptions videoOptions;

    public static final class Builder {
        private final NativeAdOptions options = new NativeAdOptions();

        public Builder setVideoOptions(VideoOptions videoOptions) {
            options.videoOptions = videoOptions;
            return this;
        }

        public NativeAdOptions build() {
            return options;
        }
    }
}
