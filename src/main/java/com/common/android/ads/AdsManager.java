/*
 * Coordinates every ad type of the app from one lazily created singleton. setup enables the chosen
 * banner, rect, interstitial, house interstitial and rewarded managers through a bit mask, and
 * later preload, show and remove calls reach them through an integer type code. Ad objects passed
 * to cacheToQueue go into a first or second request queue for their type, and periodic tasks on a
 * shared scheduled pool take the head of each queue and ask it to request. Ad unit and app ids
 * come from the remote config when one is set, otherwise from manifest metadata. It also prepares
 * Google Mobile Ads settings, the advertising id, mediation monitoring and an Amazon helper, and
 * forwards ad events to Unity as JSON strings; setup must run first, because most public calls
 * return early until it sets bInited.
 */
package com.common.android.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.common.android.ads.jni.BannerAdsJni;
import com.common.android.ads.jni.HouseInterstitialAdsJni;
import com.common.android.ads.jni.InterstitialAdsJni;
import com.common.android.ads.jni.RewardedAdsJni;
import com.common.android.ads.listener.ExtendedAdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.multiple.AdUnitEntry;
import com.common.android.ads.platform.multiple.AdVendor;
import com.common.android.ads.platform.multiple.MkBannerAd;
import com.common.android.ads.platform.multiple.MkFullScreenAd;
import com.common.android.ads.platform.multiple.MkRectAd;
import com.common.android.ads.platform.multiple.MkReward;
import com.common.android.ads.platform.multiple.admobnative.AdmobNativeBridge;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.base.AdDFF;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.monitor.MkBaseMediationSDKInitUtil;
import com.common.android.base.monitor.MkMediationSDKsMonitor;
import com.common.android.beans.AdmobCLDResponse;
import com.common.android.beans.AdmobInitializationSettings;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.common.android.utils.amz.AmzApsUtil;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for every manager enabled by setup. When built through the no-argument
 * constructor it is also an activity lifecycle callback, and it uses that role only to check for a
 * return from an ad click when the main activity resumes.
 */
