// Stand-in for Google Mobile Ads' com.google.android.gms.ads.nativead.NativeCustomFormatAd.
package com.google.android.gms.ads.nativead;

/**
 * The SDK's interface declares more methods, such as getImage.
 */
public interface NativeCustomFormatAd {
    interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomFormatAd ad, String assetName);
    }

    CharSequence getText(String assetName);

    void destroy();
}
