/*
 * Manages a prioritized list of rewarded full-screen ads as one shared singleton. Ad unit IDs are
 * parsed once from a comma-separated string into parallel lists of entries and ad objects; the
 * string comes from remote config, or else from a manifest value chosen by phone or tablet.
 * preload schedules each ad's first load on a main-thread handler, one second apart with DFP ads
 * first, and starts the ads manager's queue timer once every scheduled load has been handled.
 * showWithInfo shows the first ad in list order that is loaded and not expired, and ad callbacks
 * then drive reloading. Activity lifecycle callbacks pause all ads when the app goes to background
 * and resume them when it returns.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CheckDoubleClickOrCall;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each ad it builds uses this object as its inner listener, and the object also registers for
 * application lifecycle events, so one instance receives both ad events and activity transitions.
 */
public class MkMultipleRewards extends BaseInterstitial implements MkInnerInterstitialListener, Application.ActivityLifecycleCallbacks {

    /**
     * Shared instance; onDestroy clears it, so the next getInstance call builds a fresh one with a
     * new lifecycle registration.
     */
    private static MkMultipleRewards instance;
    /**
     * Parsed ad unit entries, appended in step with mRewardAds so position i in both lists
     * describes the same ad; also the set checked for duplicate IDs.
     */
    private List<AdUnitEntry> mAdUnitIDs = new ArrayList<AdUnitEntry>();
    private final static String TAG_L = "RewardedLog";


    /**
     * Ads in priority order, where position 0 is tried first when showing. The same list is handed
     * to each ad as its container, and onDestroy sets it to null.
     */
    private List<MkFullScreenAd> mRewardAds = new ArrayList<MkFullScreenAd>();
    /**
     * Lets initIds parse the ID string at most once per instance, even though initInterstitial and
     * preload both call initAdsId.
     */
    private boolean bAdsIdInited = false;
    /**
     * Counts ads whose initial preload has been handled, including those skipped as repeated IDs;
     * the handler compares it with mRewardAds.size() to decide when to start the queue timer.
     */
    private int mInitPreloadFinishedCounter = 0;

    /**
     * Without an Application from MkSDK no lifecycle callbacks are registered, so ads are then not
     * paused or resumed by activity changes.
     */
    private MkMultipleRewards() {
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    private MkMultipleRewards(Context context) {
        super(context);
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Unlike getInstance(), creation here is not synchronized; once the shared instance exists,
     * both variants return it and the context argument is ignored.
     */
    @Deprecated
    public static MkMultipleRewards getInstance(Context context) {
        if (instance == null) {
            instance = new MkMultipleRewards(context);
        }
        return instance;
    }

    public static MkMultipleRewards getInstance() {
        if (instance == null) {
            // Re-checks inside the class lock, so a thread that waited on the lock sees the
            // instance built by the thread before it and does not build a second one.
            synchronized (MkMultipleRewards.class) {
                if (instance == null) {
                    instance = new MkMultipleRewards();
                }
            }
        }
        return instance;
    }

    @Override
    public void setAdsListener(AdsListener adsListener) {
        super.setAdsListener(adsListener);
        // Ads built later get the listener through the builder in initIds, so only ads that
        // already exist need it pushed here.
        if (isInterstitialArrayAviable()) {
            for (MkFullScreenAd adItem : mRewardAds) {
                adItem.setAdsListener(adsListener);
            }
        }
    }

    private int getAdsCount() {
        return mAdUnitIDs.size();
    }

    /**
     * Returns the position of the first loaded, unexpired ad; 0 is returned both when the first ad
     * is ready and when none is.
     */
    private int getPriorityIndex() {
        if (isInterstitialArrayAviable()) {
            MkFullScreenAd adItem;
            for (int i = 0; i < mRewardAds.size(); i++) {
                adItem = mRewardAds.get(i);
                if (adItem.isLoaded() && !adItem.isAdExpired()) {
                    return i;
                }
            }
        }
        return 0;
    }

    private void initIds() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        String strAdsIDs = null;

        // In test-ads mode strAdsIDs stays null and no ads are created.
        if (!AppUtils.isTestAds(context)) {
            int adsCount = getAdsCount();
            boolean isTablet = AppUtils.isTablet(context);
            String sub_key = isTablet ? "Pad Rewarded" : "Phone Rewarded";

            AdsRemoteConfig remoteConfig = AdsManager.getInstance().getRemoteConfig();
            // The manifest value is only a fallback: whenever remote config exists, its value
            // replaces it, even if that value is null.
            strAdsIDs = AppUtils.getStringMetaData(context, sub_key);
            if (remoteConfig != null) {
                strAdsIDs = remoteConfig.getAdsIds(context, AdType.AdTypeRewardedAds);
            }
        }

        if (strAdsIDs != null) {
            // Example: "a, ,b,a" splits into four parts; the blank part and the second a are
            // skipped, b is built with raw index 2, and the renumbering below changes it to 1.
            String adUnits[] = strAdsIDs.split(",");
            for (int index = 0; index < adUnits.length; index++) {
                String adUnitId = adUnits[index].trim();
                TLog.d(TAG_L, "Initiate: Ad unit[" + index + "] = " + adUnitId);
                // Duplicates are judged on the parsed ad unit ID, so when several entries parse to
                // the same ID only the first is kept.
                if (!TextUtils.isEmpty(adUnitId) && mAdUnitIDs != null && !isAdUnitContained(adUnitId)) {
                    AdUnitEntry entry = AdUnitEntry.createAdUnitEntry(adUnitId);
                    mAdUnitIDs.add(entry);
                    // Each ad reports its open, close and load events back to this object, and it
                    // gets its raw split position as its index.
                    MkFullScreenAd adItem = new MkFullScreenAd.Builder(context).setAdListener(adsListener)
                            .setMkCustomInterstitialListener(this)
                            .setAdVendor(entry.getVendor())
                            .setAdID(entry.getAdUnitId())
                            .setIndex(index)
                            .setContainer(mRewardAds)
                            .setExtra(entry.getExtra())
                            .setAdPrefix(entry.getPrefix())
                            .setAdType(AdType.AdTypeRewardedAds)
                            .build();
                    mRewardAds.add(adItem);
                }
            }

            // Some entries were skipped, so renumber the remaining ads
            if (mRewardAds.size() != adUnits.length) {
                for (int i = 0; i < mRewardAds.size(); i++) {
                    MkFullScreenAd adItem = mRewardAds.get(i);
                    if (adItem != null) {
                        adItem.setIndex(i);
                    }
                }
            }
        }
    }

    /**
     * Compares parsed ad unit IDs rather than raw strings; an empty ID counts as contained, so
     * callers skip it.
     */
    private boolean isAdUnitContained(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId)) {
            return true;
        }

