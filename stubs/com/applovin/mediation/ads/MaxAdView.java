// Stand-in for AppLovin MAX's com.applovin.mediation.ads.MaxAdView: a real (empty) view; loads as MaxStandIn says.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends RelativeLayout {
    private final MaxStandIn standIn;

    public MaxAdView(String adUnitId, MaxAdFormat adFormat, Activity activity) {
        super(activity);
        standIn = new MaxStandIn(adUnitId, adFormat);
    }

    public void setListener(MaxAdViewAdListener listener) {
        standIn.listener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        standIn.setLocalExtraParameter(key, value);
    }

    public void loadAd() {
        standIn.loadAd();
    }

    public void destroy() {
        standIn.destroy();
    }

    /** The stand-in's banners do not refresh by themselves. */
    public void stopAutoRefresh() {
    }
}
