// Stand-in for AppLovin MAX's com.applovin.mediation.MaxRewardedAdListener (12.x, with the video start/complete calls).
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onRewardedVideoStarted(MaxAd ad);

    void onRewardedVideoCompleted(MaxAd ad);

    void onUserRewarded(MaxAd ad, MaxReward reward);
}
