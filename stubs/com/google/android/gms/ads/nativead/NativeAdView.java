// Stand-in for Google Mobile Ads' com.google.android.gms.ads.nativead.NativeAdView: a real view; the stand-in tracks no
// impressions or clicks, so the registered ad and asset views are not used.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class NativeAdView extends FrameLayout {
    public NativeAdView(Context context) {
        super(context);
    }

    public void setHeadlineView(View view) {
    }

    public void setNativeAd(NativeAd nativeAd) {
    }
}
