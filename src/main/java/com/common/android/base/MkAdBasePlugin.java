package com.common.android.base;

import android.view.View;

import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.callback.MkAdPluginListener;

/**
 * Base of the ad network plugins that the SDK creates by class name (the class that the meta-data under the ad id's
 * prefix names; it needs a public no-arg constructor), then sets up with the ad unit and the listener to tell.
 */
public abstract class MkAdBasePlugin {
    private AdUnitConfig adUnitConfig;
    private MkAdPluginListener adPluginListener;
    private boolean bAdLoaded = false;

    /** Rewarded: true from the start of the video until the reward comes. */
    protected boolean bSkippedRewardedVideo = false;

    public void setup(AdUnitConfig adUnitConfig, MkAdPluginListener adPluginListener) {
        this.adUnitConfig = adUnitConfig;
        this.adPluginListener = adPluginListener;
    }

    public AdUnitConfig getAdUnitConfig() {
        return adUnitConfig;
    }

    public String getAdUnitId() {
        return adUnitConfig.getAdUnit();
    }

    public String getAdSlot() {
        return adUnitConfig.getAdSlot();
    }

    public boolean isRewardAd() {
        return adUnitConfig.isRewardAd();
    }

    /**
     * @return whether an ad is loaded and not shown yet
     */
    public boolean isAdLoaded() {
        return bAdLoaded;
    }

    /**
     * @return what loads the banner once the network's SDK is up
     */
    protected Runnable processBannerRequestAfterSDKInitialized() {
        return this::loadBanner;
    }

    /**
     * @return what loads the interstitial or rewarded ad once the network's SDK is up
     */
    protected Runnable processFullScreenAdRequestAfterSDKInitialized() {
        return this::loadInterstitialOrReward;
    }

    protected void processAdPluginCallbackBeforeAdLoad() {
        bAdLoaded = false;
        adPluginListener.onAdPluginBeforeToLoad();
    }

    protected void processAdPluginCallbackAdLoaded() {
        bAdLoaded = true;
        adPluginListener.onAdPluginLoaded();
    }

    protected void processAdPluginCallbackAdLoadedFailed(String error) {
        bAdLoaded = false;
        adPluginListener.onAdPluginFailedToLoad(error);
    }

    protected void processAdPluginCallbackAdClicked() {
        adPluginListener.onAdPluginClicked();
    }

    protected void processAdPluginCallbackAdOpened() {
        bAdLoaded = false;
        adPluginListener.onAdPluginOpened();
    }

    protected void processAdPluginCallbackAdOpenFailed(String error) {
        bAdLoaded = false;
        adPluginListener.onAdPluginOpenFailed(error);
    }

    protected void processAdPluginCallbackAdClosed(AdCloseType closeType) {
        adPluginListener.onAdPluginClosed(closeType);
    }

    public abstract String getSDKName();

    public abstract void requestBannerAd();

    public abstract void requestFullScreenAd();

    public abstract boolean showInterstitialOrRewardAd();

    public abstract View getAdView();

    public abstract void onDestroy();

    protected abstract void loadBanner();

    protected abstract void loadInterstitialOrReward();
}
