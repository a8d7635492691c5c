/*
 * Connects AppLovin MAX banner, interstitial and rewarded ads to the MkAdBasePlugin callback
 * contract. Public requests hand the main activity and a continuation from the base class to
 * MkApplovinAdSdkInitializer. The load methods run on the UI thread, create the MAX object lazily,
 * attach a listener that turns SDK events into processAdPluginCallback* calls, and then load. The
 * first load of any format may first fetch Amazon APS parameters. bProcessedAdClosed and the
 * scheduled future let the IronSource timeout and onAdHidden share the work so a close is reported
 * once per show.
 */
package com.common.android.mkapplovinadapter;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.MkAdBasePlugin;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.common.android.utils.amz.AmzApsUtil;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Each MAX object is built from getAdUnitId() on its first load and reused after that.
 * isRewardAd() decides whether the full-screen calls use the rewarded object or the interstitial
 * one.
 */
public class MkAppLovinPlugin extends MkAdBasePlugin {
    private static final String TAG = "MkAppLovinAdapter";

    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;
    /**
     * Also returned by getAdView(). It stays null until loadBanner has run on the UI thread.
     */
    private MaxAdView bannerAdView;

    /**
     * Held so that onAdHidden, a display failure, a new schedule or onDestroy can cancel the
     * pending close report.
     */
    private ScheduledFuture<?> mAdCloseTimeoutScheduledFuture;

    /**
     * One flag for the whole instance, not one per format. Only the first load of whichever format
     * runs first takes the Amazon path, and every later load calls loadAd directly.
     */
    private boolean bFirstTimeAmaApsLoad = true;
    /**
     * Set by the timeout task once it has reported the close, so a late onAdHidden does not report
     * it again. It is cleared when a timer is armed and after each onAdHidden.
     */
    private boolean bProcessedAdClosed = false;

    // Fallback for IronSource interstitials that may never report onAdHidden:
    // report the ad as closed after 5 seconds.
    private void scheduleAdCloseTimeout() {
        // Without an interstitial there is no show to watch, so no timer is armed.
        if(interstitialAd == null) {
            return;
        }
        TLog.e(TAG, "Start to monitor IronSource Ad-close timeout.... ");
        // Cancels an earlier pending timer so that at most one timeout can fire for a show.
        if(mAdCloseTimeoutScheduledFuture != null) {
            mAdCloseTimeoutScheduledFuture.cancel(true);
            mAdCloseTimeoutScheduledFuture = null;
        }
        // Cleared before arming so that a true left over from an earlier show cannot suppress this
        // show's onAdHidden report.
        bProcessedAdClosed = false;
        // The task runs on the base manager's scheduled pool, so on this path the close callback
        // comes from a pool thread and not the UI thread.
        mAdCloseTimeoutScheduledFuture = BaseInternalManager.getInstance().getScheduledThreadPool().schedule(() -> {
            TLog.e(TAG, "Trigger ad-close timeout logic, maybe IronSource Ad SDK issue? ");
            processAdPluginCallbackAdClosed(AdCloseType.COMPLETED);
            bProcessedAdClosed = true;
        }, 5000, TimeUnit.MILLISECONDS);
    }

    /**
     * Called from onAdHidden, from both onAdDisplayFailed handlers and from onDestroy. A null
     * future means nothing is pending.
     */
    private void stopAdCloseTimeoutSchedule() {
        if(mAdCloseTimeoutScheduledFuture != null) {
            mAdCloseTimeoutScheduledFuture.cancel(true);
            mAdCloseTimeoutScheduledFuture = null;
        }
    }

    @Override
    public View getAdView() {
        return bannerAdView;
    }

    @Override
    public void requestBannerAd() {
        // Without a main activity the request is dropped with no failure callback.
        // requestFullScreenAd behaves the same way.
        Activity mainActivity = CustomActivityManager.getInstance().getMainActivity();
        if (mainActivity == null) {
            return;
        }
        // The initializer is called on every request, and the continuation from the base class is
        // passed in for it to run.
        MkApplovinAdSdkInitializer.getInstance().init(mainActivity, processBannerRequestAfterSDKInitialized());
    }

    @Override
    public void requestFullScreenAd() {
        Activity mainActivity = CustomActivityManager.getInstance().getMainActivity();
        if (mainActivity == null) {
            return;
        }
        MkApplovinAdSdkInitializer.getInstance().init(mainActivity, processFullScreenAdRequestAfterSDKInitialized());
    }

    /**
     * Both conditions must hold: the ad unit config flag, and a non-empty "AMAZON-" entry in the
     * slot string. A slot entry of just "AMAZON-" gives an empty string, so it counts as
     * unsupported.
     */
    private boolean isSupportAmazonAps() {
        boolean bSupported = getAdUnitConfig().isSupportAmazonAps() && !TextUtils.isEmpty(pickupSlot("AMAZON-"));
        TLog.d(TAG, "isSupportAmazonAps:" + bSupported);
        return bSupported;
    }

