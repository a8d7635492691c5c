// Stand-in for Google Mobile Ads' com.google.android.gms.ads.admanager.AdManagerInterstitialAd (loads: GmaStandIn).
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.GmaStandIn;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public abstract class AdManagerInterstitialAd extends InterstitialAd {
    private AppEventListener appEventListener;

    public static void load(Context context, String adUnitId, AdManagerAdRequest adManagerAdRequest,
                            AdManagerInterstitialAdLoadCallback loadCallback) {
        // Context and request go unused here, whereas the SDK uses both to fetch the ad.
        GmaStandIn.load(adUnitId, loadCallback, new AdManagerInterstitialAd() {
        });
    }

    /** The stand-in's ads send no app events. */
    public void setAppEventListener(AppEventListener appEventListener) {
        this.appEventListener = appEventListener;
    }
}
