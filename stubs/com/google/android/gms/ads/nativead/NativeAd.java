// Stand-in for Google Mobile Ads' com.google.android.gms.ads.nativead.NativeAd.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    /** The stand-in's native ads all have this headline. */
    public String getHeadline() {
        return "Native ad";
    }

    public abstract void destroy();
}
