// Not an AppLovin type: the switches a test sets for the AppLovin MAX stand-in, and the load and show of its ads.
// Loads answer on the main thread with onAdLoaded (or, with fill off, onAdLoadFailed); a show of a loaded ad gives
// displayed, revenue paid, (rewarded: video started, then unless the user skips, completed and rewarded), hidden.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxStandIn {
    /** Loads fill while true. */
    public static volatile boolean fill = true;
    /** Rewarded shows end without the reward while true. */
    public static volatile boolean userSkips = false;

    private final MaxAd ad;
    private final String adUnitId;
    private boolean ready;
    MaxAdListener listener;
    MaxAdRevenueListener revenueListener;

    MaxStandIn(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        // Revenue is always 0.01 and network always AppLovin here, unlike the SDK, where they come
        // from the serving network.
        ad = new MaxAd() {
            public String getAdUnitId() { return adUnitId; }
            public MaxAdFormat getFormat() { return format; }
            public String getNetworkName() { return "AppLovin"; }
            public double getRevenue() { return 0.01; }
            public String getRevenuePrecision() { return "exact"; }
            public String getPlacement() { return null; }
            public String getNetworkPlacement() { return adUnitId; }
        };
    }

    /** The stand-in has no network adapter to hand local extras to. */
    public void setLocalExtraParameter(String key, Object value) {
    }

    public boolean isReady() {
        return ready;
    }

    /** Releases the ad: it is no longer ready to show. */
    public void destroy() {
        ready = false;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = fill;
            if (ready) {
                listener.onAdLoaded(ad);
            } else {
                listener.onAdLoadFailed(adUnitId, () -> "No fill");
            }
        });
    }

    public void showAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!ready) {
                listener.onAdDisplayFailed(ad, () -> "Ad not ready");
                return;
            }
            ready = false;
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            if (listener instanceof MaxRewardedAdListener) {
                MaxRewardedAdListener rewardedListener = (MaxRewardedAdListener) listener;
                rewardedListener.onRewardedVideoStarted(ad);
                if (!userSkips) {
                    rewardedListener.onRewardedVideoCompleted(ad);
                    rewardedListener.onUserRewarded(ad, new MaxReward() {
                    });
                }
            }
            listener.onAdHidden(ad);
        });
    }
}
