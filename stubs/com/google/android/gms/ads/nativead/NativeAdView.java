// Stand-in for Google Mobile Ads' com.google.android.gms.ads.nativead.NativeAdView.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

public final class NativeAdView extends FrameLayout {
    public NativeAdView(Context context) {
        super(context);
    }
}
