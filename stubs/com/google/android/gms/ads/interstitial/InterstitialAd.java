// Stand-in for Google Mobile Ads' com.google.android.gms.ads.interstitial.InterstitialAd (loads and shows: GmaStandIn).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.GmaStandIn;

public abstract class InterstitialAd extends GmaStandIn.FullScreenAd {
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        GmaStandIn.load(adUnitId, loadCallback, new InterstitialAd() {
        });
    }

    public void show(Activity activity) {
        // The activity is ignored here, while the SDK shows the ad over it.
        showContent(null);
    }
}
