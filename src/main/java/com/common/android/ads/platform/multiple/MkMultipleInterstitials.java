/*
 * Combines several interstitial ads, each built from one entry in a comma-separated list of ad
 * unit ids, into a single interstitial behind a process-wide singleton. initInterstitial builds
 * the ad list once and creates a main-thread handler; preload orders the ads DFP first, then
 * DFP_CUSTOM_PROMO, then the rest, and schedules one initial load per second. Once every scheduled
 * initial load has run, the ads queue timer starts. show uses the first ad in list order that is
 * loaded and not expired. Each ad reports back through the inner listener methods, which update
 * the global full-screen flag and trigger reloads, while activity lifecycle callbacks pause or
 * resume all ads as the app moves between background and foreground.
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
 * Acts as one BaseInterstitial over a list of MkFullScreenAd items, receiving both each item's
 * events and the application's activity lifecycle events.
 */
public class MkMultipleInterstitials extends BaseInterstitial
        implements MkInnerInterstitialListener, Application.ActivityLifecycleCallbacks {
    private static final String TAG = "InterstitialLog";

    /**
     * Shared instance; onDestroy sets it back to null so the next getInstance call builds a new
     * one.
     */
    private static MkMultipleInterstitials instance = null;
    /**
     * One parsed entry per accepted id, added in step with mInterstitialAds; used for the
     * duplicate check and the ad count.
     */
    private List<AdUnitEntry> mAdUnitIDs = new ArrayList<>();
    private List<MkFullScreenAd> mInterstitialAds = new ArrayList<>();
    private boolean bInited = false;
    /**
     * Incremented once per handled initial preload message; when it reaches the list size the
     * queue timer is started.
     */
    private int mInitPreloadFinishedCounter = 0;

    private MkMultipleInterstitials(Context context) {
        super(context);
        // Lifecycle callbacks are registered only when the SDK holds an Application; without it,
        // pause and resume never reach the ads.
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    private MkMultipleInterstitials() {
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Builds the instance with the given context on the first call only; later calls ignore the
     * context.
     */
    @Deprecated
    public static MkMultipleInterstitials getInstance(Context context) {
        if (instance == null) {
            instance = new MkMultipleInterstitials(context);
        }
        return instance;
    }

    /**
     * Double-checked locking so concurrent first calls create only one instance.
     */
    public static MkMultipleInterstitials getInstance() {
        if (instance == null) {
            synchronized (MkMultipleInterstitials.class) {
                if (instance == null) {
                    instance = new MkMultipleInterstitials();
                }
            }
        }
        return instance;
    }

    @Override
    public void setAdsListener(AdsListener adsListener) {
        // Ads that already exist get the new listener here, and ads built later in initIds receive
        // the stored adsListener through their builder.
        super.setAdsListener(adsListener);
        if (isInterstitialArrayAviable()) {
            for (MkFullScreenAd item : mInterstitialAds) {
                item.setAdsListener(adsListener);
            }
        }
    }

    private int getAdsCount() {
        return mAdUnitIDs.size();
    }

    /**
     * Returns the position of the first loaded, unexpired ad, and 0 both when position 0 is ready
     * and when no ad is ready.
     */
    private int getPriorityIndex() {
        if (isInterstitialArrayAviable()) {
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkFullScreenAd itemTmp = mInterstitialAds.get(i);
                if (itemTmp.isLoaded() && !itemTmp.isAdExpired()) {
                    return i;
                }
            }
        }
        return 0;
    }

    private void initIds() {
        String adUnits;
        // In test-ads mode adUnits stays null and no ads are built. Otherwise a non-null remote
        // config replaces the manifest meta-data value.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (AppUtils.isTestAds(context)) {
            adUnits = null;
        } else {
            int currentAdsCountIndex = getAdsCount();
            String interstitialKey = AppUtils.isTablet(context) ? "Pad Interstitial" : "Phone Interstitial";
            AdsRemoteConfig adsConfig = AdsManager.getInstance().getRemoteConfig();
            adUnits = AppUtils.getStringMetaData(context, interstitialKey);
            if (adsConfig != null) {
                if (AppUtils.isTablet(context)) {
                    adUnits = adsConfig.getPadInterstitialIds();
                } else {
                    adUnits = adsConfig.getPhoneInterstitialIds();
                }
            }
        }
        if (adUnits == null) {
            return;
        }
        String[] adUnitsIDs = adUnits.split(",");
        if (adUnitsIDs == null) {
            return;
        }
        for (int i = 0; i < adUnitsIDs.length; i++) {
            // Entries are trimmed; empty entries and ids already present are skipped. The
            // duplicate check compares parsed ad unit ids, so two entries that parse to the same
            // id count as one. The index given to the builder is the entry's position in the raw
            // string.
            String adUnitId = adUnitsIDs[i].trim();
            TLog.d(TAG, "Initiate: Ad unit[" + i + "] = " + adUnitId);
            if (!TextUtils.isEmpty(adUnitId) && mAdUnitIDs != null && !isAdUnitContained(adUnitId)) {
                AdUnitEntry adUnitEntry = AdUnitEntry.createAdUnitEntry(adUnitId);
                mAdUnitIDs.add(adUnitEntry);
                MkFullScreenAd adItem = new MkFullScreenAd.Builder(context)
                        .setAdListener(adsListener)
                        .setMkCustomInterstitialListener(this)
                        .setAdVendor(adUnitEntry.getVendor())
                        .setAdID(adUnitEntry.getAdUnitId())
                        .setIndex(i)
                        .setAdPrefix(adUnitEntry.getPrefix())
                        .setExtra(adUnitEntry.getExtra())
                        .setContainer(mInterstitialAds)
                        .setAdType(AdType.AdTypeInterstitialAds)
                        .build();
                mInterstitialAds.add(adItem);
            }
        }

        // For example, "a,,b" yields two ads with indexes 0 and 2 against three entries, so the
        // loop below rewrites them to 0 and 1 to match list positions, which getNextAdToLoad
        // relies on.
        if (mInterstitialAds.size() == adUnitsIDs.length) {
            return;
        }

        // Some ids were skipped, so renumber the remaining ads
        int index = 0;
        while (index < mInterstitialAds.size()) {
            MkFullScreenAd item = mInterstitialAds.get(index);
            if (item != null) {
                item.setIndex(index);
            }
            ++index;
        }
    }

    private boolean isAdUnitContained(String id) {
        // Empty ids report as contained so callers treat them like duplicates and skip them.
        if (TextUtils.isEmpty(id)) {
            return true;
        }

        if (mAdUnitIDs != null) {
            String parsedAdUnitId = AdUnitEntry.createAdUnitEntry(id).getAdUnitId();
            int size = mAdUnitIDs.size();
            for (int i = 0; i < size; i++) {
                AdUnitEntry item = mAdUnitIDs.get(i);
                if (item != null && parsedAdUnitId.equals(item.getAdUnitId())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void initInterstitial() {
        // bInited makes the ids parse only once, however often init or preload is called.
        if (!bInited) {
            initIds();

            bInited = true;
        }
        if (mReloadHandler == null) {
            // Bound to the main looper, so the scheduled preloads run on the UI thread whatever
            // thread called preload.
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // 60101: delayed initial preload request
                    if (msg.what == 60101
                                    && msg.obj instanceof MkFullScreenAd) {
                        MkFullScreenAd ads = (MkFullScreenAd) msg.obj;
                        ads.preload("initiate");
                        // Counts messages handled, not loads that succeeded.
                        mInitPreloadFinishedCounter++;
                        if (mInterstitialAds != null
                        && mInitPreloadFinishedCounter == mInterstitialAds.size()) {
                            TLog.d(TAG, "Start Interstitial queue timer");
                            //Initiate preload have finished and then we start to count queue timer
                            AdsManager.getInstance().startQueueTimer(4);
                        }
                    }
                }
            };
        }
    }

    @Override
    public void preload() {
        // Initialises first, so preload also works when initInterstitial was never called.
        initInterstitial();

        if (isInterstitialArrayAviable()) {
            int requestIndex = 0;
            // Buckets keep their original relative order; e.g. [other, DFP, promo] becomes [DFP,
            // promo, other].
            List<MkFullScreenAd> dfpList = new ArrayList<>();
            List<MkFullScreenAd> dfpCustomPromoList = new ArrayList<>();
            List<MkFullScreenAd> otherList = new ArrayList<>();
            MkFullScreenAd item;
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                item = mInterstitialAds.get(i);
                if (item.getVendor() == AdVendor.DFP) {
                    dfpList.add(item);
                } else if (item.getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
                    dfpCustomPromoList.add(item);
                } else {
                    otherList.add(item);
                }
            }
            if (!dfpCustomPromoList.isEmpty()) {
                dfpList.addAll(dfpCustomPromoList);
            }
            if (!otherList.isEmpty()) {
                dfpList.addAll(otherList);
            }

            while (requestIndex < dfpList.size()) {
                MkFullScreenAd adItem = dfpList.get(requestIndex);
                Message msg = mReloadHandler.obtainMessage();
                msg.obj = adItem;
                msg.what = 60101;
                // Delays are 0, 1000, 2000 ms and so on, so the first ad in the new order loads at
                // once and each later one a second after the previous.
                mReloadHandler.sendMessageDelayed(msg, 1000 * requestIndex);
                requestIndex++;
            }
        }
    }

    /**
     * Finds the first ad in list order that is not loaded or has expired, skipping position
     * currentIndex; returns null when every other ad is ready.
     */
    private MkFullScreenAd getNextAdToLoad(int currentIndex) {
        for (int i = 0; i < mInterstitialAds.size(); i++) {
            MkFullScreenAd item = mInterstitialAds.get(i);
            if ((!item.isLoaded() || item.isAdExpired()) && i != currentIndex) {
                return item;
            }
        }

        return null;
    }

    @Override
    public boolean isPreloaded() {
        // Same answer as isLoad: whether any ad can be shown right now.
        return isLoad();
    }

    @Override
    public boolean isLoad() {
        // True as soon as one ad is loaded and not expired; false for an empty or destroyed list.
        if (isInterstitialArrayAviable()) {
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkFullScreenAd item = mInterstitialAds.get(i);
                if (item.isLoaded() && !item.isAdExpired()) {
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
    public boolean showWithInfo(HashMap<String, String> params) {
        // A second call within 2000 ms returns false before any counting or events.
        if (CheckDoubleClickOrCall.isFastDoubleClickOrCall(2000L)) {
            TLog.w(TAG, "Multiple call show(), fucking skip!!!");
            return false;
        }
        AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT++;
        AdsMsg.sendAdPlacementEvent("interstitial", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT);
        String showTag = "interstitial" + "_" + "ads_show_failed";
        // While another full-screen ad is on screen, the call is reported as show_exist and still
        // returns true.
        if (BaseApplication.isFullScreenAdShowing) {
            AdsMsg.sendAdsShowStatusEventWithExtra(showTag, "show_exist", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", null);
            AdsMsg.sendAdsShowStatusEventWithExtra("ads_show_failed", "show_exist", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", params);
            return true;
        } else if (!isLoad()) {
            AdsMsg.sendAdsShowStatusEventWithExtra(showTag, "loaded_failed", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", null);
            AdsMsg.sendAdsShowStatusEventWithExtra("ads_show_failed", "loaded_failed", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", params);
            return false;
        }

        // Only the first ready ad in list order is shown. Non-promo ads are marked unloaded right
        // after showing so they stop counting as ready; promo ads keep their status and are
        // refreshed on close. Expired ads met before the ready one are reloaded, while ads after
        // it are not checked.
        if (isInterstitialArrayAviable()) {
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkFullScreenAd item = mInterstitialAds.get(i);
                if (item != null && item.isLoaded() && !item.isAdExpired()) {
                    item.setAdsNumForEvent(AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT);
                    boolean hasShow = item.show(params);
                    if (item.getVendor() != AdVendor.DFP_CUSTOM_PROMO) {
                        item.resetLoadedStatus();
                    }
                    return hasShow;
                } else {
                    if (item.isLoaded() && item.isAdExpired()) {
                        item.preload("Expired");
                    }
                }
            }
        }

        // Reached when the list is empty or no ad in it was ready.
        return false;
    }

    @Override
    public void setAutoShow(boolean bAutoShow) {
        // Stored in the inherited isAutoShow field.
        isAutoShow = bAutoShow;
    }

    @Override
    public boolean isAutoShow() {
        return isAutoShow;
    }

    @Override
    public void onDestroy() {
        // Drops pending initial-preload messages, destroys every ad, then leaves mInterstitialAds
        // null and unregisters the lifecycle callbacks.
        if (mReloadHandler != null) {
            mReloadHandler.removeCallbacksAndMessages(null);
        }
        if (mInterstitialAds != null) {
            for (MkFullScreenAd item : mInterstitialAds) {
                item.destroy();
            }
            mInterstitialAds.clear();
            mInterstitialAds = null;
        }

        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        // Cleared so getInstance creates a fresh instance after destroy.
        instance = null;
    }

    @Override
    public List<MkFullScreenAd> getAdItemList() {
        // Returns the internal list itself, so callers see later changes to it.
        return mInterstitialAds;
    }

    @Override
    public void recoveryRequests() {
        // Forwards to each ad in list order.
        for (MkFullScreenAd item : mInterstitialAds) {
            item.recoveryRequests();
        }
    }

    @Override
    public void interruptRequests() {
        // Forwards to each ad in list order.
        for (MkFullScreenAd item : mInterstitialAds) {
            item.interruptRequests();
        }
    }

    @Override
    public void onInterstitialAdLeftApplication(MkFullScreenAd ads) {

    }

    @Override
    public void onInterstitialAdOpened(MkFullScreenAd ads) {
        // Read by showWithInfo to refuse a second full-screen ad while this one is visible.
        BaseApplication.isFullScreenAdShowing = true;
    }

    @Override
    public void onInterstitialAdOpenedFailed(MkFullScreenAd ads) {
        // A failed open clears the flag and asks a different ad to load.
        BaseApplication.isFullScreenAdShowing = false;
        adFailedEventTriggerNextPriorityLogic(ads);
    }

    @Override
    public void onInterstitialAdClosed(MkFullScreenAd ads) {
        // Closing clears the flag and reloads the ad that was just shown.
        BaseApplication.isFullScreenAdShowing = false;
        adCloseEventTriggerNextPriorityLogic(ads);
    }

    @Override
    public synchronized void onInterstitialAdFailedToLoad(MkFullScreenAd ads, String reason) {
    }

    /**
     * Log numbering is 1-based (index + 1). Promo ads are refreshed through notifyUpdatePromoAd
     * instead of a normal preload.
     */
    private void adCloseEventTriggerNextPriorityLogic(MkFullScreenAd ad) {
        if (isInterstitialArrayAviable()
                && ad != null) {
            TLog.i(TAG, "Ad_" + (ad.getIndex() + 1)
                    + " *Closed*,trigger to request itself one more time right now!");
            if (ad.getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
                ad.notifyUpdatePromoAd();
            } else {
                ad.preload("ads_closed");
            }
        }
    }

    /**
     * With three ads, if the ad at index 1 fails to open, getNextAdToLoad(1) checks index 0, then
     * index 2, and the first one that is not ready is preloaded; nothing is requested if both are
     * ready.
     */
    private void adFailedEventTriggerNextPriorityLogic(MkFullScreenAd ad) {
        if (isInterstitialArrayAviable()
                && ad != null) {
            MkFullScreenAd nextAdItem = getNextAdToLoad(ad.getIndex());
            if (nextAdItem != null
                    && (!nextAdItem.isLoaded() || nextAdItem.isAdExpired())) {
                TLog.d(TAG, "Ad_" + (ad.getIndex() + 1)
                        + " *Failed*,trigger to request Ad_" + (nextAdItem.getIndex() + 1));
                nextAdItem.preload("show time out, request next ad_" + (nextAdItem.getIndex() + 1));
            }
        }
    }

    private MkFullScreenAd getNextSingleInterstitialByVendor(MkFullScreenAd ad, int nextVendorType) {
        return null;
    }

    /**
     * False when no ids were accepted or after onDestroy has set the list to null.
     */
    private boolean isInterstitialArrayAviable() {
        return mInterstitialAds != null && !mInterstitialAds.isEmpty();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Returning from an in-app activity is ignored; otherwise, once initialised, every ad not
        // currently on screen is resumed.
        if (!CustomActivityManager.getInstance().resumeFromInAppActivity(activity)) {
            if (bInited) {
                TLog.d(TAG, "Native App Resumed,resume all interstitial ads");
                for (MkFullScreenAd item : mInterstitialAds) {
                    if (!item.isShowing()) {
                        item.resume();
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
        // Pauses ads only when the whole app has gone to the background, not on every activity
        // stop.
        if (CustomActivityManager.getInstance().isAppBackground()) {
            TLog.d(TAG, "App Paused,pause all interstitial ads");
            for (MkFullScreenAd item : mInterstitialAds) {
                item.pause();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
