// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
// (loads and shows: GmaStandIn).
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.GmaStandIn;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

public abstract class RewardedInterstitialAd extends GmaStandIn.FullScreenAd {
    public static void load(Context context, String adUnitId, AdManagerAdRequest adManagerAdRequest,
                            RewardedInterstitialAdLoadCallback loadCallback) {
        GmaStandIn.load(adUnitId, loadCallback, new RewardedInterstitialAd() {
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener onUserEarnedRewardListener) {
        // The activity is ignored here, while the SDK presents the ad over it.
        showContent(onUserEarnedRewardListener);
    }
}
