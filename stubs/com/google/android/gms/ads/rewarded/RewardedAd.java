// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardedAd (loads and shows: GmaStandIn).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.GmaStandIn;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedAd extends GmaStandIn.FullScreenAd {
    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
        GmaStandIn.load(adUnitId, loadCallback, new RewardedAd() {
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener onUserEarnedRewardListener) {
        // The activity is ignored here, while the SDK shows the ad full screen over it.
        showContent(onUserEarnedRewardListener);
    }
}
