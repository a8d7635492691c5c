// Stand-in for AppLovin MAX's com.applovin.mediation.ads.MaxInterstitialAd (load and show: MaxStandIn).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends MaxStandIn {
    /**
     * Ignores the activity, in which the real ad shows.
     */
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, MaxAdFormat.INTERSTITIAL);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }
}
