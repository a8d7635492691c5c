/*
 * Lazily created singleton facade over MkMultipleRewards with the log tag RewardedLog. onDestroy
 * destroys the manager and clears the instance, so a later getInstance builds a new one.
 */
package com.common.android.ads;

import com.common.android.ads.platform.multiple.MkMultipleRewards;

public class RewardedAds extends FullScreenAds {
    private static RewardedAds instance = null;

    private RewardedAds() {
        super(MkMultipleRewards.getInstance(), "RewardedLog");
    }

    public static synchronized RewardedAds getInstance() {
        if (instance == null) {
            instance = new RewardedAds();
        }
        return instance;
    }

    public static synchronized void onDestroy() {
        if (instance != null) {
            instance.mInterstitial.onDestroy();
            instance = null;
        }
    }
}