        if (mAdUnitIDs != null) {
            String parsedAdUnitId = AdUnitEntry.createAdUnitEntry(adUnitId).getAdUnitId();
            int size = mAdUnitIDs.size();
            for (int i = 0; i < size; i++) {
                AdUnitEntry entry = mAdUnitIDs.get(i);
                if (entry != null) {
                    String preAdUnitId = entry.getAdUnitId();
                    if (parsedAdUnitId.equals(preAdUnitId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The flag is set even when no IDs were found, so a later call will not retry parsing.
     */
    public void initAdsId() {
        if (!bAdsIdInited) {
            initIds();
            bAdsIdInited = true;
        }
    }

    public boolean isAdsIdInited() {
        return bAdsIdInited;
    }

    @Override
    public void initInterstitial() {
        initAdsId();

        // The handler is built once on the main looper, so staggered preloads run on the main
        // thread and repeated initInterstitial calls reuse it.
        if (mReloadHandler == null) {
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        // Message code 60103 is the one preload posts for each ad's delayed first
                        // load.
                        case 60103:
                            if (msg.obj instanceof MkFullScreenAd) {
                                MkFullScreenAd adItem = (MkFullScreenAd) msg.obj;
                                adItem.preload("initiate");
                                mInitPreloadFinishedCounter++;
                                // The timer starts when the handled count reaches the ad count.
                                // Repeated IDs are counted in preload without posting a message,
                                // so only a handled message can reach this check.
                                if (mRewardAds != null && (mInitPreloadFinishedCounter == mRewardAds.size())) {
                                    TLog.d(TAG_L, "Start Rewarded Ad queue timer");
                                    AdsManager.getInstance().startQueueTimer(16);
                                }
                            }
                            break;
                    }
                }
            };
        }
    }

    @Override
    public void preload() {
        initInterstitial();
        if (isInterstitialArrayAviable()) {
            // Ads are regrouped into DFP, then DFP custom promo, then all others, keeping list
            // order inside each group.
            List<MkFullScreenAd> dfpList = new ArrayList<>();
            List<MkFullScreenAd> dfpCustomPromoList = new ArrayList<>();
            List<MkFullScreenAd> otherList = new ArrayList<>();
            for (int i = 0; i < mRewardAds.size(); i++) {
                MkFullScreenAd adItem = mRewardAds.get(i);
                if (adItem.getVendor() == AdVendor.DFP) {
                    dfpList.add(adItem);
                } else if (adItem.getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
                    dfpCustomPromoList.add(adItem);
                } else {
                    otherList.add(adItem);
                }
            }
            if (!dfpCustomPromoList.isEmpty())
                dfpList.addAll(dfpCustomPromoList);
            if (!otherList.isEmpty())
                dfpList.addAll(otherList);
            // Example: ads [other, DFP, promo] load in the order DFP at 0 ms, promo at 1000 ms,
            // other at 2000 ms. A skipped repeated ID still takes up its slot, so the delays of
            // later ads are not shortened.
            for (int j = 0; j < dfpList.size(); j++) {
                Message msg = mReloadHandler.obtainMessage();
                msg.obj = dfpList.get(j);
                msg.what = 60103;
                String adUnitID = dfpList.get(j).getAdUnitId();
                if (AdsManager.getInstance().isAdIdRepeat(adUnitID)) {
                    TLog.d(TAG_L, "Ad ID repeat, do not to preload, adUnitId = " + adUnitID);
                    mInitPreloadFinishedCounter++;
                } else {
                    mReloadHandler.sendMessageDelayed(msg, j * 1000L);
                }
            }
        }
    }

    /**
     * Finds the first ad that still needs loading, skipping position notIt; this relies on ad
     * indexes matching list positions after the renumbering in initIds. Returns null when every
     * other ad is ready.
     */
    private MkFullScreenAd getNextAdToLoad(int notIt) {
        MkFullScreenAd adItem;
        for (int i = 0; i < mRewardAds.size(); i++) {
            adItem = mRewardAds.get(i);
            if ((!adItem.isLoaded() || adItem.isAdExpired()) && i != notIt) {
                return adItem;
            }
        }
        return null;
    }

    @Override
    public boolean isPreloaded() {
        return isLoad();
    }

    @Override
    public boolean isLoad() {
        if (isInterstitialArrayAviable()) {
            MkFullScreenAd adItem;
            for (int i = 0; i < mRewardAds.size(); i++) {
                adItem = mRewardAds.get(i);
                if (adItem.isLoaded() && !adItem.isAdExpired()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean show() {
        return showWithInfo(null);
    }

    @Override
    public boolean showWithInfo(HashMap<String, String> info) {
        // A call within 2000 ms of the previous one is dropped before any counting or events.
        if (CheckDoubleClickOrCall.isFastDoubleClickOrCall(2000L)) {
            TLog.w(TAG_L, "Multiple call show(), fucking skip!!!");
            return false;
        }

        // The show counter is shared through AdsMsg and tagged onto every event and onto the ad
        // shown, so all of them identify the same show attempt.
        AdsMsg.CALL_SHOW_REWARD_COUNT++;
        final String adType = "reward";

        AdsMsg.sendAdPlacementEvent(adType, AdsMsg.CALL_SHOW_REWARD_COUNT);

        final String failEvent = adType + "_" + "ads_show_failed";
        // While another full-screen ad is on screen, failure events are sent but true is returned,
        // so callers treat the request as handled.
        if (BaseApplication.isFullScreenAdShowing) {
            AdsMsg.sendAdsShowStatusEventWithExtra(failEvent, "show_exist", AdsMsg.CALL_SHOW_REWARD_COUNT, "", null);
            AdsMsg.sendAdsShowStatusEventWithExtra("ads_show_failed", "show_exist", AdsMsg.CALL_SHOW_REWARD_COUNT, "", info);
            return true;
        }

        specialProcessForMokiVitial();

        if (!isLoad()) {
            AdsMsg.sendAdsShowStatusEventWithExtra(failEvent
                    , "loaded_failed", AdsMsg.CALL_SHOW_REWARD_COUNT, "", null);

            AdsMsg.sendAdsShowStatusEventWithExtra("ads_show_failed"
                    , "loaded_failed", AdsMsg.CALL_SHOW_REWARD_COUNT, "", info);
            return false;
        }

        if (isInterstitialArrayAviable()) {
            // Walks the list in priority order and shows the first ready ad, asking any loaded but
            // expired ads passed on the way to reload. After showing, promo ads keep their loaded
            // status; the others are reset, so they must load again.
            for (int i = 0; i < mRewardAds.size(); i++) {
                MkFullScreenAd adtem = mRewardAds.get(i);
                if (adtem != null && adtem.isLoaded() && !adtem.isAdExpired()) {
                    adtem.setAdsNumForEvent(AdsMsg.CALL_SHOW_REWARD_COUNT);
                    boolean result = adtem.show(info);
                    if (adtem.getVendor() != AdVendor.DFP_CUSTOM_PROMO) {
                        adtem.resetLoadedStatus();
                    }
                    return result;
                } else if (adtem.isLoaded() && adtem.isAdExpired()) {
                    adtem.preload("Expired");
                }
            }
        }
        return false;
    }

    @Override
    public void setAutoShow(boolean isAutoShow) {
        this.isAutoShow = isAutoShow;
    }

    @Override
    public boolean isAutoShow() {
        return isAutoShow;
    }

    @Override
    public void onDestroy() {
        // Pending staggered preloads are removed first so none fires against destroyed ads.
        if (mReloadHandler != null) {
            mReloadHandler.removeCallbacksAndMessages(null);
        }
        if (mRewardAds != null) {
            for (MkFullScreenAd fullScreenAd : mRewardAds) {
                fullScreenAd.destroy();
            }
            mRewardAds.clear();
            // After this the list is null, so methods guarded by isInterstitialArrayAviable return
            // early; clearing instance below lets getInstance build a new manager.
            mRewardAds = null;
        }

        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
        }

        instance = null;
    }

    @Override
    public List<MkFullScreenAd> getAdItemList() {
        return mRewardAds;
    }

    @Override
    public void recoveryRequests() {
        for (MkFullScreenAd item : mRewardAds) {
            item.recoveryRequests();
        }
    }

    @Override
    public void interruptRequests() {
        for (MkFullScreenAd item : mRewardAds) {
            item.interruptRequests();
        }
    }

    @Override
    public void onInterstitialAdOpened(MkFullScreenAd adItem) {
        // This shared flag makes showWithInfo refuse another full-screen ad until a close or a
        // failed open clears it.
        BaseApplication.isFullScreenAdShowing = true;
    }

    @Override
    public void onInterstitialAdOpenedFailed(MkFullScreenAd adItem){
        BaseApplication.isFullScreenAdShowing = false;

        // A failed open passes loading on to another ad rather than retrying the same one.
        adFailedEventTriggerNextPriorityLogic(adItem);
    }

    @Override
    public void onInterstitialAdLeftApplication(MkFullScreenAd adItem) {

    }

    @Override
    public void onInterstitialAdClosed(MkFullScreenAd adItem) {
        BaseApplication.isFullScreenAdShowing = false;
        adCloseEventTriggerNextPriorityLogic(adItem);
    }

    @Override
    public void onInterstitialAdLoaded(MkFullScreenAd adItem) {

    }

    @Override
    public synchronized void onInterstitialAdFailedToLoad(MkFullScreenAd adItem, String errorMessage) {

    }

    private void adCloseEventTriggerNextPriorityLogic(MkFullScreenAd adItem) {
        if (!isInterstitialArrayAviable() || adItem == null) {
            return;
        }
        TLog.i(TAG_L, "Ad_" + (adItem.getIndex() + 1) + " *Closed*,trigger to request itself one more time right now!");
        // A closed promo ad is refreshed through notifyUpdatePromoAd. Ads of any other vendor
        // reload themselves right away, because showWithInfo reset their loaded status.
        if (adItem.getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
            adItem.notifyUpdatePromoAd();
        } else {
            adItem.preload("ads_closed");
        }
    }

    private void adFailedEventTriggerNextPriorityLogic(MkFullScreenAd adItem) {
        if (!isInterstitialArrayAviable() || adItem == null) {
            return;
        }

        // Example: if Ad_1 (index 0) fails to open and Ad_2 is not loaded, Ad_2 is preloaded; if
        // every other ad is ready, nothing is requested.
        MkFullScreenAd nextAd = getNextAdToLoad(adItem.getIndex());
        if (nextAd != null && (!nextAd.isLoaded() || nextAd.isAdExpired())) {
            TLog.d(TAG_L, "Ad_" + (adItem.getIndex() + 1) + " *Failed*,trigger to request Ad_" + (nextAd.getIndex() + 1));
            nextAd.preload("show time out, request next ad_" + (nextAd.getIndex() + 1));
        }
    }

    private MkFullScreenAd getNextSingleInterstitialByVendor(MkFullScreenAd adItem, int vendor) {
        return null;
    }

    private boolean isInterstitialArrayAviable(){
        return mRewardAds != null && !mRewardAds.isEmpty();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

        // Returning from an in-app activity does not count as the app resuming, and ads are left
        // as they are; nothing is resumed before IDs have been parsed.
        if (!CustomActivityManager.getInstance().resumeFromInAppActivity(activity)) {
            if (bAdsIdInited) {
                TLog.d(TAG_L, "Native App Resumed,resume all interstitial ads");
                for (MkFullScreenAd adItem : mRewardAds) {
                    if (adItem != null) {
                        // Ads that are currently showing are not resumed.
                        if (!adItem.isShowing()) {
                            adItem.resume();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

        // Pauses the ads only when the whole app, not just this activity, has gone to background.
        if (CustomActivityManager.getInstance().isAppBackground()) {
            TLog.d(TAG_L, "App Paused,pause all interstitial ads");
            for (MkFullScreenAd adItem : mRewardAds) {
                if (adItem != null) {
                    adItem.pause();
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }


    private void specialProcessForMokiVitial() {

    }


}