    /**
     * Returns the first '/'-separated entry that starts with the prefix, with the prefix removed.
     * For example, "APPLOVIN-a1/AMAZON-b2" with prefix "AMAZON-" splits into two entries and gives
     * "b2". It returns null for an empty slot string or when no entry matches.
     */
    private String pickupSlot(String prefix) {
        String adStrings = getAdSlot();
        if (TextUtils.isEmpty(adStrings)) {
            return null;
        }
        String[] adSlotArray = adStrings.split("/");
        if (adSlotArray.length > 0) {
            for (String slot : adSlotArray) {
                if (slot.startsWith(prefix)) {
                    return slot.substring(prefix.length());
                }
            }
        }
        return null;
    }

    private void requestNormalInterstitialAd() {
        Activity mainActivity = CustomActivityManager.getInstance().getMainActivity();
        if (mainActivity == null) {
            return;
        }
        // The interstitial object is kept across loads, but a new listener replaces the old one on
        // every load.
        if (interstitialAd == null) {
            interstitialAd = new MaxInterstitialAd(getAdUnitId(), mainActivity);
        }
        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                processAdPluginCallbackAdLoaded();
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                processAdPluginCallbackAdOpened();

                // The network name is checked on each display, and only IronSource arms the close
                // timeout. Other networks rely on onAdHidden alone.
                String adNetChannel = ad.getNetworkName();
                if(adNetChannel != null) {
                    TLog.d(TAG, "Network Name:" + adNetChannel);
                    if(adNetChannel.equalsIgnoreCase("IronSource")) {
                        scheduleAdCloseTimeout();
                    }
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                // Cancelled first so the timer cannot fire after the close has been handled here.
                stopAdCloseTimeoutSchedule();

                // If the timer already reported the close, this report is skipped. The flag is
                // then reset for the next show.
                if(!bProcessedAdClosed) {
                    processAdPluginCallbackAdClosed(AdCloseType.COMPLETED);
                }
                bProcessedAdClosed = false;
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                processAdPluginCallbackAdClicked();
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError maxError) {
                processAdPluginCallbackAdLoadedFailed(maxError.getMessage());
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
                // A failed display produces no close, so the pending timeout is dropped before the
                // failure is reported.
                stopAdCloseTimeoutSchedule();
                processAdPluginCallbackAdOpenFailed(maxError.getMessage());
            }
        });
        // The before-load hook fires ahead of both branches, so it also comes before the Amazon
        // request.
        processAdPluginCallbackBeforeAdLoad();
        // Amazon path: a loader is created through the extra-work bundle, then a bid is requested.
        // The MAX load happens only inside the callback, after the returned key and value are set
        // as a local extra parameter. The interstitial path passes AD_TYPE 12.
        if (isSupportAmazonAps() && bFirstTimeAmaApsLoad) {
            bFirstTimeAmaApsLoad = false;
            Bundle bundle = new Bundle();
            bundle.putInt("ACTION", AmzApsUtil.ACTION_CREATE_LOADER);
            String slot = pickupSlot("AMAZON-");
            bundle.putString("AD_SLOT", slot);
            bundle.putInt("AD_TYPE", 12);
            AmzApsUtil.getMediationSDKInitUtil().handleExtraWork(bundle);
            TLog.d(TAG, "AmzApsUtil.loadAd: slot=" + slot+",interstitial start...");
            // Inside the callback the interstitial is read from the field, not from a local
            // variable.
            AmzApsUtil.loadAd(slot, (key, value) -> {
                TLog.d(TAG, "AmzApsUtil.loadAd callback: slot="+slot+", response key:" + key);
                interstitialAd.setLocalExtraParameter(key, value);
                interstitialAd.loadAd();
            });
        } else {
            interstitialAd.loadAd();
        }
    }

    private void requestRewardedAd() {
        Activity mainActivity = CustomActivityManager.getInstance().getMainActivity();
        if (mainActivity == null) {
            return;
        }
        if (rewardedAd == null) {
            rewardedAd = MaxRewardedAd.getInstance(getAdUnitId(), mainActivity);
        }
        // The revenue listener only writes a log entry. Nothing is forwarded to the base class.
        rewardedAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                double revenue = ad.getRevenue();
                // The country code is read from the SDK configuration at the time each revenue
                // event arrives.
                AppLovinSdkConfiguration config = AppLovinSdk.getInstance(mainActivity).getConfiguration();
                String countryisoCode = config.getCountryCode() ;

                String adNetworkName = ad.getNetworkName();
                String adUnitId = ad.getAdUnitId();
                String adFormat = ad.getFormat().getLabel();
                String adPlacement = ad.getPlacement();
                String networkPlacement = ad.getNetworkPlacement();
                String revenuePrecision = ad.getRevenuePrecision();

                // Writes a multi-line key=value dump at warning level, followed by a fixed legend
                // for the fields.
                TLog.w(TAG, new StringBuffer()
                        .append("MaxOnAdRevenuePaid:\n")
                        .append("revenue").append("=").append(revenue).append("\n")
                        .append("countryCode").append("=").append(countryisoCode).append("\n")
                        .append("networkName").append("=").append(adNetworkName).append("\n")
                        .append("adUnitId").append("=").append(adUnitId).append("\n")
                        .append("adFormat").append("=").append(adFormat).append("\n")
                        .append("placement").append("=").append(adPlacement).append("\n")
                        .append("networkPlacement").append("=").append(networkPlacement).append("\n")
                        .append("revenuePrecision").append("=").append(revenuePrecision).append("\n")

                        .append("------------------ Params Description --------------------------").append("\n")
                        .append("revenue").append(": ").append("In USD").append("\n")
                        .append("countryCode").append(": ").append("\"US\" for the United States, etc - Note: Do not confuse this with currency code which is \"USD\" in most cases!").append("\n")
                        .append("networkName").append(": ").append("Display name of the network that showed the ad (e.g. \"AdColony\")").append("\n")
                        .append("adUnitId").append(": ").append("The MAX Ad Unit ID").append("\n")
                        .append("adFormat").append(": ").append("The ad format of the ad (e.g. BANNER, MREC, INTERSTITIAL, REWARDED)").append("\n")
                        .append("placement").append(": ").append("The placement this ad's postbacks are tied to").append("\n")
                        .append("networkPlacement").append(": ").append("The placement ID from the network that showed the ad").append("\n")
                        .append("revenuePrecision").append(": ").append("This precision is one of the following values:\n" +
                                "publisher_defined\u2014 revenue is the price assigned by the publisher\n" +
                                "exact\u2014 revenue is the resulting price of a real-time auction\n" +
                                "estimated\u2014 the revenue amount is based on Auto CPM or FB Bidding estimates\n" +
                                "undefined\u2014 no revenue amount is defined and there is not enough data to estimate\n" +
                                "an empty string, if revenue and precision are not valid (for example, in test mode)").toString());
            }
        });

        rewardedAd.setListener(new MaxRewardedAdListener() {

            @Override
            public void onRewardedVideoStarted(MaxAd ad) {
                TLog.d(TAG, "onRewardedVideoStarted");
                // Counted as skipped until the reward is granted
                bSkippedRewardedVideo = true;
            }

            @Override
            public void onRewardedVideoCompleted(MaxAd ad) {
                TLog.d(TAG, "onRewardedVideoCompleted");
            }

            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                // A null reward keeps the video marked as skipped, and a non-null reward clears
                // it. The last call made before onAdHidden decides the close type.
                bSkippedRewardedVideo = (reward == null);
                TLog.d(TAG, "onUserRewarded, skipped ="+ bSkippedRewardedVideo);
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                TLog.d(TAG, "Reward Ad onAdLoaded:" + ad.getAdUnitId());
                processAdPluginCallbackAdLoaded();
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                processAdPluginCallbackAdOpened();
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                TLog.d(TAG, "Rewarded: onAdHidden, skipped ="+ bSkippedRewardedVideo);
                // Example: if the video starts and is then hidden with no onUserRewarded call, the
                // flag is still true and the close is SKIPPED. A non-null reward before hiding
                // gives COMPLETED.
                processAdPluginCallbackAdClosed(bSkippedRewardedVideo ? AdCloseType.SKIPPED : AdCloseType.COMPLETED);
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                processAdPluginCallbackAdClicked();
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError maxError) {
                TLog.e(TAG, "Rewarded onAdLoadFailed:" + adUnitId+",error = "+maxError.getMessage());
                processAdPluginCallbackAdLoadedFailed("Rewarded: " + maxError.getMessage());
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
                // The timeout future field is shared with the interstitial path. The rewarded path
                // never arms it itself.
                stopAdCloseTimeoutSchedule();
                processAdPluginCallbackAdOpenFailed(maxError.getMessage());
            }
        });
        processAdPluginCallbackBeforeAdLoad();
        // Same one-time Amazon path as the interstitial, but with AD_TYPE 13.
        if (isSupportAmazonAps() && bFirstTimeAmaApsLoad) {
            bFirstTimeAmaApsLoad = false;
            Bundle bundle = new Bundle();
            bundle.putInt("ACTION", AmzApsUtil.ACTION_CREATE_LOADER);
            String slot = pickupSlot("AMAZON-");
            bundle.putString("AD_SLOT", slot);
            bundle.putInt("AD_TYPE", 13);
            AmzApsUtil.getMediationSDKInitUtil().handleExtraWork(bundle);
            TLog.d(TAG, "AmzApsUtil.loadAd: slot=" + slot+",reward start...");
            AmzApsUtil.loadAd(slot, (key, value) -> {
                TLog.d(TAG, "AmzApsUtil.loadAd callback: slot="+slot+", response key:" + key);
                // Inside the callback the rewarded object is read from the field.
                rewardedAd.setLocalExtraParameter(key, value);
                rewardedAd.loadAd();
            });
        } else {
            rewardedAd.loadAd();
        }
    }

    @Override
    public boolean showInterstitialOrRewardAd() {
        // The show is only posted to the UI thread, so true means a ready ad was handed to showAd,
        // not that it was displayed. Display failures arrive later through onAdDisplayFailed.
        if (isRewardAd()) {
            if (rewardedAd != null && rewardedAd.isReady()) {
                BaseApplication.runOnUiThread(() -> {
                    rewardedAd.showAd();
                });
                return true;
            }
        } else {
            if (interstitialAd != null && interstitialAd.isReady()) {
                BaseApplication.runOnUiThread(() -> {
                    interstitialAd.showAd();
                });
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled before the ad objects are destroyed, so it cannot report a close
        // after teardown.
        stopAdCloseTimeoutSchedule();
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        if (rewardedAd != null) {
            rewardedAd.destroy();
        }
    }

    @Override
    protected void loadBanner() {
        // The whole banner load is posted to the UI thread, including creating the MaxAdView and
        // calling loadAd.
        BaseApplication.runOnUiThread(() -> {
            Activity mainActivity = CustomActivityManager.getInstance().getMainActivity();
            if (mainActivity == null) {
                return;
            }
            if (bannerAdView == null) {
                MaxAdFormat format = MaxAdFormat.BANNER;
                // Tablets get the LEADER format and phones get BANNER. The format is fixed when
                // the view is first created.
                if(AppUtils.isTablet(mainActivity)) {
                    format = MaxAdFormat.LEADER;
                }
                bannerAdView = new MaxAdView(getAdUnitId(), format, mainActivity);
            }
            bannerAdView.setListener(new MaxAdViewAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    // Only loads for this plugin's ad unit are reported. Auto-refresh stops after
                    // the first matching load, so the view keeps that ad until the next
                    // loadBanner.
                    if(ad.getAdUnitId().equals(getAdUnitId())) {
                        processAdPluginCallbackAdLoaded();
                        if(bannerAdView != null) {
                            bannerAdView.stopAutoRefresh();
                        }
                    }
                }

                // Display, hide, display-failure, expand and collapse events for the banner are
                // received but not forwarded.
                @Override
                public void onAdDisplayed(MaxAd ad) {

                }

                @Override
                public void onAdHidden(MaxAd ad) {

                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    processAdPluginCallbackAdClicked();
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError maxError) {
                    processAdPluginCallbackAdLoadedFailed(maxError.getMessage());
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {

                }

                @Override
                public void onAdExpanded(MaxAd ad) {

                }

                @Override
                public void onAdCollapsed(MaxAd ad) {

                }
            });
            processAdPluginCallbackBeforeAdLoad();
            // Same one-time Amazon path, with AD_TYPE 11. It shares bFirstTimeAmaApsLoad with the
            // full-screen formats.
            if (isSupportAmazonAps() && bFirstTimeAmaApsLoad) {
                bFirstTimeAmaApsLoad = false;
                Bundle bundle = new Bundle();
                bundle.putInt("ACTION", AmzApsUtil.ACTION_CREATE_LOADER);
                String slot = pickupSlot("AMAZON-");
                bundle.putString("AD_SLOT", slot);
                bundle.putInt("AD_TYPE", 11);
                AmzApsUtil.getMediationSDKInitUtil().handleExtraWork(bundle);
                TLog.d(TAG, "AmzApsUtil.loadAd: slot=" + slot+",banner start...");
                AmzApsUtil.loadAd(slot, (key, value) -> {
                    TLog.d(TAG, "AmzApsUtil.loadAd callback: slot="+slot+", response key:" + key);
                    bannerAdView.setLocalExtraParameter(key, value);
                    bannerAdView.loadAd();
                });
            } else {
                bannerAdView.loadAd();
            }
        });
    }

    @Override
    protected void loadInterstitialOrReward() {
        // Posted to the UI thread. The same isRewardAd() check used by showInterstitialOrRewardAd
        // chooses the rewarded or interstitial request.
        BaseApplication.runOnUiThread(() -> {
            if (isRewardAd()) {
                requestRewardedAd();
            } else {
                requestNormalInterstitialAd();
            }
        });
    }

    @Override
    public String getSDKName() {
        // Returned with a trailing hyphen, in the same prefix form as the "AMAZON-" entry that
        // pickupSlot reads.
        return "APPLOVIN-";
    }
}