public class AdsManager implements ExtendedAdsListener,
        Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AdsManager";
    /**
     * Each AD_ constant is a single bit, so the constants can be OR-ed into the typeFlags mask of
     * setup; for example AD_BANNER | AD_REWARDED is 0x01 | 0x10 = 0x11 and enables only those two
     * types. They are also the what codes read by startQueueTimer and the queue handlers. These
     * codes are separate from the AdType values that showAd and preloadAd take.
     */
    public final static int AD_BANNER = 0x00000001;
    public final static int AD_RECT = 0x00000002;
    public final static int AD_INTERSTITIAL = 0x00000004;
    public final static int AD_HOUSE_INTERSITIAL = 0x00000008;
    public final static int AD_REWARDED = 0x00000010;
    public final static int AD_NATIVEBANNER = 0x00000020;

    /**
     * Set only by the deprecated constructor; the methods here get the application context from
     * CustomActivityManager instead.
     */
    private Context context;
    /**
     * Main-looper handler created by initHandler, from setup and recoveryAds, and set back to null
     * by releaseTimerAndHandler.
     */
    private Handler mHandler;
    private boolean bInited = false;
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly constructed
     * object.
     */
    private static volatile AdsManager instance = null;
    private String gameObjName;
    private UnityMessageListener unityMessageListener;

    /**
     * First request queue per ad type. CopyOnWriteArrayList lets the scheduled pool threads read
     * the head while other threads add or remove entries. cacheToQueue adds an ad to one list of
     * its pair and skips it if it is already there, and removeFromQueue clears it from both lists.
     */
    private List<MkBannerAd> cacheBannersQueue = new CopyOnWriteArrayList<>();
    private List<MkFullScreenAd> cacheInterstitialsQueue = new CopyOnWriteArrayList<>();
    private List<MkFullScreenAd> cacheHouseInterstitialsQueue = new CopyOnWriteArrayList<>();
    private List<MkFullScreenAd> cacheRewardsQueue = new CopyOnWriteArrayList<>();
    private List<MkRectAd> cacheRectsQueue = new CopyOnWriteArrayList<>();

    /**
     * Second request queue per type, drained by its own periodic task with its own period, so two
     * ads of one type can be asked to request on separate schedules.
     */
    private List<MkBannerAd> cacheBannersQueue2 = new CopyOnWriteArrayList<>();
    private List<MkFullScreenAd> cacheInterstitialsQueue2 = new CopyOnWriteArrayList<>();
    private List<MkFullScreenAd> cacheHouseInterstitialsQueue2 = new CopyOnWriteArrayList<>();
    private List<MkFullScreenAd> cacheRewardsQueue2 = new CopyOnWriteArrayList<>();
    private List<MkRectAd> cacheRectsQueue2 = new CopyOnWriteArrayList<>();

    /**
     * Set by interruptAds and cleared by recoveryAds; while true, showAd and showAdWithInfo return
     * false.
     */
    private boolean mAdsInterrupted = false;
    private AdsRemoteConfig mAdsRemoteConfig = null;

    /**
     * Queue periods are in seconds and are multiplied by 1000 when scheduled. The defaults of 10
     * apply until initAllIntervalValues copies values from a remote config. mQ1Q2Interval is the
     * minimum gap in seconds that canDoAdsReq requires, 3 by default.
     */
    private int mBannerQ1Interval = 10;
    private int mBannerQ2Interval = 10;
    private int mInterstitialQ1Interval = 10;
    private int mInterstitialQ2Interval = 10;
    private int mQ1Q2Interval = 3;

    private Timer mBannerQueue1Timer;
    private Timer mBannerQueue2Timer;
    private Timer mInterstitialQueue1Timer;
    private Timer mInterstitialQueue2Timer;
    private Timer mTimer;

    /**
     * Handles of the periodic queue tasks. Each init*QueueTimer call stores new ones, and
     * releaseTimerAndHandler cancels them.
     */
    private ScheduledFuture<?> mBannerQueue1Future, mBannerQueue2Future,
            mInterstitialQueue1Future, mInterstitialQueue2Future,mHouseInterstitialQueue1Future,mHouseInterstitialQueue2Future,mRewardedQueue1Future,mRewardedQueue2Future;

    /**
     * -1 is the value canDoAdsReq treats as "no earlier request".
     */
    private long mBannerLastReqTime = -1l, mInterstitialLastReqTime = -1l, mRectLastReqTime = -1l, mRewardLastReqTime = -1l;

    /**
     * Guards notifyToPreloadAds so that its preloads run at most once per instance.
     */
    private boolean mGameNotifiedPreloadAd = false;

    //true表示初始化过了，false表示未初始化
    private boolean bInitedMediationAdsSDK = false;

    public boolean isGameNotifiedPreloadAd() {
        return mGameNotifiedPreloadAd;
    }

    /**
     * Only the first call sets the flag and preloads banner, interstitial and rewarded ads through
     * preloadAd, which skips any type that setup did not enable. House interstitials are not
     * preloaded here, and later calls do nothing.
     */
    public void notifyToPreloadAds() {
        if (!mGameNotifiedPreloadAd) {
            mGameNotifiedPreloadAd = true;
            preloadAd(AdType.AdTypeBannerAds.getValue());
            preloadAd(AdType.AdTypeInterstitialAds.getValue());
            preloadAd(AdType.AdTypeRewardedAds.getValue());
        }
    }

    /**
     * Returns false instead of throwing when no banner manager instance is available.
     */
    public boolean isBannerShowing() {
        if (null != BannerAds.getInstance()) {
            return BannerAds.getInstance().isShowing();
        }
        return false;
    }

    /**
     * When given an Activity, stores its application context so the singleton does not keep the
     * activity alive. Unlike the no-argument constructor, it does not register lifecycle
     * callbacks.
     */
    @Deprecated
    private AdsManager(Context context) {
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
    }

    /**
     * Registers for activity lifecycle events only if CustomActivityManager already holds the
     * Application; otherwise onActivityResumed is never called on this instance.
     */
    private AdsManager() {
        if (CustomActivityManager.getInstance().getApplication() != null) {
            CustomActivityManager.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Filled by setup from cacheAdsIDtoTmpList. It is null before setup or when no ids are
     * configured. Each entry is one untrimmed comma-separated piece.
     */
    public List<String> adsIdTmpList;

    /**
     * Static so the static getAdvertisingId can read it; it stays null until the background lookup
     * in fetchAdvertisingIdInfo succeeds.
     */
    private  static AdvertisingIdClient.Info adIdInfo;
    /**
     * Counts the entries of adsIdTmpList that contain adId as a substring, and reports a repeat
     * only when two or more entries match. For example, the list ["a1", "b2", "a1"] with adId "a1"
     * counts 2 and returns true. Returns false when setup has not cached a list.
     */
    public boolean isAdIdRepeat(String adId){
        if (adsIdTmpList != null) {
            int num = 0;
            for (int i = 0; i < adsIdTmpList.size(); i++) {
                if (adsIdTmpList.get(i).contains(adId)) {
                    num = num + 1;
                }
            }
            if (num > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null while the info has not been fetched yet or when the user has limited ad
     * tracking, so callers must handle null.
     */
    public static String getAdvertisingId() {
        String advertisingID = null;
        if (adIdInfo != null) {
            if (!adIdInfo.isLimitAdTrackingEnabled()) {
                advertisingID = adIdInfo.getId();
            }
        }
        return advertisingID;
    }

    /**
     * Runs the lookup on a new thread because AdvertisingIdClient.getAdvertisingIdInfo blocks and
     * must not run on the main thread. Any exception is swallowed, leaving the previous value in
     * place.
     */
    public void fetchAdvertisingIdInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(CustomActivityManager.getInstance().getApplicationContext());
                } catch (Exception exception) {
                }
            }
        }).start();
    }

    /**
     * Creates the instance through the deprecated constructor only when none exists yet; the
     * context of any later call is ignored.
     */
    @Deprecated
    public static AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager(context);
        }
        return instance;
    }

    /**
     * The unlocked first check avoids taking the lock once the instance exists. The second check
     * inside the lock stops two racing threads from each building one.
     */
    public static AdsManager getInstance() {
        if (instance == null) {
            synchronized (AdsManager.class) {
                if (instance == null) {
                    instance = new AdsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the manifest metadata named by item through the application context. Returns null for
     * an empty name or a missing context.
     */
    public String getAdPluginName(String item) {
        if (!TextUtils.isEmpty(item)) {
            Context contxt = CustomActivityManager.getInstance().getApplicationContext();
            if (contxt != null) {
                return AppUtils.getStringMetaData(contxt, item);
            }
        }
        return null;
    }

    /**
     * Splits the comma-separated list and returns the rest of the first entry that starts with
     * key; for key "K" and the list "Xabc,K123" it returns "123". Entries are not trimmed, so a
     * space after a comma prevents a match. Returns null when nothing matches or either argument
     * is empty.
     */
    private String getAppIDByKey(String key, String appIds) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(appIds)) {
            String[] values = appIds.split(",");
            if (values.length > 0) {
                for (String temp : values) {
                    if (temp.startsWith(key)) {
                        return temp.substring(key.length());
                    }
                }
            }
        }

        return null;
    }

    /**
     * Lazily tries to prepare the Amazon helper. If preparation fails, the field stays null and
     * the next call tries again.
     */
    public MkBaseMediationSDKInitUtil getAmzApsSDKUtil() {
        if (mAmzApsSDKUtil == null) {
            prepareAmzApsSDK();
        }
        return mAmzApsSDKUtil;
    }


    /**
     * Builds one comma-separated string of all banner, interstitial, house interstitial and
     * rewarded ad ids. With a remote config, its four getAdsIds results are joined in that order.
     * Without one, four phone or tablet metadata keys are read and only their non-empty values are
     * appended. Returns null only when there is no application context.
     */
    private String getAllRegiterdAdsID() {
        Context ctx = CustomActivityManager.getInstance().getApplicationContext();
        if (ctx == null) {
            return null;
        }
        StringBuilder finalStr = new StringBuilder();
        AdsRemoteConfig adsRemoteConfig = getRemoteConfig();
        if (adsRemoteConfig != null) {
            String bannerStr = adsRemoteConfig.getAdsIds(ctx, AdType.AdTypeBannerAds);
            String interstitialStr = adsRemoteConfig.getAdsIds(ctx, AdType.AdTypeInterstitialAds);
            String houseInterstitialStr = adsRemoteConfig.getAdsIds(ctx, AdType.AdTypeHouseInterstitialAds);
            String rewardedStr = adsRemoteConfig.getAdsIds(ctx, AdType.AdTypeRewardedAds);
            finalStr.append(bannerStr).append(",").append(interstitialStr).append(",").append(houseInterstitialStr).append(",").append(rewardedStr);
        } else {
            // Tablets switch to the Pad keys; the order banner, interstitial, house, rewarded
            // matches the remote branch.
            String[] keys = new String[]{"Phone Banner", "Phone Interstitial", "Phone House Interstitial", "Phone Rewarded"};
            if (AppUtils.isTablet(ctx)) {
                keys = new String[]{"Pad Banner", "Pad Interstitial", "Pad House Interstitial", "Pad Rewarded"};
            }
            for (int i = 0; i < keys.length; i++) {
                String adIdsStr = AppUtils.getStringMetaData(ctx, keys[i]);
                if (!TextUtils.isEmpty(adIdsStr)) {
                    TLog.w("getAdsIds(local)", "type:" + keys[i] + ",ids = " + adIdsStr);
                    finalStr.append(adIdsStr);
                    if (i < keys.length - 1) {
                        finalStr.append(",");
                    }
                }
            }
        }
        return finalStr.toString();
    }

    /**
     * Returns the split pieces as a fixed-size list backed by the array from Arrays.asList, or
     * null when no id string exists.
     */
    private List<String> cacheAdsIDtoTmpList() {
        String adIdsStr = getAllRegiterdAdsID();
        if (!TextUtils.isEmpty(adIdsStr)) {
            return Arrays.asList(adIdsStr.split(","));
        }
        return null;
    }

    /**
     * Groups every registered id by vendor name. Each trimmed id is parsed by
     * AdUnitEntry.createAdUnitEntry, and ids whose vendor cannot be found are logged and skipped.
     * Each vendor's list keeps first-seen order without duplicates, and an empty id string yields
     * an empty map.
     */
    private ConcurrentHashMap<String, ArrayList<String>> groupAdUnitIDbyVendor() {
        String allAdsID = getAllRegiterdAdsID();
        ConcurrentHashMap<String, ArrayList<String>> groupsMap = new ConcurrentHashMap<>();
        if (!TextUtils.isEmpty(allAdsID)) {
            for (String id : allAdsID.split(",")) {
                id = id.trim();
                if (!TextUtils.isEmpty(id)) {
                    AdUnitEntry unitEntry = AdUnitEntry.createAdUnitEntry(id);
                    if (unitEntry.getVendor() == null) {
                        TLog.e(TAG, "Group the id occurs error, id = " + id);
                    } else {
                        String vendorName = unitEntry.getVendor().getVendorName();
                        if (!groupsMap.containsKey(vendorName)) {
                            ArrayList<String> adIdList = new ArrayList<>();
                            adIdList.add(unitEntry.getAdUnitId());
                            groupsMap.put(vendorName, adIdList);
                        } else {
                            ArrayList<String> adIdList = groupsMap.get(vendorName);
                            if (adIdList != null) {
                                if (!adIdList.contains(unitEntry.getAdUnitId())) {
                                    adIdList.add(unitEntry.getAdUnitId());
                                    groupsMap.put(vendorName, adIdList);
                                }
                            }
                        }
                    }
                }
            }
        }
        return groupsMap;
    }

    /**
     * A non-empty match in the remote config's app id list wins. Otherwise it falls back to the
     * APP_IDS manifest metadata, and returns null when neither source has the key or no context
     * exists.
     */
    public String parseAppIDFromConfig(String key) {
        AdsRemoteConfig adsRemoteConfig = getRemoteConfig();
        if (adsRemoteConfig != null) {
            String appids = adsRemoteConfig.getAppIDs();
            TLog.d(TAG, "RemoteConfig APP IDs:" + appids);
            String result = getAppIDByKey(key, appids);
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        }
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            String appids = AppUtils.getStringMetaData(context, "APP_IDS");
            TLog.d(TAG, "LocalConfig APP IDs:" + appids);
            return getAppIDByKey(key, appids);
        }
        return null;
    }

    public AdsRemoteConfig getRemoteConfig() {
        return mAdsRemoteConfig;
    }

    public void setRemoteConfig(AdsRemoteConfig mAdsRemoteConfig) {
        this.mAdsRemoteConfig = mAdsRemoteConfig;
    }

    /**
     * Treats a value as usable when it is non-empty and does not begin with "Replace to".
     */
    private boolean checkValueAvliable(String input) {
        if (!TextUtils.isEmpty(input)) {
            if (!input.startsWith("Replace to"))
                return true;
        }
        return false;
    }

    /**
     * Parses the response text into AdmobCLDResponse through AppUtils.fromJson and returns its
     * initializer settings, or null when parsing yields nothing.
     */
    private static AdmobInitializationSettings getInitializerSettingsFromCLDJson(final JSONObject response) {
        AdmobCLDResponse admobCLDResponse = AppUtils.fromJson(response.toString(), AdmobCLDResponse.class);
        if (admobCLDResponse != null) {
            return admobCLDResponse.getInitializerSettings();
        }
        return null;
    }

    /**
     * Maps a known Google mediation adapter class name to the matching AdVendor name. Any other
     * class name gives null, and the caller then leaves it out.
     */
    private String getAdSdkAliasByMediationAdapterClassName(final String className) {
        if ("com.google.ads.mediation.applovin.AppLovinMediationAdapter".equals(className)) {
            return AdVendor.APPLOVIN.getVendorName();
        }
        if ("com.google.ads.mediation.facebook.FacebookMediationAdapter".equals(className)) {
            return AdVendor.FAN.getVendorName();
        }
        if ("com.google.ads.mediation.ironsource.IronSourceMediationAdapter".equals(className)) {
            return AdVendor.IRON_SOURCE.getVendorName();
        }
        if ("com.google.ads.mediation.unity.UnityMediationAdapter".equals(className)) {
            return AdVendor.UNITY.getVendorName();
        }
        if ("com.google.ads.mediation.mopub.MoPubMediationAdapter".equals(className)) {
            return AdVendor.MOPUB.getVendorName();
        }
        if ("com.google.ads.mediation.adcolony.AdColonyMediationAdapter".equals(className)) {
            return AdVendor.ADCOLONY.getVendorName();
        }
        return null;
    }

    /**
     * Asks the Google ads config endpoint which mediation adapters are enabled for this AdMob app,
     * and passes their upper-cased vendor aliases to MkMediationSDKsMonitor.setup. Does nothing
     * without a context, without ADMOB_APP_ID metadata, or when the id does not match the expected
     * pattern. The request runs asynchronously, and a failed request only stops the queue.
     */
    public void init3rdPartyAdsSDKsForGMA() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        String admobAppID = AppUtils.getStringMetaData(context, "ADMOB_APP_ID");
        if (TextUtils.isEmpty(admobAppID)) {
            return;
        }
        // The pattern requires "ca-app-pub-", 16 digits, "~" and 10 digits, which fixes the
        // offsets below. The prefix plus 16 digits is 11 + 16 = 27 characters, so substring(0, 27)
        // is the client part, and substring(28) skips the "~" to take the 10-digit app code.
        String pattern = "^ca-app-pub-[0-9]{16}~[0-9]{10}$";
        if (admobAppID.matches(pattern)) {
            String CLD_CONFIG_URL = "https://googleads.g.doubleclick.net/getconfig/pubsetting?client=%1$s&admob_appcc=%2$s&cld_mode=%3$d";
            String client = admobAppID.substring(0,27);
            String admob_appcc = admobAppID.substring(28);
            // Locale.US keeps the %d formatting of cld_mode independent of the device locale.
            String configURL = String.format(Locale.US, CLD_CONFIG_URL, client, admob_appcc, 1);
            // The rdid parameter is added only after fetchAdvertisingIdInfo has finished and
            // tracking is not limited; otherwise the query is sent without it.
            String advertisingId = getAdvertisingId();
            if (advertisingId != null) {
                String RDID_STRING = "&rdid=%1$s&idtype=adid";
                final String devIdForQueryCLDConfig = String.format(RDID_STRING,advertisingId);
                configURL = configURL.concat(devIdForQueryCLDConfig);
            } else {
                TLog.w(TAG, "Advertising id is null ");
            }
            // A dedicated queue is created on each call and stopped in both the success and the
            // error listener, so its worker threads do not linger.
            RequestQueue loadCLDQueue = Volley.newRequestQueue(context);
            JsonObjectRequest cldRequest = new JsonObjectRequest(Request.Method.GET, configURL, (JSONObject) null, response -> {
                AdmobInitializationSettings settings = getInitializerSettingsFromCLDJson(response);
                if (settings != null) {
                    List<String> enabledMediationSdkAliases = new ArrayList<>();
                    String adapterClassName;
                    // Every config key is treated as an adapter class name; keys that map to no
                    // known vendor are dropped.
                    for (String key : settings.getConfig().keySet()) {
                        adapterClassName = key;
                        TLog.d(TAG, "initializationSettings: adapter class name = " + adapterClassName);
                        String adSdkAlias = getAdSdkAliasByMediationAdapterClassName(adapterClassName);
                        if (!TextUtils.isEmpty(adSdkAlias)) {
                            enabledMediationSdkAliases.add(adSdkAlias.toUpperCase());
                        }
                    }
                    // The monitor receives the whole list at once, which is empty when no known
                    // adapter is enabled.
                    MkMediationSDKsMonitor.getInstance().setup(enabledMediationSdkAliases);
                }
                loadCLDQueue.stop();
            }, error -> loadCLDQueue.stop());
            loadCLDQueue.add(cldRequest);
        }
    }

    /**
     * Skips the remote lookup and asks the monitor to initialize only the AppLovin vendor by name.
     */
    public void init3dPartAdsSDKDirectly() {
        MkMediationSDKsMonitor.getInstance().initSpecifiedAdsSDK(AdVendor.APPLOVIN.getVendorName());

    }

    /**
     * Runs at most once and only after setup. The request configuration is applied first, on the
     * calling thread, so it is in place before MobileAds.initialize starts on the shared thread
     * pool. The flag is set right after scheduling rather than on completion, so a second call
     * returns at once even while initialization is still running. Without a context, it returns
     * without setting the flag, which allows a later retry.
     */
    public void initGoogleAdsSDKs() {
        if(!bInitedMediationAdsSDK) {
            if (bInited) {
                final Context appContext = CustomActivityManager.getInstance().getApplicationContext();
                if (appContext == null) {
                    return;
                }
                initGMAConfiguration();
                BaseInternalManager.getInstance().getThreadPool().execute(() -> {
                    // Captured before initialize so the completion listener can log the elapsed
                    // milliseconds.
                    final long time = System.currentTimeMillis();
                    //初始化GMA SDK
                    MobileAds.initialize(appContext, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                            TLog.e("AdsManager", "onInitializationComplete:" + (System.currentTimeMillis() - time)+" ms");
                            BaseApplication.logTimelineWithInfo("GMA SDK was inited successfully");
                        }
                    });
                });

                bInitedMediationAdsSDK = true;
            }
        }

    }

    /**
     * Enables each type whose bit is in typeFlags, passing debugMode; for example 0x05 selects
     * banner and interstitial. On Android or Unity builds this object becomes the listener of each
     * enabled manager, except that RectAds gets it only under Unity. On other builds the Jni
     * counterparts are used, the rect bit is not read, and the house interstitial only receives
     * debugMode. Finally it caches the ad ids, sets bInited and creates the handler.
     */
    public void setup(int typeFlags, boolean debugMode) {
        if (AppPlateform.isAndroid() || AppPlateform.isUnity3D()) {
            if ((typeFlags & AD_BANNER) == AD_BANNER) {
                BannerAds.getInstance().setDebugMode(debugMode);
                BannerAds.getInstance().setInited(true);
                BannerAds.getInstance().setAdsListener(this);
            }

            if ((typeFlags & AD_RECT) == AD_RECT) {
                RectAds.getInstance().setDebugMode(debugMode);
                RectAds.getInstance().setInited(true);
                if (AppPlateform.isUnity3D()) {
                    RectAds.getInstance().setAdsListener(this);
                }
            }

            if ((typeFlags & AD_INTERSTITIAL) == AD_INTERSTITIAL) {
                InterstitialAds.getInstance().setDebugMode(debugMode);
                InterstitialAds.getInstance().setInited(true);
                InterstitialAds.getInstance().setAdsListener(this);
            }

            if ((typeFlags & AD_HOUSE_INTERSITIAL) == AD_HOUSE_INTERSITIAL) {
                HouseInterstitialAds.getInstance().setDebugMode(debugMode);
                HouseInterstitialAds.getInstance().setInited(true);
                HouseInterstitialAds.getInstance().setAdsListener(this);
            }

            if ((typeFlags & AD_REWARDED) == AD_REWARDED) {
                RewardedAds.getInstance().setDebugMode(debugMode);
                RewardedAds.getInstance().setInited(true);
                RewardedAds.getInstance().setAdsListener(this);
            }
        } else {
            if ((typeFlags & AD_BANNER) == AD_BANNER) {
                BannerAdsJni.getInstance().setDebugMode(debugMode);
                BannerAdsJni.getInstance().setInited(true);
            }

            if ((typeFlags & AD_INTERSTITIAL) == AD_INTERSTITIAL) {
                InterstitialAdsJni.getInstance().setDebugMode(debugMode);
                InterstitialAdsJni.getInstance().setInited(true);
            }

            if ((typeFlags & AD_HOUSE_INTERSITIAL) == AD_HOUSE_INTERSITIAL) {
                HouseInterstitialAdsJni.getInstance().setDebugMode(debugMode);
            }

            if ((typeFlags & AD_REWARDED) == AD_REWARDED) {
                RewardedAdsJni.getInstance().setDebugMode(debugMode);
                RewardedAdsJni.getInstance().setInited(true);
            }
        }

        // Taken after the managers are enabled, so isAdIdRepeat works on the ids configured at
        // this call.
        adsIdTmpList = cacheAdsIDtoTmpList();

        // Until this flag is set, preloadAll, showAd, showAdWithInfo, removeAd, initGoogleAdsSDKs,
        // recoveryAds and interruptAds return early.
        bInited = true;
        initHandler();
    }

    public UnityMessageListener getUnityMsgLister() {
        return unityMessageListener;
    }

    public void setUnityMsgLister(UnityMessageListener uml) {
        unityMessageListener = uml;
    }

    /**
     * Preloads each of the four non-rect managers that setup enabled; rect ads are not preloaded.
     */
    public void preloadAll() {
        if (!bInited) return;

        if (BannerAds.getInstance().isInited()) {
            BannerAds.getInstance().preload();
        }

        if (InterstitialAds.getInstance().isInited()) {
            InterstitialAds.getInstance().preload();
        }

        if (HouseInterstitialAds.getInstance().isInited()) {
            HouseInterstitialAds.getInstance().preload();
        }

        if (RewardedAds.getInstance().isInited()) {
            RewardedAds.getInstance().preload();
        }
    }

    /**
     * Converts the code with getAdType and preloads only a type that setup enabled. Unknown codes
     * map to AdTypeNone and match no case. Unlike preloadAll, it does not check bInited.
     */
    public void preloadAd(int adType) {
        AdType type = getAdType(adType);
        switch (type) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance().isInited()) {
                    BannerAds.getInstance().preload();
                }
                break;
            case AdTypeInterstitialAds:
                if (InterstitialAds.getInstance().isInited()) {
                    InterstitialAds.getInstance().preload();
                }
                break;
            case AdTypeHouseInterstitialAds:
                if (HouseInterstitialAds.getInstance().isInited()) {
                    HouseInterstitialAds.getInstance().preload();
                }
                break;
            case AdTypeRewardedAds:
                if (RewardedAds.getInstance().isInited()) {
                    RewardedAds.getInstance().preload();
                }
                break;
        }
    }

    /**
     * Returns false before setup or while ads are interrupted. A banner counts as shown as soon as
     * show() is called, while interstitial, house and rewarded return the result of their own
     * show(). Any other type code returns false.
     */
    public boolean showAd(int adType) {
        if (!bInited)
            return false;

        if (mAdsInterrupted) {
            TLog.w(TAG, "ads is interrupted, show failed");
            return false;
        }
        boolean adShowed = false;
        AdType type = getAdType(adType);
        switch (type) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().show();
                    adShowed = true;
                }
                break;
            case AdTypeInterstitialAds:
                if (InterstitialAds.getInstance() != null) {
                    adShowed = InterstitialAds.getInstance().show();
                }
                break;
            case AdTypeHouseInterstitialAds:
                if (HouseInterstitialAds.getInstance() != null) {
                    adShowed = HouseInterstitialAds.getInstance().show();
                }
                break;
            case AdTypeRewardedAds:
                if (RewardedAds.getInstance() != null) {
                    adShowed = RewardedAds.getInstance().show();
                }
                break;
        }

        return adShowed;
    }

    /**
     * Has the same gates as showAd and passes viewAdData to the full-screen managers. Banners and
     * other codes are not handled and return false.
     */
    public boolean showAdWithInfo(int adType, HashMap<String,String> viewAdData) {
        if (!bInited)
            return false;

        if (mAdsInterrupted) {
            TLog.w(TAG, "ads is interrupted, show failed");
            return false;
        }
        boolean adShowed = false;
        AdType type = getAdType(adType);
        switch (type) {
            case AdTypeInterstitialAds:
                if (InterstitialAds.getInstance() != null) {
                    adShowed = InterstitialAds.getInstance().showWithInfo(viewAdData);
                }
                break;
            case AdTypeHouseInterstitialAds:
                if (HouseInterstitialAds.getInstance() != null) {
                    adShowed = HouseInterstitialAds.getInstance().showWithInfo(viewAdData);
                }
                break;
            case AdTypeRewardedAds:
                if (RewardedAds.getInstance() != null) {
                    adShowed = RewardedAds.getInstance().showWithInfo(viewAdData);
                }
                break;
        }

        return adShowed;
    }

    /**
     * 停止广告显示 但是不移除缓存的广告
     */
    @Deprecated
    protected void setHidden(int adType, boolean hide) {
        // Only the banner type is handled. The flag is inverted because setVisible takes the
        // visible state, so hide = true calls setVisible(false).
        AdType type = getAdType(adType);
        switch (type) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().setVisible(!hide);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Also destroys AdmobNativeBridge, which the static destroy does not. It leaves the instance
     * field set, so getInstance keeps returning this object.
     */
    @Deprecated
    public void destory() {
        BannerAds.onDestroy();
        RectAds.onDestroy();
        InterstitialAds.onDestroy();
        HouseInterstitialAds.onDestroy();
        RewardedAds.onDestroy();
        AdmobNativeBridge.destroy();
        releaseTimerAndHandler();
        if (CustomActivityManager.getInstance().getApplication() != null) {
            CustomActivityManager.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Only the banner type is removed, and only after setup.
     */
    public void removeAd(int adType) {
        if (!bInited) return;

        AdType type = getAdType(adType);
        switch (type) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().remove();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the banner type code changes the layout; other codes are ignored.
     */
    public void setBannerPosition(int adType, int layout) {
        AdType type = getAdType(adType);
        switch (type) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().setLayout(layout);
                }
                break;
            default:
                break;
        }
    }

    public void setBannerPositionXY(int x, int y) {
        if (BannerAds.getInstance() != null) {
            BannerAds.getInstance().setPosition(x, y);
        }
    }

    public void setBannerPositionY(int y) {
        if (BannerAds.getInstance() != null) {
            BannerAds.getInstance().setPositionVertical(y);
        }
    }

    /**
     * The adType argument is not read. Returns the banner manager's width, or 0 when there is no
     * instance; the height getter below works the same way.
     */
    public int getAdBannerWidth(int adType) {
        if (BannerAds.getInstance() != null) {
            return BannerAds.getInstance().getAdViewWidth();
        }
        return 0;
    }

    public int getAdBannerHeight(int adType) {
        if (BannerAds.getInstance() != null) {
            return BannerAds.getInstance().getAdViewHeight();
        }
        return 0;
    }

    /**
     * Reads the id from the manager's current ad object for banner, interstitial and house
     * interstitial; rewarded always yields an empty string. A null id becomes "", so callers never
     * get null.
     */
    public String getAdid(int type) {
        String adid = "";
        AdType adType = getAdType(type);
        switch (adType) {
            case AdTypeBannerAds:
                adid = BannerAds.getInstance() != null ? BannerAds.getInstance().mBanner.getAdId() : "";
                break;
            case AdTypeInterstitialAds:
                adid = InterstitialAds.getInstance() != null ? InterstitialAds.getInstance().mInterstitial.getAdId() : "";
                break;
            case AdTypeHouseInterstitialAds:
                adid = HouseInterstitialAds.getInstance() != null ? HouseInterstitialAds.getInstance().mInterstitial.getAdId() : "";
                break;
            case AdTypeRewardedAds:
                adid = RewardedAds.getInstance() != null ? "" : "";
                break;
        }
        return adid != null ? adid : "";
    }

    /**
     * Returns the AdType whose getValue() equals the code, and AdTypeNone for any unmatched code,
     * so the switches in callers never receive null.
     */
    private AdType getAdType(int oriType) {
        AdType type = AdType.AdTypeNone;
        if (oriType == AdType.AdTypeBannerAds.getValue()) {
            type = AdType.AdTypeBannerAds;
        } else if (oriType == AdType.AdTypeInterstitialAds.getValue()) {
            type = AdType.AdTypeInterstitialAds;
        } else if (oriType == AdType.AdTypeHouseInterstitialAds.getValue()) {
            type = AdType.AdTypeHouseInterstitialAds;
        } else if (oriType == AdType.AdTypeRewardedAds.getValue()) {
            type = AdType.AdTypeRewardedAds;
        } else if (oriType == AdType.AdTypeNativeAds.getValue()) {
            type = AdType.AdTypeNativeAds;
        } else if (oriType == AdType.AdTypeNone.getValue()) {
            type = AdType.AdTypeNone;
        } else if (oriType == AdType.AdTypeRectAds.getValue()) {
            type = AdType.AdTypeRectAds;
        }
        return type;
    }

    /**
     * Only the banner type has a refresh interval; other codes are ignored.
     */
    public void setRefreshInterval(int adType, int time) {
        AdType type = getAdType(adType);
        switch (type) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().setRefreshInterval(time);
                }
                break;
            default:
                break;
        }
    }

    public String getGameObjName() {
        return gameObjName;
    }

    /**
     * Used as the target object name of every Unity message sent by the callbacks below.
     */
    public void setGameObjName(String gameObjName) {
        this.gameObjName = gameObjName;
    }

    public static void registerContextForBanner(Context context) {
        AppUtils.registerContextForBanner(context);
    }

    public static void unRegisterContextForBanner(Context context) {
        AppUtils.unRegisterContextForBanner(context);
    }

    /**
     * Loaded and failed events are only logged; Unity is not told about them.
     */
    @Override
    public void onAdsLoaded(AdType adType) {
        TLog.d(TAG, "call back onAdsLoaded----" + adType);
    }

    @Override
    public void onAdsFailed(AdType adType, AdsErrorCode errorCode) {
        TLog.d(TAG, "call back onAdsFailed----" + adType);
    }

    /**
     * When a Unity listener is set, sends OnAdsClicked with a JSON string whose ad_type is the
     * numeric type as a string, for example {"ad_type":"1"} for a type value of 1. A JSONException
     * is printed, and the object built so far is still sent.
     */
    @Override
    public void onAdsClicked(AdType adType) {
        TLog.d(TAG, "call back onAdsClicked----" + adType);
        if (unityMessageListener != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("ad_type", String.valueOf(adType.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String adInfo_clicked = json.toString();
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsClicked", adInfo_clicked);
        }
    }

    /**
     * Same message format as onAdsClicked, sent under the name OnAdsCollapsed.
     */
    @Override
    public void onAdsCollapsed(AdType adType) {
        TLog.d(TAG, " call back onAdsCollapsed----" + adType);
        if (unityMessageListener != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("ad_type", String.valueOf(adType.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String adInfo_collapsed = json.toString();
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsCollapsed", adInfo_collapsed);
        }
    }

    /**
     * Same message format as onAdsClicked, sent under the name OnAdsExpanded.
     */
    @Override
    public void onAdsExpanded(AdType adType) {
        TLog.d(TAG, "call back onAdsExpanded----" + adType);
        if (unityMessageListener != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("ad_type", String.valueOf(adType.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String adInfo_expand = json.toString();
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsExpanded", adInfo_expand);
        }
    }

    /**
     * Sends OnRewarded with every value as a string and skipped encoded as "1" or "0". For
     * example, "coins", 5, false gives {"item_name":"coins","amount":"5","isskipped":"0"}. Here
     * the send is inside the try, so a JSONException stops the message from being sent.
     */
    @Override
    public void onRewarded(String itemName, int amount,boolean skipped) {
        TLog.d(TAG, "call back onRewarded----");
        if (unityMessageListener != null) {
            JSONObject rewardInfo = new JSONObject();
            try {
                rewardInfo.put("item_name", itemName);
                rewardInfo.put("amount", String.valueOf(amount));
                rewardInfo.put("isskipped", String.valueOf(skipped ? 1 : 0));
                String rewardInfoStr = rewardInfo.toString();
                unityMessageListener.sendMessage(getGameObjName(), "OnRewarded", rewardInfoStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The loaded, clicked, failed and collapsed WithInfo callbacks have empty bodies; only the
     * expanded one forwards to Unity.
     */
    @Override
    public void onAdsLoadedWithInfo(AdType adType,Object ad) {
    }

    @Override
    public void onAdsClickedWithInfo(AdType adType, Object ad) {
    }

    @Override
    public void onAdsFailedWithInfo(AdType adType, AdsErrorCode error, Object adWrapper) {

    }

    /**
     * Sends the same OnAdsExpanded message as onAdsExpanded, plus ad_id when getAdIdFromAdObj
     * yields a non-empty unit id; otherwise the key is left out.
     */
    @Override
    public void onAdsExpandedWithInfo(AdType adType,Object ad) {
        if (unityMessageListener != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("ad_type", String.valueOf(adType.getValue()));
                String adId = getAdIdFromAdObj(ad);
                if (!TextUtils.isEmpty(adId)) {
                    json.put("ad_id", adId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String adInfo_expand = json.toString();
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsExpanded", adInfo_expand);
        }
    }

    @Override
    public void onAdsCollapsedWithInfo(AdType adType, Object ad) {

    }

    /**
     * Returns a unit id only for MkBannerAd or MkFullScreenAd objects, and null for null or any
     * other object.
     */
    private String getAdIdFromAdObj(Object ad) {
        String adId = null;
        if (ad != null) {
            if (ad instanceof MkBannerAd) {
                adId = ((MkBannerAd) ad).getAdUnitId();
            } else if (ad instanceof MkFullScreenAd) {
                adId = ((MkFullScreenAd) ad).getAdUnitId();
            }
        }
        return adId;
    }

    /**
     * Destroys the five ad managers, then stops the current instance's queue tasks and handler
     * messages and unregisters it from lifecycle callbacks. Finally it clears the singleton, so
     * the next getInstance builds and registers a new instance. That new instance starts with
     * bInited false and must be set up again.
     */
    public static void destroy() {
        BannerAds.onDestroy();
        InterstitialAds.onDestroy();
        HouseInterstitialAds.onDestroy();
        RewardedAds.onDestroy();
        RectAds.onDestroy();
        if (instance != null) {
            instance.releaseTimerAndHandler();
            if (CustomActivityManager.getInstance().getApplication() != null) {
                CustomActivityManager.getInstance().getApplication().unregisterActivityLifecycleCallbacks(instance);
            }
        }
        instance = null;
    }

    /**
     * Returns true when no remote config exists or when the config has no ids for the ad's type.
     * Banners use AdTypeBannerAds, full-screen ads use their own type, and any other object uses
     * AdTypeNone.
     */
    private boolean isRemoteIdNullOrEmpty(Object ad) {
        AdsRemoteConfig remoteConfig = AdsManager.getInstance().getRemoteConfig();
        if (remoteConfig == null) {
            return true;
        }
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        String remoteIds = "";
        AdType adType = AdType.AdTypeNone;
        if (ad instanceof MkBannerAd) {
            adType = AdType.AdTypeBannerAds;
        } else if (ad instanceof MkFullScreenAd) {
            adType = ((MkFullScreenAd) ad).getAdType();
        }
        remoteIds = remoteConfig.getAdsIds(context, adType);
        return TextUtils.isEmpty(remoteIds) ? true : false;
    }

    /**
     * Decides whether the ad at zero-based index, out of totalIds, goes to queue 1. Without remote
     * ids for its type, the first half plus one go to queue 1: totalIds 5 gives 5 / 2 + 1 = 3, so
     * indexes 0 to 2 go to queue 1 and indexes 3 and 4 go to queue 2. With remote ids, queue 1
     * takes the ads whose one-based position is in that type's remote list; a list of [1, 3]
     * selects indexes 0 and 2. The type string only labels the log.
     */
    private boolean canCacheInQueue1(int totalIds, int index, Object ad) {
        String type = "Banner";
        boolean bQueue1 = true;

        if (ad instanceof MkFullScreenAd) {
            AdType adType = ((MkFullScreenAd) ad).getAdType();
            if (adType == AdType.AdTypeHouseInterstitialAds) {
                type = "House";
            } else if (adType == AdType.AdTypeRewardedAds) {
                type = "Reward";
            } else {
                type = "Interstitial";
            }
        } else if (ad instanceof MkRectAd) {
            type = "Rect";
        } else if (ad instanceof MkReward) {
            type = "Reward";
        }

        if (isRemoteIdNullOrEmpty(ad)) {
            // if remote config not open
            bQueue1 = (index < totalIds / 2 + 1);
            TLog.d(TAG, "Local Queue Rule -> " + type + " Local ID" + (index + 1) + (bQueue1 ? " in Queue1 " : " in Queue2"));
        } else {
            AdsRemoteConfig remoteConfig = AdsManager.getInstance().getRemoteConfig();
            if (ad instanceof MkBannerAd) {
                List<Integer> indexs = remoteConfig.getInQ1BannerIndexs();
                bQueue1 = indexs.contains(index + 1);
                TLog.d(TAG, "Remote Queue Rule ->" + type + " Remote ID:" + ((MkBannerAd) ad).getAdUnitId() + ",index = " + (index + 1) + (bQueue1 ? " in Queue1 " : " in Queue2"));
            } else if (ad instanceof MkFullScreenAd) {
                MkFullScreenAd mkFullScreenAd = (MkFullScreenAd) ad;
                AdType adType = mkFullScreenAd.getAdType();
                List<Integer> indexs;
                if (adType == AdType.AdTypeHouseInterstitialAds) {
                    indexs = remoteConfig.getHouseInterstitialInQ1Indexs();
                } else if (adType == AdType.AdTypeRewardedAds) {
                    indexs = remoteConfig.getRewardInQ1Indexs();
                } else {
                    indexs = remoteConfig.getNormalInterstitialInQ1Indexs();
                }
                bQueue1 = indexs.contains(index + 1);
                TLog.d(TAG, "Remote Queue Rule ->" + type + " Remote ID:" + mkFullScreenAd.getAdUnitId() + ",index = " + (index + 1) + (bQueue1 ? " in Queue1 " : " in Queue2"));
            } else if (ad instanceof MkRectAd) {
            } else if (ad instanceof MkReward) {
            }
        }
        return bQueue1;
    }

    /**
     * Synchronized so that two threads caching the same ad cannot both pass the contains check. An
     * ad goes to the pair that matches its class and, for full-screen ads, its AdType, and
     * canCacheInQueue1 picks the list. An ad already in the chosen list is not added again. Null
     * and objects that are neither MkBannerAd nor MkFullScreenAd are ignored.
     */
    public synchronized void cacheToQueue(int totalIds, Object ad) {
        if (ad == null) {
            return;
        }

        int index;
        if (ad instanceof MkBannerAd) {
            MkBannerAd mkbAd = (MkBannerAd) ad;
            index = mkbAd.getIndex();
            TLog.i(TAG, "Cache banner to request-queue:" + mkbAd.getAdUnitId());
            if (canCacheInQueue1(totalIds, index, ad)) {
                if (!cacheBannersQueue.contains(ad)) {
                    cacheBannersQueue.add(mkbAd);
                }
            } else {
                if (!cacheBannersQueue2.contains(ad)) {
                    cacheBannersQueue2.add(mkbAd);
                }
            }
        } else if (ad instanceof MkFullScreenAd) {
            MkFullScreenAd mkiAd = (MkFullScreenAd) ad;
            index = mkiAd.getIndex();
            TLog.i(TAG, "Cache fullscreen ad to request-queue:" + mkiAd.getAdUnitId());
            if (mkiAd.getAdType() == AdType.AdTypeHouseInterstitialAds) {
                if (canCacheInQueue1(totalIds, index, ad)) {
                    if (!cacheHouseInterstitialsQueue.contains(ad)) {
                        cacheHouseInterstitialsQueue.add(mkiAd);
                    }
                } else {
                    if (!cacheHouseInterstitialsQueue2.contains(ad)) {
                        cacheHouseInterstitialsQueue2.add(mkiAd);
                    }
                }
            } else if (mkiAd.getAdType() == AdType.AdTypeRewardedAds) {
                if (canCacheInQueue1(totalIds, index, ad)) {
                    if (!cacheRewardsQueue.contains(ad)) {
                        cacheRewardsQueue.add(mkiAd);
                    }
                } else {
                    if (!cacheRewardsQueue2.contains(ad)) {
                        cacheRewardsQueue2.add(mkiAd);
                    }
                }
            } else {
                if (canCacheInQueue1(totalIds, index, ad)) {
                    if (!cacheInterstitialsQueue.contains(ad)) {
                        cacheInterstitialsQueue.add(mkiAd);
                    }
                } else {
                    if (!cacheInterstitialsQueue2.contains(ad)) {
                        cacheInterstitialsQueue2.add(mkiAd);
                    }
                }
            }
        }
    }

    /**
     * A queueIndex of 1 checks the first list of the matching pair, and any other value checks the
     * second. Returns false for null or other objects.
     */
    public boolean checkContainedInQueue(Object ad, int queueIndex) {
        if (ad == null) {
            return false;
        }
        if (ad instanceof MkBannerAd) {
            if (queueIndex == 1)
                return cacheBannersQueue.contains(ad);
            return cacheBannersQueue2.contains(ad);
        } else if (ad instanceof MkFullScreenAd) {
            AdType type = ((MkFullScreenAd) ad).getAdType();
            if (type == AdType.AdTypeHouseInterstitialAds) {
                return queueIndex == 1 ? cacheHouseInterstitialsQueue.contains(ad) : cacheHouseInterstitialsQueue2.contains(ad);
            }
            if (type == AdType.AdTypeRewardedAds) {
                return queueIndex == 1 ? cacheRewardsQueue.contains(ad) : cacheRewardsQueue2.contains(ad);
            }
            return queueIndex == 1 ? cacheInterstitialsQueue.contains(ad) : cacheInterstitialsQueue2.contains(ad);
        }
        return false;
    }

    /**
     * Removes the ad from both lists of its pair, so callers need not know which queue holds it.
     */
    public void removeFromQueue(Object ad) {
        if (ad == null) {
            return;
        }

        if (ad instanceof MkBannerAd) {
            if (cacheBannersQueue.contains(ad)) {
                cacheBannersQueue.remove(ad);
            }
            if (cacheBannersQueue2.contains(ad)) {
                cacheBannersQueue2.remove(ad);
            }
        } else if (ad instanceof MkFullScreenAd) {
            AdType type = ((MkFullScreenAd) ad).getAdType();
            if (type == AdType.AdTypeHouseInterstitialAds) {
                if (cacheHouseInterstitialsQueue.contains(ad)) {
                    cacheHouseInterstitialsQueue.remove(ad);
                }
                if (cacheHouseInterstitialsQueue2.contains(ad)) {
                    cacheHouseInterstitialsQueue2.remove(ad);
                }
            }else if(type == AdType.AdTypeRewardedAds) {
                if (cacheRewardsQueue.contains(ad)) {
                    cacheRewardsQueue.remove(ad);
                }
                if (cacheRewardsQueue2.contains(ad)) {
                    cacheRewardsQueue2.remove(ad);
                }
            }
            else {
                if (cacheInterstitialsQueue.contains(ad)) {
                    cacheInterstitialsQueue.remove(ad);
                }
                if (cacheInterstitialsQueue2.contains(ad)) {
                    cacheInterstitialsQueue2.remove(ad);
                }
            }
        }
    }

    /**
     * Returns true when no earlier request is recorded (-1) or when at least mQ1Q2Interval seconds
     * have passed. With the default of 3 and a request at time t, it becomes true from t + 3000
     * ms.
     */
    private boolean canDoAdsReq(long lastReqTime) {
        long timeNow = System.currentTimeMillis();
        if (lastReqTime == -1 || (timeNow - lastReqTime >= mQ1Q2Interval * 1000)) {
            return true;
        }
        return false;
    }

    /**
     * Called from the periodic queue tasks and the handler. While the app is in the background
     * nothing happens, and the ad stays at the head of its queue for the next tick. An inactive ad
     * is also left in place. When pickFromQueue returns true the ad is removed from its queues;
     * when it returns false the ad stays at the head and is picked again on the next tick.
     */
    private void doBannerReq(MkBannerAd mkbAd, int queueIndex) {
        if (!CustomActivityManager.getInstance().isAppBackground()) {
            if (!mkbAd.isActive()) {
                return;
            }
            if (mkbAd.pickFromQueue(queueIndex)) {
                TLog.d("BannerLog", "Ad_" + (mkbAd.getIndex() + 1) + " is removed from queue_" + queueIndex);
                removeFromQueue(mkbAd);
            } else {
                TLog.d("BannerLog", "Ad_" + (mkbAd.getIndex() + 1) + " can not be removed from queue_" + queueIndex + ",since request was canceled!");
            }
        } else {
            TLog.d("BannerLog", "App in background? Queue_" + queueIndex + "'s timer keeps running to wait for Banner Ads resume!");
        }

    }

    /**
     * Follows the same flow as doBannerReq for every full-screen kind, and logs under the tag from
     * MkFullScreenAd.getLogTag.
     */
    private void doInterstitialReq(MkFullScreenAd mkiAd, int queueIndex) {
        String adTag = MkFullScreenAd.getLogTag(mkiAd);
        if (!CustomActivityManager.getInstance().isAppBackground()) {
            if (!mkiAd.isActive()) {
                return;
            }
            if (mkiAd.pickFromQueue(queueIndex)) {
                removeFromQueue(mkiAd);
                TLog.d(adTag, "Ad_" + (mkiAd.getIndex() + 1) + " is removed from queue_" + queueIndex);
            } else {
                TLog.d(adTag, "Ad_" + (mkiAd.getIndex() + 1) + " can not be removed from queue_" + queueIndex + ",since request was canceled!");
            }
        } else {
            TLog.d(adTag, "App in background? Queue_" + queueIndex + "'s timer keeps running to wait for Interstitial Ads resume!");
        }

    }

    /**
     * The rect and reward request methods have empty bodies, so a rect queue tick does nothing.
     */
    private void doRectReq(MkRectAd mkrAd) {
    }

    private void doRewardReq(MkReward mkrAd) {
    }

    /**
     * Each tick looks only at the head (index 0) of queue 1 for the given code, so at most one ad
     * per queue is asked to request per period. An empty queue is skipped.
     */
    private void handleBannerRequestInQueue(int what) {
        if (what == AD_BANNER) {
            if (!cacheBannersQueue.isEmpty()) {
                doBannerReq(cacheBannersQueue.get(0), 1);
            }
        } else if (what == AD_RECT) {
            if (!cacheRectsQueue.isEmpty()) {
                doRectReq(cacheRectsQueue.get(0));
            }
        }
    }

    /**
     * Queue 2 counterpart of handleBannerRequestInQueue.
     */
    private void handleBannerRequestInQueue2(int what) {
        if (what == AD_BANNER) {
                if (!cacheBannersQueue2.isEmpty()) {
                    doBannerReq(cacheBannersQueue2.get(0), 2);
                }
        } else if (what == AD_RECT) {
                if (!cacheRectsQueue2.isEmpty()) {
                    doRectReq(cacheRectsQueue2.get(0));
                }
        }
    }

    /**
     * Interstitial, house and rewarded ads each have their own queue 1 list, but they share this
     * method and doInterstitialReq.
     */
    private void handleInterstitialRequestInQueue(int what) {
        if (what == AD_INTERSTITIAL) {
            if (!cacheInterstitialsQueue.isEmpty()) {
                doInterstitialReq(cacheInterstitialsQueue.get(0), 1);
            }
        } else if (what == AD_HOUSE_INTERSITIAL) {
            if (!cacheHouseInterstitialsQueue.isEmpty()) {
                doInterstitialReq(cacheHouseInterstitialsQueue.get(0), 1);
            }
        } else if (what == AD_REWARDED) {
            if (!cacheRewardsQueue.isEmpty()) {
                doInterstitialReq(cacheRewardsQueue.get(0), 1);
            }
        }

    }

    /**
     * Queue 2 counterpart for the three full-screen kinds.
     */
    private void handleInterstitialRequestInQueue2(int what) {
        if (what == AD_INTERSTITIAL) {
                if (!cacheInterstitialsQueue2.isEmpty()) {
                    doInterstitialReq(cacheInterstitialsQueue2.get(0), 2);
                }
        } else if (what == AD_HOUSE_INTERSITIAL) {
                if (!cacheHouseInterstitialsQueue2.isEmpty()) {
                    doInterstitialReq(cacheHouseInterstitialsQueue2.get(0), 2);
                }
        } else if (what == AD_REWARDED) {
                if (!cacheRewardsQueue2.isEmpty()) {
                    doInterstitialReq(cacheRewardsQueue2.get(0), 2);
                }
        }
    }


    /**
     * Cancels every timer and periodic future and leaves each field null, so the init*QueueTimer
     * methods and initHandler can build new ones. cancel(false) lets a tick that is already
     * running finish but stops later runs. The listed pending messages are removed before the
     * handler reference is dropped.
     */
    private void releaseTimerAndHandler() {
        if(mBannerQueue1Timer != null ) {
            mBannerQueue1Timer.purge();
            mBannerQueue1Timer.cancel();
            mBannerQueue1Timer = null;
        }

        if(mBannerQueue2Timer != null ) {
            mBannerQueue2Timer.purge();
            mBannerQueue2Timer.cancel();
            mBannerQueue2Timer = null;
        }

        if(mInterstitialQueue1Timer != null ) {
            mInterstitialQueue1Timer.purge();
            mInterstitialQueue1Timer.cancel();
            mInterstitialQueue1Timer = null;
        }

        if(mInterstitialQueue2Timer != null ) {
            mInterstitialQueue2Timer.purge();
            mInterstitialQueue2Timer.cancel();
            mInterstitialQueue2Timer = null;
        }

        if (mBannerQueue1Future != null) {
            mBannerQueue1Future.cancel(false);
            mBannerQueue1Future = null;
        }
        if (mBannerQueue2Future != null) {
            mBannerQueue2Future.cancel(false);
            mBannerQueue2Future = null;
        }
        if (mInterstitialQueue1Future != null) {
            mInterstitialQueue1Future.cancel(false);
            mInterstitialQueue1Future = null;
        }
        if (mInterstitialQueue2Future != null) {
            mInterstitialQueue2Future.cancel(false);
            mInterstitialQueue2Future = null;
        }

        if (mHouseInterstitialQueue1Future != null) {
            mHouseInterstitialQueue1Future.cancel(false);
            mHouseInterstitialQueue1Future = null;
        }
        if (mHouseInterstitialQueue2Future != null) {
            mHouseInterstitialQueue2Future.cancel(false);
            mHouseInterstitialQueue2Future = null;
        }
        if (mRewardedQueue1Future != null) {
            mRewardedQueue1Future.cancel(false);
            mRewardedQueue1Future = null;
        }
        if (mRewardedQueue2Future != null) {
            mRewardedQueue2Future.cancel(false);
            mRewardedQueue2Future = null;
        }

        if (mHandler != null) {
            mHandler.removeMessages(70002);
            mHandler.removeMessages(70003);
            mHandler.removeMessages(70004);
            mHandler.removeMessages(70005);

            mHandler.removeMessages(70008);
            mHandler.removeMessages(70009);
            mHandler = null;
        }
    }

    /**
     * Starts the queue 1 and queue 2 tasks for a single AD_ code; any other value, including
     * AD_RECT, does nothing. Each call schedules a new pair and stores it in that type's future
     * fields.
     */
    public void startQueueTimer(int adType) {
        if (adType == AD_BANNER) {
            initBannerQueueTimer();
        } else if (adType == AD_INTERSTITIAL) {
            initInterstitialQueueTimer();
        } else if (adType == AD_HOUSE_INTERSITIAL) {
            initHouseInterstitialQueueTimer();
        } else if (adType == AD_REWARDED) {
            initRewardedQueueTimer();
        }
    }


    /**
     * Copies the request gap and queue periods from the remote config when one is set, and
     * otherwise keeps the current values. House and rewarded queues reuse the interstitial
     * periods. Because this runs on every timer start, a newly set config takes effect at the next
     * start.
     */
    private void initAllIntervalValues() {
        if (mAdsRemoteConfig != null) {
            mQ1Q2Interval = mAdsRemoteConfig.getRequestTimeInterval();
            mBannerQ1Interval = mAdsRemoteConfig.getBannerQueueTimer1();
            mBannerQ2Interval = mAdsRemoteConfig.getBannerQueueTimer2();
            mInterstitialQ1Interval = mAdsRemoteConfig.getInterstitalQueueTimer1();
            mInterstitialQ2Interval = mAdsRemoteConfig.getInterstitalQueueTimer2();
        }
    }

    /**
     * Schedules the queue 1 and queue 2 banner tasks at a fixed rate on the shared scheduled pool.
     * The first run comes one full period after the call, for example 10 seconds with the default,
     * and later runs follow every period.
     */
    private void initBannerQueueTimer() {
        initAllIntervalValues();
        mBannerQueue1Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleBannerRequestInQueue(AD_BANNER);
            }
        }, getFirstTime(mBannerQ1Interval), mBannerQ1Interval * 1000, TimeUnit.MILLISECONDS);

        mBannerQueue2Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleBannerRequestInQueue2(AD_BANNER);
            }
        }, getFirstTime(mBannerQ2Interval), mBannerQ2Interval * 1000, TimeUnit.MILLISECONDS);
    }


    /**
     * Normal interstitial pair, using the interstitial queue periods.
     */
    private void initInterstitialQueueTimer() {
        initAllIntervalValues();
        mInterstitialQueue1Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue(AD_INTERSTITIAL);
            }
        }, getFirstTime(mInterstitialQ1Interval), mInterstitialQ1Interval * 1000, TimeUnit.MILLISECONDS);

        mInterstitialQueue2Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue2(AD_INTERSTITIAL);
            }
        }, getFirstTime(mInterstitialQ2Interval), mInterstitialQ2Interval * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * House interstitial pair, which reuses the interstitial periods.
     */
    private void initHouseInterstitialQueueTimer() {
        initAllIntervalValues();
        mHouseInterstitialQueue1Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue(AD_HOUSE_INTERSITIAL);
            }
        }, getFirstTime(mInterstitialQ1Interval), mInterstitialQ1Interval * 1000, TimeUnit.MILLISECONDS);

        mHouseInterstitialQueue2Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue2(AD_HOUSE_INTERSITIAL);
            }
        }, getFirstTime(mInterstitialQ2Interval), mInterstitialQ2Interval * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Rewarded pair, which also reuses the interstitial periods.
     */
    private void initRewardedQueueTimer() {
        initAllIntervalValues();
        mRewardedQueue1Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue(AD_REWARDED);
            }
        }, getFirstTime(mInterstitialQ1Interval), mInterstitialQ1Interval * 1000, TimeUnit.MILLISECONDS);

        mRewardedQueue2Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue2(AD_REWARDED);
            }
        }, getFirstTime(mInterstitialQ2Interval), mInterstitialQ2Interval * 1000, TimeUnit.MILLISECONDS);
    }


    /**
     * Starts all four queue pairs; recoveryAds calls this to resume after an interrupt.
     */
    private void initTimers() {
        initBannerQueueTimer();
        initInterstitialQueueTimer();
        initHouseInterstitialQueueTimer();
        initRewardedQueueTimer();
    }

    /**
     * Creates a main-looper handler that routes codes 70002 to 70009 to the queue methods. Even
     * codes go to queue 1 and odd codes to queue 2, with the pairs in the order banner,
     * interstitial, house, rewarded. It is built only when the field is null, so repeated calls
     * keep the existing handler.
     */
    private void initHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 70002:
                            handleBannerRequestInQueue(AD_BANNER);
                            break;
                        case 70003:
                            handleBannerRequestInQueue2(AD_BANNER);
                            break;
                        case 70004:
                            handleInterstitialRequestInQueue(AD_INTERSTITIAL);
                            break;
                        case 70005:
                            handleInterstitialRequestInQueue2(AD_INTERSTITIAL);
                            break;
                        case 70006:
                            handleInterstitialRequestInQueue(AD_HOUSE_INTERSITIAL);
                            break;
                        case 70007:
                            handleInterstitialRequestInQueue2(AD_HOUSE_INTERSITIAL);
                            break;
                        case 70008:
                            handleInterstitialRequestInQueue(AD_REWARDED);
                            break;
                        case 70009:
                            handleInterstitialRequestInQueue2(AD_REWARDED);
                            break;

                    }
                }
            };
        }

    }

    /**
     * The initial delay equals one period in milliseconds; an interval of 10 gives 10000.
     */
    private long getFirstTime(int interval) {
        return interval * 1000;
    }

    /**
     * Acts only after setup and only while interrupted. It clears the flag, rebuilds the handler
     * and all queue timers, and then lets each manager resume its requests.
     */
    public void recoveryAds() {
        if (!bInited)
            return;

        if (mAdsInterrupted) {
            mAdsInterrupted = false;

            initHandler();
            initTimers();

            BannerAds.getInstance().recoveryRequests();
            InterstitialAds.getInstance().recoveryRequests();
            HouseInterstitialAds.getInstance().recoveryRequests();
            RectAds.getInstance().recoveryRequests();
            RewardedAds.getInstance().recoveryRequests();
        }
    }

    /**
     * Sets the flag first so that show calls fail at once. It then releases the timers and handler
     * so no queued ad is asked to request, and tells each manager to stop requesting. A second
     * call while already interrupted does nothing.
     */
    public void interruptAds() {
        if (!bInited)
            return;

        if (!mAdsInterrupted) {
            mAdsInterrupted = true;

            releaseTimerAndHandler();

            BannerAds.getInstance().interruptRequests();
            InterstitialAds.getInstance().interruptRequests();
            HouseInterstitialAds.getInstance().interruptRequests();
            RectAds.getInstance().interruptRequests();
            RewardedAds.getInstance().interruptRequests();
        }
    }

    public boolean isAdsInterrupted() {
        return mAdsInterrupted;
    }

    /**
     * In non-debug builds, applies the child-directed tag and maximum content rating held by
     * AdDFF. In debug builds it sets a default configuration with neither value.
     */
    private void initGMAConfiguration() {
        RequestConfiguration.Builder requestConfigBuilder = new RequestConfiguration.Builder();
        if (!AppUtils.isDebug()) {
            TLog.i(TAG, "tagForChildAdsConfiguration:TAG_FOR_CHILD_DIRECTED_TREATMENT = " + AdDFF.getInstance().getTagForChildDirectedTreatment() + " MAX_AD_CONTENT_RATING = " + AdDFF.getInstance().getMaxAdContentRating());
            requestConfigBuilder.setTagForChildDirectedTreatment(AdDFF.getInstance().getTagForChildDirectedTreatment())
                    .setMaxAdContentRating(AdDFF.getInstance().getMaxAdContentRating());
        }
        // Set the request configuration parameters.
        MobileAds.setRequestConfiguration(requestConfigBuilder.build());
    }

    /**
     * A saved tag_for_child JSON value takes precedence. Only when none is stored are the DFF_
     * metadata keys read, with DFF_TagForChildren compared to "true" ignoring case. Afterwards the
     * advertising id is fetched unless AdDFF reports design for family. initGMAConfiguration reads
     * these AdDFF values, so this method must run before initGoogleAdsSDKs for them to apply.
     */
    public void initTagForChildAdsConfiguration() {
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        String info = BaseInternalManager.getLocalValueFromFile("tag_for_child");
        if (!TextUtils.isEmpty(info)) {
            AdDFF adDFF = AppUtils.fromJson(info, AdDFF.class);
            if (adDFF != null) {
                AdDFF.getInstance().setTagForChildDirectedTreatment(adDFF.getTagForChildDirectedTreatment());
                AdDFF.getInstance().setMaxAdContentRating(adDFF.getMaxAdContentRating());
            }
        } else if (appContext != null) {
            String adContentRating = AppUtils.getStringMetaData(appContext, "DFF_MaxAdContentRating");
            if (!TextUtils.isEmpty(adContentRating)) {
                AdDFF.getInstance().setMaxAdContentRating(adContentRating);
            }
            String tagForChildren = AppUtils.getStringMetaData(appContext, "DFF_TagForChildren");
            if (!TextUtils.isEmpty(tagForChildren)) {
                if ("true".equalsIgnoreCase(tagForChildren)) {
                    AdDFF.getInstance().setTagForChildDirectedTreatment(AdDFF.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE);
                } else {
                    AdDFF.getInstance().setTagForChildDirectedTreatment(AdDFF.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE);
                }
            }
        }

        if (!AdDFF.getInstance().isDesignForFamily()) {
            fetchAdvertisingIdInfo();
        }

    }

    /**
     * Sends the back-to-app event to Firebase once after a full-screen ad click. Both static
     * fields must be set, and both are cleared after sending, so later resumes do not send it
     * again.
     */
    private void checkBackAppAdEvent() {
        if (BaseApplication.bClickedFullScreenAd) {
            if (BaseApplication.mGameEventParamsWrapper != null) {
                String eventName = AdsMsg.BACK_TO_APP_AD_EVENT;
                AnalyticsCenter.getInstace().sendEvent2Firebase(eventName, BaseApplication.mGameEventParamsWrapper);
                BaseApplication.bClickedFullScreenAd = false;
                BaseApplication.mGameEventParamsWrapper = null;
            }
        }
    }

    /**
     * Created once by prepareAmzApsSDK and also passed to AmzApsUtil.
     */
    private MkBaseMediationSDKInitUtil mAmzApsSDKUtil;

    public boolean isSupportAmazonAps() {
        return getAmzApsSDKUtil() != null;
    }

    /**
     * Needs an Amazon app id from parseAppIDFromConfig and an initializer class named in the
     * "<vendor>InitializerClassName" metadata. It builds that class by reflection, which needs a
     * public no-argument constructor, sets its key to the vendor name, sends it an ACTION_INIT_SDK
     * bundle with the app id, and registers it with AmzApsUtil. Reflection failures are printed
     * and leave the field null, so later calls retry.
     */
    public void prepareAmzApsSDK() {
        if (mAmzApsSDKUtil == null) {
            String amazonVendor = AdVendor.AMAZON.getVendorName();
            String key = parseAppIDFromConfig(amazonVendor);
            final Context ctx = CustomActivityManager.getInstance().getApplicationContext();
            if (ctx != null && !TextUtils.isEmpty(key)) {
                String initializerClsName = AppUtils.getStringMetaData(ctx, amazonVendor + "InitializerClassName");
                if (!TextUtils.isEmpty(initializerClsName)) {
                    try {
                        mAmzApsSDKUtil = (MkBaseMediationSDKInitUtil) Class.forName(initializerClsName).newInstance();
                        if (mAmzApsSDKUtil != null) {
                            mAmzApsSDKUtil.setKey(amazonVendor);
                            Bundle bundle = new Bundle();
                            bundle.putInt("ACTION", AmzApsUtil.ACTION_INIT_SDK);
                            String amazonKey = parseAppIDFromConfig(amazonVendor);
                            bundle.putString("APP_ID", amazonKey);
                            mAmzApsSDKUtil.handleExtraWork(bundle);
                            AmzApsUtil.setMediationSDKInitUtil(mAmzApsSDKUtil);
                        }
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();

                    } catch (IllegalAccessException e) {
                        e.printStackTrace();

                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Only onActivityResumed does any work; the other lifecycle callbacks have empty bodies.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }


    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * Only the main activity's resume triggers the back-to-app check.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (CustomActivityManager.getInstance().isMainActivity(activity)) {
            checkBackAppAdEvent();
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

}
