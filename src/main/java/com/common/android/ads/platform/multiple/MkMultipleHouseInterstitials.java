/*
 * Builds and runs a pool of house interstitial ads, one MkFullScreenAd per unique ad unit id in a
 * comma-separated string. Those ids come from manifest metadata, which the phone or tablet remote
 * config replaces when it exists. preload dispatches one request per ad, one second apart, through
 * a main-looper handler in the order DFP, DFP_CUSTOM_PROMO, then all others. Once every ad has had
 * its first request dispatched, the AdsManager queue timer starts. showWithInfo shows the first
 * loaded, unexpired ad in list order, and the per-ad callbacks keep the global full-screen flag
 * and the reload chain going. Activity lifecycle callbacks pause the ads when the app goes to the
 * background and resume them on return, and onDestroy tears everything down and clears the shared
 * instance.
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

public class MkMultipleHouseInterstitials extends BaseInterstitial implements MkInnerInterstitialListener, Application.ActivityLifecycleCallbacks {

    /**
     * Shared instance. onDestroy sets it back to null, so the next getInstance call builds a fresh
     * pool.
     */
    private static MkMultipleHouseInterstitials instance = null;

    private static String TAG = "HouseLog";

    /**
     * Parsed entries, kept in step with mInterstitialAds because initIds adds an entry and its ad
     * together.
     */
    private List<AdUnitEntry> mAdUnitIDs = new ArrayList<AdUnitEntry>();

    private List<MkFullScreenAd> mInterstitialAds = new ArrayList<MkFullScreenAd>();

    /**
     * Set after the first initIds call so ids are parsed once per instance; onActivityResumed also
     * checks it before resuming anything.
     */
    private boolean bAdsIdInited = false;

    /**
     * Counts handler messages that fired a preload. It is never reset here, so the queue timer
     * starts only when the count first reaches the list size.
     */
    private int mInitPreloadFinishedCounter = 0;

    /**
     * Lifecycle callbacks are registered only if MkSDK already holds the Application; otherwise
     * the pause and resume handling never runs.
     */
    private MkMultipleHouseInterstitials() {
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    private MkMultipleHouseInterstitials(Context context) {
        super(context);
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Passes the context to BaseInterstitial. Whichever getInstance overload runs first decides
     * which constructor builds the shared instance.
     */
    @Deprecated
    public static MkMultipleHouseInterstitials getInstance(Context context) {
        if (instance == null) {
            instance = new MkMultipleHouseInterstitials(context);
        }
        return instance;
    }

    /**
     * Double-checked creation under the class lock, using the no-argument constructor.
     */
    public static MkMultipleHouseInterstitials getInstance() {
        if (instance == null) {
            synchronized (MkMultipleHouseInterstitials.class) {
                if (instance == null) {
                    instance = new MkMultipleHouseInterstitials();
                }
            }
        }
        return instance;
    }

    @Override
    public void setAdsListener(AdsListener adsListener) {
        super.setAdsListener(adsListener);
        // Pushes the new listener to ads that already exist. Ads built later in initIds pick up
        // the inherited adsListener field at build time.
        if (isInterstitialArrayAviable()) {
            for (MkFullScreenAd mkFullScreenAd : mInterstitialAds) {
                mkFullScreenAd.setAdsListener(adsListener);
            }
        }
    }

    private int getAdsCount() {
        return mAdUnitIDs.size();
    }

    /**
     * Returns the list position of the first loaded, unexpired ad. When none qualifies it returns
     * 0, the same value as for the first ad.
     */
    private int getPriorityIndex() {
        int priorityIndex = 0;
        if (isInterstitialArrayAviable()) {
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkFullScreenAd mkFullScreenAd = mInterstitialAds.get(i);
                if (mkFullScreenAd.isLoaded() && !mkFullScreenAd.isAdExpired()) {
                    return i;
                }
            }
        }
        return priorityIndex;
    }

    /**
     * With test ads enabled, adUnitIds stays null and no ads are created.
     */
    private void initIds() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        String adUnitIds = null;
        if (!AppUtils.isTestAds(context)) {
            getAdsCount();

            // The metadata value is read first. If a remote config object exists, its phone or
            // tablet getter replaces that value, even when the getter returns null.
            String metaDataKey = AppUtils.isTablet(context) ? "Pad House Interstitial" : "Phone House Interstitial";
            AdsRemoteConfig adsRemoteConfig = AdsManager.getInstance().getRemoteConfig();
            adUnitIds = AppUtils.getStringMetaData(context, metaDataKey);
            if (adsRemoteConfig != null) {
                if (AppUtils.isTablet(context)) {
                    adUnitIds = adsRemoteConfig.getPadHouseInterstitialIds();
                } else {
                    adUnitIds = adsRemoteConfig.getPhoneHouseInterstitialIds();
                }
            }
        }
        if (adUnitIds != null) {
            // Example: "a, ,b,a" splits into four parts. The blank part and the second "a" are
            // skipped, so "a" is built with index 0 and "b" with index 2, and the renumbering
            // below changes these to 0 and 1.
            String[] adUnitIdArray = adUnitIds.split(",");
            if (adUnitIdArray != null) {
                for (int i = 0; i < adUnitIdArray.length; i++) {
                    String adUnitId = adUnitIdArray[i];
                    adUnitId = adUnitId.trim();
                    TLog.d(TAG, "Initiate: Ad unit[" + i + "] = " + adUnitId);
                    if (!TextUtils.isEmpty(adUnitId) && mAdUnitIDs != null) {
                        // Duplicates are judged by the parsed ad unit id, not the raw string.
                        if (!isAdUnitContained(adUnitId)) {

                            AdUnitEntry adUnitEntry = AdUnitEntry.createAdUnitEntry(adUnitId);
                            mAdUnitIDs.add(adUnitEntry);

                            // Each ad is given the shared list as its container and this object as
                            // its inner listener, so its load and show events come back to the
                            // callbacks below.
                            MkFullScreenAd adItem = new MkFullScreenAd.Builder(context)
                                    .setAdListener(adsListener)
                                    .setMkCustomInterstitialListener(this)
                                    .setAdVendor(adUnitEntry.getVendor())
                                    .setAdID(adUnitEntry.getAdUnitId())
                                    .setIndex(i)
                                    .setContainer(mInterstitialAds)
                                    .setExtra(adUnitEntry.getExtra())
                                    .setAdPrefix(adUnitEntry.getPrefix())
                                    .setAdType(AdType.AdTypeHouseInterstitialAds)
                                    .build();
                            mInterstitialAds.add(adItem);
                        }

                    }

                }

                // Some ids were skipped, so renumber the created ads
                if (mInterstitialAds.size()!=adUnitIdArray.length){
                    // Makes each ad's index equal its list position. getNextAdToLoad compares list
                    // positions against getIndex(), so the two must match.
                    for (int j=0;j<mInterstitialAds.size();j++){
                        MkFullScreenAd interstitialAd = mInterstitialAds.get(j);
                        if (interstitialAd!=null){
                            interstitialAd.setIndex(j);
                        }
                    }
                }

            }
        }
    }

    private boolean isAdUnitContained(String adUnitId) {
        // An empty id counts as already contained, which makes initIds skip it.
        if (TextUtils.isEmpty(adUnitId)) {
            return true;
        }
        if (mAdUnitIDs != null) {
            String parsedAdUnitId = AdUnitEntry.createAdUnitEntry(adUnitId).getAdUnitId();
            int size = mAdUnitIDs.size();
            for (int i = 0; i < size; i++) {
                AdUnitEntry adUnitEntry = mAdUnitIDs.get(i);
                if (adUnitEntry != null && parsedAdUnitId.equals(adUnitEntry.getAdUnitId())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void initInterstitial() {
        if (!bAdsIdInited) {
            initIds();
            bAdsIdInited = true;
        }
        if (mReloadHandler == null) {
            // Handler on the main looper, so each staged preload runs on the main thread. It acts
            // only on what 60102 messages that carry an MkFullScreenAd.
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 60102 && msg.obj instanceof MkFullScreenAd) {
                        MkFullScreenAd mkFullScreenAd = (MkFullScreenAd) msg.obj;

                        BaseApplication.logTimelineWithInfo("Start Request Ad");

                        mkFullScreenAd.preload("initiate");

                        mInitPreloadFinishedCounter++;
                        // Compared with the full list size, so the timer waits until every ad in
                        // the pool has been requested at least once.
                        if (mInterstitialAds != null && mInitPreloadFinishedCounter == mInterstitialAds.size()) {  //  当前的所有的AD都请求了
                            //  开启轮询请求队列
                            TLog.d(TAG, "Start House Interstitial queue timer");
                            AdsManager.getInstance().startQueueTimer(8);
                        }

                    }

                }
            };
        }
    }

    @Override
    public void preload() {
        // Sets up the ids and mReloadHandler, which the message dispatch below depends on.
        initInterstitial();

        if (isInterstitialArrayAviable()) {



            // Groups the ads by vendor and keeps list order within each group. This changes only
            // the request order; show priority still follows mInterstitialAds.
            List<MkFullScreenAd> dfpList = new ArrayList<>();
            List<MkFullScreenAd> dfpPromoList = new ArrayList<>();
            List<MkFullScreenAd> oehterList = new ArrayList<>();

            //  将adlist重排一下
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkFullScreenAd interstitialAd =  mInterstitialAds.get(i);
                if (interstitialAd.getVendor()== AdVendor.DFP){
                    dfpList.add(interstitialAd);
                }else if(interstitialAd.getVendor()==AdVendor.DFP_CUSTOM_PROMO){
                    dfpPromoList.add(interstitialAd);
                }else {
                    oehterList.add(interstitialAd);
                }
            }



            if (!dfpPromoList.isEmpty()){
                dfpList.addAll(dfpPromoList);
            }

            if (!oehterList.isEmpty()){
                dfpList.addAll(oehterList);
            }

            // Example: a list of [other, promo, DFP] is requested DFP at 0 ms, promo at 1000 ms,
            // then other at 2000 ms.
            for (int i = 0; i < dfpList.size(); i++) {
                Message msg = mReloadHandler.obtainMessage();
                msg.obj = dfpList.get(i);
                msg.what = 60102;
                mReloadHandler.sendMessageDelayed(msg, i * 1000);
            }
        }
    }

    /**
     * Returns the first ad in list order that is not loaded or has expired, skipping position
     * currIndex. Returns null if every other ad is ready.
     */
    private MkFullScreenAd getNextAdToLoad(int currIndex) {
        for (int i = 0; i < mInterstitialAds.size(); i++) {
            MkFullScreenAd mkFullScreenAd = mInterstitialAds.get(i);
            if ((!mkFullScreenAd.isLoaded() || mkFullScreenAd.isAdExpired()) && i != currIndex) {    //  获得下一个没上报过\上报过但是过期的广告
                return mkFullScreenAd;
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
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkFullScreenAd mkFullScreenAd = mInterstitialAds.get(i);
                if (mkFullScreenAd.isLoaded() && !mkFullScreenAd.isAdExpired()) {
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
    public boolean showWithInfo(HashMap<String, String> extra) {

        // A second call within 2000 ms returns false without touching the counter or sending
        // events.
        if (CheckDoubleClickOrCall.isFastDoubleClickOrCall(2000L)) {
            TLog.w(TAG, "Multiple call show(), fucking skip!!!");
            return false;
        }


        // Running call count. It is attached to placement and failure events and to the ad that
        // gets shown.
        AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT++;
        TLog.w(TAG, "Multiple call show()......." + AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT);
        AdsMsg.sendAdPlacementEvent("interstitial",AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT);    //  广告位置，这个广告发生几次啦


        final String adsShowEvent = "interstitial" + "_" + "ads_show_failed";
        // Breaking out of this labeled block falls through to return false.
        could_show_this_interstitial_by_priority:
        {
            // While another full-screen ad is up, the call reports success with a "show_exist"
            // event rather than showing a second ad.
            if (BaseApplication.isFullScreenAdShowing) {
                // Each failure is sent twice: under the interstitial-prefixed name without extras,
                // and under the generic name with the caller's extras.
                AdsMsg.sendAdsShowStatusEventWithExtra(adsShowEvent, "show_exist", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", null);
                AdsMsg.sendAdsShowStatusEventWithExtra("ads_show_failed", "show_exist", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", extra);

                return true;
            }

            specialProcessForMokiVitial();

            if (!isLoad()) {
                AdsMsg.sendAdsShowStatusEventWithExtra(adsShowEvent, "loaded_failed", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", null);
                AdsMsg.sendAdsShowStatusEventWithExtra("ads_show_failed", "loaded_failed", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", extra);
                break could_show_this_interstitial_by_priority;
            }

            if (isInterstitialArrayAviable() ) {
                // Loaded but expired ads found before the chosen one get a fresh preload on the
                // way through. Because isLoad passed, the loop normally returns from inside.
                for (int i = 0; i < mInterstitialAds.size(); i++) {
                    MkFullScreenAd mkFullScreenAd = mInterstitialAds.get(i);
                    if (mkFullScreenAd != null && mkFullScreenAd.isLoaded() && !mkFullScreenAd.isAdExpired()) {
                        mkFullScreenAd.setAdsNumForEvent(AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT);
                        boolean isShowSuccess = mkFullScreenAd.show(extra);

                        // Non-promo ads drop their loaded state once shown and are requested again
                        // on close. Promo ads stay loaded and are refreshed instead.
                        if (mkFullScreenAd.getVendor() != AdVendor.DFP_CUSTOM_PROMO) {
                            mkFullScreenAd.resetLoadedStatus();
                        }
                        return isShowSuccess;
                    } else if (mkFullScreenAd.isLoaded() && mkFullScreenAd.isAdExpired()) {
                        mkFullScreenAd.preload("Expired");
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void setAutoShow(boolean autoShow) {
        // Stores the value in the inherited isAutoShow field.
        isAutoShow = autoShow;
    }

    @Override
    public boolean isAutoShow() {
        return isAutoShow;
    }

    @Override
    public void onDestroy() {
        if (mReloadHandler != null) {
            // Cancels any staged preloads not yet run, so none fire after the ads are destroyed.
            mReloadHandler.removeCallbacksAndMessages(null);
        }
        if (mInterstitialAds != null) {
            for (MkFullScreenAd mkFullScreenAd : mInterstitialAds) {
                mkFullScreenAd.destroy();
            }
            mInterstitialAds.clear();
            // With the list set to null, isInterstitialArrayAviable returns false for the guarded
            // methods.
            mInterstitialAds = null;
        }

        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        instance = null;

    }


    @Override
    public List<MkFullScreenAd> getAdItemList() {
        // Returns the live list itself, which is null after onDestroy.
        return mInterstitialAds;
    }

    @Override
    public void interruptRequests() {
        // Forwards to every ad in the pool, in list order.
        for (MkFullScreenAd mkFullScreenAd : mInterstitialAds) {
            mkFullScreenAd.interruptRequests();
        }
    }


    @Override
    public void recoveryRequests() {
        for (MkFullScreenAd mkFullScreenAd : mInterstitialAds) {
            mkFullScreenAd.recoveryRequests();
        }
    }

    @Override
    public void onInterstitialAdLoaded(MkFullScreenAd mkFullScreenAd) {
    }

    @Override
    public synchronized void onInterstitialAdFailedToLoad(MkFullScreenAd mkFullScreenAd, String errorMsg) {
    }

    @Override
    public void onInterstitialAdOpened(MkFullScreenAd mkFullScreenAd) {
        // Sets the global flag that showWithInfo checks to refuse overlapping shows.
        BaseApplication.isFullScreenAdShowing = true;
    }

    @Override
    public void onInterstitialAdOpenedFailed(MkFullScreenAd mkFullScreenAd) {
        // Clears the flag first so a later show is not rejected, then hands the request on to
        // another ad.
        BaseApplication.isFullScreenAdShowing = false;
        adFailedEventTriggerNextPriorityLogic(mkFullScreenAd);
    }

    @Override
    public void onInterstitialAdClosed(MkFullScreenAd mkFullScreenAd) {
        // Clears the global flag before the closed ad is requested again.
        BaseApplication.isFullScreenAdShowing = false;

        adCloseEventTriggerNextPriorityLogic(mkFullScreenAd);
    }

    @Override
    public void onInterstitialAdLeftApplication(MkFullScreenAd mkFullScreenAd) {

    }

    private MkFullScreenAd getNextSingleInterstitialByVendor(MkFullScreenAd mkFullScreenAd, int currIndex) {
        return null;
    }

    /**
     * A closed promo ad is told to refresh, since show left it loaded. Any other ad preloads
     * itself again right away.
     */
    private void adCloseEventTriggerNextPriorityLogic(MkFullScreenAd mkFullScreenAd) {
        if (!isInterstitialArrayAviable() || mkFullScreenAd == null) {
            return;
        }
        TLog.i(TAG, "Ad_" + (mkFullScreenAd.getIndex() + 1) + " *Closed*,trigger to request itself one more time right now!");
        if (mkFullScreenAd.getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
            //  notify update
            mkFullScreenAd.notifyUpdatePromoAd();
        } else {
            mkFullScreenAd.preload("ads_closed");
        }
    }

    /**
     * Example: with three ads, if ad 0 fails to open and ad 1 is not loaded, ad 1 is preloaded. If
     * ads 1 and 2 are both ready, nothing is requested. Logs use index + 1 as the ad number.
     */
    private void adFailedEventTriggerNextPriorityLogic(MkFullScreenAd mkFullScreenAd) {
        if (!isInterstitialArrayAviable() || mkFullScreenAd == null) {
            return;
        }
        MkFullScreenAd nextRequestAd = getNextAdToLoad(mkFullScreenAd.getIndex());
        if (nextRequestAd != null && (!nextRequestAd.isLoaded() || nextRequestAd.isAdExpired())) {
            TLog.d(TAG, "Ad_" + (mkFullScreenAd.getIndex() + 1) + " *Failed*,trigger to request Ad_" + (nextRequestAd.getIndex() + 1));
            nextRequestAd.preload("show time out, request next ad_" + (nextRequestAd.getIndex() + 1));
        }
    }

    private boolean isInterstitialArrayAviable() {
        return mInterstitialAds != null && !mInterstitialAds.isEmpty();
    }

    private void specialProcessForMokiVitial() {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Acts only when CustomActivityManager does not report the resume as coming from an in-app
        // activity. Ads currently showing are left alone.
        if (!CustomActivityManager.getInstance().resumeFromInAppActivity(activity)) {
            if (!bAdsIdInited) {
                return;
            }
            TLog.d(TAG, "Native App Resumed,resume all interstitial ads");
            for (MkFullScreenAd mkFullScreenAd : mInterstitialAds) {
                if (mkFullScreenAd != null && !mkFullScreenAd.isShowing()) {
                    mkFullScreenAd.resume();
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pauses every ad only once CustomActivityManager reports the whole app in the background,
        // not on each activity stop.
        if (CustomActivityManager.getInstance().isAppBackground()) {
            TLog.d(TAG, "App Paused,pause all interstitial ads");
            for (MkFullScreenAd mkFullScreenAd : mInterstitialAds) {
                if (mkFullScreenAd != null) {
                    mkFullScreenAd.pause();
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
}
