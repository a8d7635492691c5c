/*
 * Bootstraps and coordinates a mobile game SDK singleton that wires in-app billing, ads,
 * analytics, remote configuration, "more games" content, privacy consent and user data sync for
 * native, Cocos2d-x and Unity hosts. A Builder creates the instance, and build() runs init(),
 * which reads the flags and starts billing, analytics and the native environment. The host then
 * calls preProcess(), which gates on privacy consent and network availability before remote config
 * is fetched. Remote or cached values pass through initConfigs(), which persists each value and
 * triggers key-specific work: ads setup and preloading, more-games loading, ads-event switching
 * and SKU configuration. Engine notifications for network readiness and data sync are held back on
 * Unity until the engine reports ready.
 */
package com.common.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.multiple.iconbanner.IconsBean;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.AnalyticsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.auth.AuthHelper;
import com.common.android.auth.AuthListener;
import com.common.android.base.AdDFF;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.beans.AliYunRemoteConfig;
import com.common.android.beans.MainAppUrls;
import com.common.android.datasync.DataBackupSyncListener;
import com.common.android.iap.AndroidIAPListener;
import com.common.android.iap.IabResult;
import com.common.android.iap.OnCustomIabSetupFinishedListener;
import com.common.android.iap.SSCIAPHelper;
import com.common.android.listener.AnalyticsListener;
import com.common.android.listener.FileLoadListener;
import com.common.android.moregame.MoreGameBean;
import com.common.android.moregame.MoreGames;
import com.common.android.moregame.MoreGamesJni;
import com.common.android.permission.PermissionHelper;
import com.common.android.permission.PermissionJNI;
import com.common.android.system.SystemFunction;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

/**
 * Implements both analytics listener interfaces so ads and general events can be forwarded to
 * AnalyticsCenter through one object. Most state is per instance, but the init flag and the
 * instance reference are static and shared with the Builder.
 */
@SuppressWarnings({"WeakerAccess","unused"})
public class MkSDK implements AnalyticsListener, AdsAnalyticsListener {
    private final static String TAG = "MkSDK";

    // Set by the constructor, so it is populated as soon as a Builder exists, even before build()
    // runs init().
    private static MkSDK instance;

    // Static, so it survives independently of the instance; destroy() clears it, and getInstance()
    // then re-runs init() on the same retained instance.
    private static boolean bSdkInited;// SDK is initialized or not
    
    // Always an application-level context after construction, never an Activity.
    private Context context;
    private Application application = null;
    private int appPlatform = 1;
    private int appStoreCode = 32;
    // -1 means "not configured"; setupAds() and initAnalytics() replace -1 with their own defaults
    // the first time they run.
    private int adType = -1;
    private int analyticsType = -1;
    private boolean debugMode = false;
    private boolean IapAlphaTest = false;
    private boolean needRateUsDlg = false;
    private boolean checkNetwork = true;
    private boolean showCheckNetworkProgress = false;
    private boolean needDataSync = false;
    private boolean needIAP = true;
    private boolean needAds = true;
    private boolean needAnalytics = true;
    private boolean needCrashlytics = true;
    private boolean bFirstPreloadAds = true;
    private boolean bFirstPreloadAdsRunning = false;
    private boolean bUnityIsReady = false;
    private boolean bEnableMediationAdapterInitialization = false;
    
    // Passed as the minimum fetch interval to Firebase Remote Config; at 0, each fetchAndActivate
    // call is allowed to go to the network instead of serving a throttled cached copy.
    private long cacheExpirationSeconds = 0;
    private boolean enableRemoteConfig = true;
    private boolean enableAdsEvent = false;
    // Written by the 5-second Timer thread and read in the Firebase completion callback, which run
    // on different threads, hence volatile. Once it is true, a late successful fetch is only
    // cached for later and not applied.
    private volatile boolean bFetchConfigTimeout = false;

    @Deprecated
    private String mSkusForGP = null;
    // Default provider name; isAdmobAsMediationProvider() can overwrite it with a lower-cased
    // remote value, and only the exact string "admob" counts as AdMob.
    private String mMediationProvider = "max";

    protected SSCIAPHelper mIAPHelper;

    private UnityMessageListener unityMessageListener;

    private InternalInterfaceManager.NetworkCheckLister networkCheckLister;

    // SharedPreferences key whose value "yes" records that the privacy dialog was accepted.
    private String keyPrivacy = "PrivacyAgreed";

    // An Activity is swapped for its application context so the long-lived singleton does not keep
    // an Activity reachable.
    protected MkSDK(Context context){
        if(context instanceof Activity){
            this.context =  context.getApplicationContext();
        }else{
            this.context =  context;
        }

        instance = this;
    }

//  public setters

    public static MkSDK getInstance(){
        // Lazy initialisation: if a Builder has created the instance but init() has not run (or
        // destroy() has reset the flag), the first getInstance() call runs the full SDK start-up.
        // Without any prior construction this throws instead of creating a default instance.
        if(!bSdkInited){
            if(instance == null){
                throw new RuntimeException("MkSDK need to be initialized first!");
            }
            instance.init();
        }

        return instance;
    }

    public int getAppPlatform() {
        return appPlatform;
    }

    // Also pushes the value into the static AppPlateform holder, which the
    // isUnity3D()/isCocos2dx() branches throughout this class read; initSDK() sets it again from
    // the field.
    public void setAppPlatform(int appPlatform) {
        this.appPlatform = appPlatform;
        AppPlateform.setPlateform(appPlatform);
    }

    public int getAppStoreCode() {
        return appStoreCode;
    }

    public void setAppStoreCode(int appStoreCode) {
        this.appStoreCode = appStoreCode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
    public boolean isEnableMediationAdapterInitialization() {
        return bEnableMediationAdapterInitialization;
    }
    // Local fallback for mediation adapter start-up; in initConfigs it is consulted only when the
    // remote ads config does not itself request adapter initialization with AdMob as the provider.
    public void enableMediationAdapterInitialization(boolean bEnableMediationAdapterInitialization) {
        this.bEnableMediationAdapterInitialization = bEnableMediationAdapterInitialization;
    }

    public void enableRemoteConfig(boolean enableRemoteConfig) {
        this.enableRemoteConfig = enableRemoteConfig;
    }

    public void enableAdsEvent(boolean enableAdsEvent) {
        this.enableAdsEvent = enableAdsEvent;
    }

    public boolean isNeedRateUsDlg() {
        return needRateUsDlg;
    }

    public void setNeedRateUsDlg(boolean needRateUsDlg) {
        this.needRateUsDlg = needRateUsDlg;
    }

    public boolean isCheckNetwork() {
        return checkNetwork;
    }

    public void setCheckNetwork(boolean checkNetwork) {
        this.checkNetwork = checkNetwork;
    }

    public boolean isNeedDataSync() {
        return needDataSync;
    }

    public void setNeedDataSync(boolean needDataSync) {
        this.needDataSync = needDataSync;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public int getAnalyticsType() {
        return analyticsType;
    }

    public void setAnalyticsType(int analyticsType) {
        this.analyticsType = analyticsType;
    }

    public boolean isIapAlphaTest() {
        return IapAlphaTest;
    }

    public boolean isNeedIAP() {
        return needIAP;
    }

    public void setNeedIAP(boolean needIAP) {
        this.needIAP = needIAP;
    }

    public boolean isNeedAds() {
        return needAds;
    }

    public void setNeedAds(boolean needAds) {
        this.needAds = needAds;
    }

    public boolean isNeedAnalytics() {
        return needAnalytics;
    }

    public void setNeedAnalytics(boolean needAnalytics) {
        this.needAnalytics = needAnalytics;
    }

    public boolean isNeedCrashlytics() {
        return needCrashlytics;
    }

    public void setNeedCrashlytics(boolean needCrashlytics) {
        this.needCrashlytics = needCrashlytics;
    }

    public void setIapAlphaTest(boolean iapAlphaTest) {
        IapAlphaTest = iapAlphaTest;
    }

    public boolean isShowCheckNetworkProgress() {
        return showCheckNetworkProgress;
    }

    public void setShowCheckNetworkProgress(boolean showCheckNetworkProgress) {
        this.showCheckNetworkProgress = showCheckNetworkProgress;
    }

    public String getMediationProvider() {
        return mMediationProvider;
    }

    public void setMediationProvider(String mediationProvider) {
        this.mMediationProvider = mediationProvider;
    }
    
    public Application getApplication() {
        return application;
    }

    // Also hands the Application to CustomActivityManager; the "remote_config" branch of
    // initConfigs reads it back from there and skips ads setup entirely when it is null.
    public void setApplication(Application application) {
        this.application = application;
        CustomActivityManager.getInstance().setApplication(this.application);
    }

    public UnityMessageListener getUnityMessageListener() {
        return unityMessageListener;
    }

    // When this runs from the Builder, before init(), mIAPHelper is still null, so the billing
    // helper only gets the listener from the second registration in initSDK().
    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
        registerUnityMessageListener();
    }

    public SSCIAPHelper getIAPHelper() {
        return mIAPHelper;
    }

    public InternalInterfaceManager getInternalManager() {
        return InternalInterfaceManager.getInstance();
    }

    public void setAndroidDataSyncListener(InternalInterfaceManager.DataSyncListener dataSyncListener) {
        getInternalManager().setDataSyncListener(dataSyncListener);
    }

    // A non-native platform is only logged; the listener is still attached whenever a billing
    // helper exists.
    public void setAndroidNativeIapListener(AndroidIAPListener androidIAPListener) {
        if(!AppPlateform.isAndroid()){
            TLog.e(TAG, "Method [setAndroidNativeIapListener] is only apply for android native app!");
        }

        if(getIAPHelper() != null) {
            getIAPHelper().setAndroidIapListener(androidIAPListener);
        }
    }

//  end of public setters

    private void init(){
        // Guards against double start-up: a second build() on the same Builder, or init() after
        // getInstance() already initialised, throws here.
        TLog.e(TAG, "--------MKSDK:init SDK--------");
        if(bSdkInited){
            throw new RuntimeException("MK SDK is already initialized! ");
        }

        bSdkInited = true;

        initSDK();
    }

    // Assigns whatever build() returns; build() itself already runs init(), so the instance is
    // fully started when this returns.
    public static void init(Builder builder) {
        if (builder != null) {
            instance = builder.build();
        }else{
            throw new RuntimeException("Mk SDK can not be initialized, builder must not be null! ");
        }
    }

    // Convenience path that uses only the Builder defaults plus the application.
    public static void init(Context context, Application application){
        if(context != null){

            instance = new MkSDK.Builder(context).setApplication(application).build();
        }else{
            throw new RuntimeException("Mk SDK can not be initialized, context must not be null ! ");
        }
    }

    @Deprecated
    /**
     * this method is deprecated, the sku list is read from iap-config.json instead.
     */
    public void registerSkusForIAP(String skus) {
        mSkusForGP = skus;
    }

    // Billing start-up runs only for store code 32; for any other code mIAPHelper stays null and
    // every later billing call in this class is skipped by its null check.
    private void initIAP() {
        if(!isNeedIAP()){
            TLog.w(TAG, "MkSDK: IAP is disabled, return");
            return;
        }
        
        if(getAppStoreCode() == 32){
            // The static platform code is set before the helper is constructed.
            SSCIAPHelper.platformCode = getAppStoreCode();
            mIAPHelper = new SSCIAPHelper(context);
            mIAPHelper.setDebugMode(isDebugMode());

            String gpKey = getGPBillingKey();
            // Returning here leaves mIAPHelper constructed but without initIAP() or a public key,
            // so later code that checks only for non-null still reaches it.
            if(TextUtils.isEmpty(gpKey)){
                TLog.w("SSCIAPHelper", "'GpIapKey' 是必需的配置，否则无法正确初始化 Google-Play Billing sdk");
                return;
            }

            // initIAP() is called before the public key and setup listener are set; keep this
            // order when changing the helper calls.
            mIAPHelper.initIAP();
            mIAPHelper.setPublicKey(gpKey);

            // SKUs are configured only after billing setup reports success; a failed setup only
            // logs and never calls configSkus.
            mIAPHelper.setSetupBillingListener(new OnCustomIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished( IabResult result) {
                    if (result.isSuccess()) {
                        TLog.i("SSCIAPHelper", "=======Billing support==========");

                        // "iap_config" is the file cached by initConfigs from a previous remote
                        // fetch; it takes priority over the asset bundled with the app.
                        final String cachedIapConfig = BaseInternalManager.getLocalValueFromFile("iap_config");
                        String defaultConfig = null;

                        // fall back to the built-in config when nothing is cached
                        if(TextUtils.isEmpty(cachedIapConfig)){
                            defaultConfig = loadLocalJsonFromAssets("iap-config.json");
                            TLog.i("SSCIAPHelper", "iap-config 来自工程内置文件");
                        }else{
                            defaultConfig = cachedIapConfig;
                            TLog.i("SSCIAPHelper", "iap-config 来自项目上次的缓存");
                        }

                        // loadLocalJsonFromAssets returns null when the asset cannot be read, in
                        // which case no SKUs are configured here; a later remote fetch can still
                        // configure them.
                        if (defaultConfig != null) {
                            TLog.i("SSCIAPHelper", "=======configSkus onIabSetupFinished ==========");
                            mIAPHelper.configSkus(defaultConfig);
                        }

                    }else{
                        TLog.i("SSCIAPHelper", "=======Billing unsupported======");
                    }
                }
            });
        }
    }



    // The AdsManager singleton is obtained before the enabled check, so it is created even when
    // ads are off.
    private void setupAds() {
        AdsManager adsManager = AdsManager.getInstance();
        if(!isNeedAds()){
            TLog.w(TAG, "MkSDK: Ads is disabled, return");
            return;
        }
        
        // An unset type (-1) falls back to 31, and the field itself is overwritten, so getAdType()
        // reports 31 afterwards.
        if(getAdType() == -1){
        	adType = 31;
        }

        adsManager.setup(adType, isDebugMode());
    }

    // The AnalyticsCenter instance is created even when analytics is disabled, so sendEvent calls
    // elsewhere still have a target.
    private void initAnalytics() {
        AnalyticsCenter analyticsCenter = AnalyticsCenter.getInstace();
        if(!isNeedAnalytics()){
            TLog.w(TAG, "MkSDK: Analytics is disabled, return");
            return;
        }
        
        // As with ads, -1 is replaced by 64 in the field itself before the session starts.
        if(getAnalyticsType() == -1){
            analyticsType = 64;
        }

        analyticsCenter.setDebugMode(isDebugMode());
        analyticsCenter.setPlateform(getAppStoreCode());
        analyticsCenter.startSession(context, analyticsType);        
    }

    // Runs once per init(); ads are not set up here but only after remote or cached config reaches
    // initConfigs("remote_config").
    private void initSDK() {
        printSDKInitInfo();
        AppPlateform.setPlateform(getAppPlatform());

        // Billing must come before the listener registration so that mIAPHelper exists when the
        // Unity listener is handed out.
        initIAP();
        registerUnityMessageListener(); // the listener may come from the Builder, before the platform and billing
        initAnalytics();
        InternalInterfaceManager.getInstance().setAllowedToCheckNetwork(isCheckNetwork());
        InternalInterfaceManager.getInstance().setAllowedUserDataSync(isNeedDataSync());
        NetworkUtil.getInstance().setAllowedToShowLoadingView(isShowCheckNetworkProgress());

        setupNativeEnvironment();
    }

    private void printSDKInitInfo() {
        TLog.w(TAG, "=================================");
        TLog.w(TAG, "" + (isNeedAds() ? "Enabled" : "Disabled") + " Ads SDK!");
        TLog.w(TAG, "" + (isNeedAnalytics() ? "Enabled" : "Disabled") + " Analytics SDK!");
        TLog.w(TAG, "" + (isNeedCrashlytics() ? "Enabled" : "Disabled") + " Crashlytics SDK!");
        TLog.w(TAG, "=================================");

    }

    // Public so a host can repeat the native set-up; the Play services check means that outside
    // China initMoreGames() and saveAppIcon() are skipped entirely on devices without Google Play
    // services.
    public void setupNativeEnvironment(){

        // Outside China, Google Play services must be available to go on initializing.
         if(!InternalInterfaceManager.getInstance().isCN() && !Utils.checkPlayServices(context)){
          return;
          }
         
        // Cocos2d-x builds also start the native bridges for system functions, billing and
        // permissions; every other platform only sets up SystemFunction and clears the permission
        // helper's context.
        if(AppPlateform.isCocos2dx()){
            SystemFunction.setup(context, getAppStoreCode()).initNativeEnv() ;
            if(mIAPHelper != null){
                mIAPHelper.initNativeEnv();
            }
            PermissionJNI.setup();
        }else{
            SystemFunction.setup(context, getAppStoreCode());
            PermissionHelper.getInstance().setContext(null);
        }

        // Only prepares the more-games component; content is downloaded later by loadMoreGames()
        // once a more_games config is applied.
        initMoreGames();
        InternalInterfaceManager.getInstance().saveAppIcon();
    }

    // A no-op on non-Unity platforms. AnalyticsManager.getInstance() is called only for its side
    // effect of creating the manager.
    private void registerUnityMessageListener() {
        if(AppPlateform.isUnity3D()){
            AdsManager.getInstance().setUnityMsgLister(unityMessageListener);
            InternalInterfaceManager.getInstance().setUnityMessageListener(unityMessageListener);
            AnalyticsManager.getInstance();
            PermissionHelper.getInstance().setUnityMessageListener(unityMessageListener);

            if(mIAPHelper != null){
                mIAPHelper.setUnityMessageListener(unityMessageListener);
            }
        }
    }

    // Returns null when the metadata lookup throws or the "GpIapKey" entry is absent; callers
    // treat an empty or null key as "billing not configured".
    public String getGPBillingKey(){
        String key = null;

        try {
            key = AppUtils.getApplicationMetaData(context).getString("GpIapKey");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return key;
    }

    // Entry point after init; everything network-related (remote config, sign-in, data sync, ads
    // setup) is started from here through checkNetwork().
    public void preProcess(final Activity activity) {

        if(!checkSDKInited()){
            throw new RuntimeException("MkSDK is not initialized! ");
        }

        // The dialog is skipped when consent was stored earlier or when the store name is "gp"; in
        // both cases the flow continues straight to the network check.
        final String hasAgreePrivacy = BaseInternalManager.getLocalValueFromSP(keyPrivacy);
        if((!"yes".equals(hasAgreePrivacy)) && (!"gp".equals(InternalInterfaceManager.getInstance().getAppStoreName()))){
            InternalInterfaceManager.getInstance().showPrivacyDialog(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Declining the privacy dialog ends the process with exit status 1.
                    System.exit(1);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The network check starts before consent is persisted; both run on accept, so
                    // the dialog will not be shown on the next launch.
                    checkNetwork(activity);
                    BaseInternalManager.saveLocalValueToSP(keyPrivacy,"yes");
                }
            });
        }else{
            checkNetwork(activity);
        }
    }

    public static boolean checkSDKInited(){
        return bSdkInited;
    }

    /**
     * to send analytics events, category & action are only required
     * @param category
     * @param action
     */
    @Override
    public void onAnalytics(String category, String action){
        AnalyticsCenter.getInstace().sendEvent(category, action);
    }


    /**
     * to send analytics events with category, action, label and value
     * @param category
     * @param action
     * @param label
     * @param value
     */
    @Override
    public void onAnalytics(String category, String action, String label, long value){
        AnalyticsCenter.getInstace().sendEvent(category, action, label, value);
    }

    // Events need "Category", "Action" and "Label" entries; the value is always sent as -1. A null
    // or empty map is ignored.
    @Override
    public void onAdsAnalytics(HashMap<String, Object> eventMap) {

        if(eventMap == null || eventMap.isEmpty()){
            return;
        }

        String category = eventMap.get("Category").toString();
        String action = eventMap.get("Action").toString();
        String label = eventMap.get("Label").toString();
        AnalyticsCenter.getInstace().sendEvent(category, action, label, -1L);
    }

    // Bundle.getInt yields 0 for a missing "PlatformCode" entry, so the GOOGLE_PLAY default
    // survives only when the metadata lookup itself throws.
    public static int getPlatformCode(Context context) {
        int platCode = PlatformCode.GOOGLE_PLAY;
        try {
            Bundle metaData = AppUtils.getApplicationMetaData(context);
            platCode = metaData.getInt("PlatformCode");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return platCode;
    }

    // Bundle.getBoolean yields false for a missing "DebugMode" entry; true is returned only when
    // reading the metadata throws.
    public static boolean getDebugMode(Context context) {
        boolean isDebug = true;
        try {
            Bundle metaData = AppUtils.getApplicationMetaData(context);
            isDebug = metaData.getBoolean("DebugMode");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isDebug;
    }

    // App directories are created first, because the config and cache files written later live
    // under BaseInternalManager.APP_FILES_DIR; the rest then runs on the UI thread.
    private void checkNetwork(final Activity activity){
        BaseInternalManager.initAppDirs(context, () -> BaseApplication.runOnUiThread(()-> {
            // With network checking enabled, work waits for NetworkUtil's check result; otherwise
            // remote config and sign-in start immediately.
            if (NetworkUtil.getInstance().isAllowedToCheckNetwork()) {
                NetworkUtil.getInstance().setNetworkListener(new NetworkListener() {
                    @Override
                    public void onPreCheck(NetworkUtil instance) {
                    }

                    @Override
                    public void onPostCheck(NetworkUtil instance, boolean available) {
                        // An unavailable result leaves the listener registered, so a later check
                        // that finds the network can still start the flow.
                        if (available) {
                            fetchRemoteConfigOrNot();

                            if (InternalInterfaceManager.getInstance().isAllowedUserDataSync()) {
                                signInAnonymous(activity);
                            }

                            // Clearing the listener after the first successful check keeps remote
                            // config from being fetched again on later checks.
                            NetworkUtil.getInstance().setNetworkListener(null);
                        }
                    }
                });
            } else {
                fetchRemoteConfigOrNot();

                if (InternalInterfaceManager.getInstance().isAllowedUserDataSync()) {
                    signInAnonymous(activity);
                }
            }
        }));
    }

    // Data sync starts only after anonymous sign-in succeeds; a failed sign-in silently skips sync
    // for this session.
    private void signInAnonymous(final Activity activity) {
        //sign-in anonymous
        AuthHelper.getInstance().signInAnonymously(new AuthListener() {
            @Override
            public void onSignInSuccess() {
                tryDataSyncPermissions(activity);
            }

            @Override
            public void onSignInFailed() {

            }
        });
    }

    // The finish listener is installed before userDataSync() starts so a quick completion cannot
    // be missed.
    private void doDataSync() {

        InternalInterfaceManager.getInstance().setDataBackupSyncListener(new DataBackupSyncListener() {

            @Override
            public void onSyncFinished() {
                notifyDataSyncStatus2GameEngine();
            }
        });

        InternalInterfaceManager.getInstance().userDataSync();
    }

    private void tryDataSyncPermissions(final Activity activity) {

        doDataSync();

    }

    // Preloads only the house interstitial type; bFirstPreloadAds is cleared so the first preload
    // is recorded as done.
    private void loadAds(){
        AdsManager adsManager = AdsManager.getInstance();

        int adType = AdType.AdTypeHouseInterstitialAds.getValue();
        adsManager.preloadAd(adType);
        bFirstPreloadAds = false;
    }

    // Platforms 1 and 4 create the shared MoreGames singleton, 2 sets up the JNI variant, and any
    // other platform value does nothing.
    private void initMoreGames() {
        switch (AppPlateform.getPlateform()){
            case 1:
                MoreGames.getInstance(context, getAppStoreCode());
                break;
            case 2:
                MoreGamesJni.setup(context, getAppStoreCode());
                break;
            case 4:
                MoreGames.getInstance(context, getAppStoreCode());
                break;
        }
    }

    // The source value (1 for local, 2 for remote, as used by initMoreGameConfig) is passed
    // through to download(); platform values outside 1, 2 and 4 download nothing.
    private void loadMoreGames(int source) {
        switch (AppPlateform.getPlateform()){
            case 1:
                MoreGames.getInstance(context, getAppStoreCode()).download(source);
                break;
            case 2:
                MoreGamesJni.getInstance().download(source);
                break;
            case 4:
                MoreGames.getInstance(context).setUnityMessageListener(unityMessageListener);
                MoreGames.getInstance(context, getAppStoreCode()).download(source);
                break;
        }
    }


    // Empty or null user data is sent as "". Unity is only notified once bUnityIsReady is set;
    // unityIsReady() replays this call when sync finished earlier.
    private void notifyDataSyncStatus2GameEngine() {
        String data = InternalInterfaceManager.getInstance().getUserData();
        if (TextUtils.isEmpty(data)) {
            data = "";
        }

        if (AppPlateform.isUnity3D() && bUnityIsReady) {
            InternalInterfaceManager.getInstance().notifyDataSync(data);
        } else if (!AppPlateform.isUnity3D()) {
            InternalInterfaceManager.getInstance().notifyDataSync(data);
        }
    }

    // Download runs on a new worker thread; the caller returns immediately and learns the outcome
    // only through the listener.
    private void loadAliCloudMoreGamesConfig(FileLoadListener listener){
        if(context == null){
            return;
        }
        TLog.i(TAG, "China area, loading more games config from ali yun");
        // The package name makes the URL app-specific.
        String moreGamesUrl = "https://moregame-cdn.vendor.example/gp/json/" + context.getPackageName() + "/moregames.json";

        File file = BaseInternalManager.APP_FILES_DIR;
        if (!file.exists()) {
            file.mkdirs();
        }
        final String filePath = file.getAbsolutePath();
        final String finalUrl = moreGamesUrl;
        // Any previous moregames.json in the app files directory is deleted before the request
        // starts.
        BaseInternalManager.getInstance().runOnNewSubThread(() -> {
            String result = "";
            InputStream is = null;
            BufferedReader br = null;
            File f = new File(filePath + "/moregames.json");
            if (f.exists()) {
                f.delete();
            }

            try {
                URL url = new URL(finalUrl);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setDoOutput(false);
                urlConnection.setRequestMethod("GET");

                // Only HTTP 200 is handled; any other code ends the worker with no cache write, no
                // more-games refresh and no listener callback.
                int resp = urlConnection.getResponseCode();
                if (resp == 200) {
                    is = urlConnection.getInputStream();
                    StringBuilder sb = new StringBuilder();
                    String readLine;
                    // readLine() drops line breaks, so the stored JSON is the response with its
                    // lines joined; this is harmless for JSON but changes string literals that
                    // span lines.
                    br = new BufferedReader(new InputStreamReader(is));
                    while ((readLine = br.readLine()) != null) {
                        sb.append(readLine);
                    }
                    is.close();
                    result = sb.toString();

                    if(!TextUtils.isEmpty(result)){
                        TLog.d(TAG, "fetch ali moregame json = " + result);

                        // The response goes to SharedPreferences under "more_games" and then
                        // initMoreGameConfig(2) loads it as remote content.
                        BaseInternalManager.saveLocalValueToSP("more_games", result);

                        initMoreGameConfig(2);
                        TLog.e(TAG, "download success,ali:" + finalUrl);
                        if (listener != null) {
                            listener.onFileLoadedSuccess(f.getAbsolutePath());
                        }
                    }
                }
            } catch (MalformedURLException e) {
                // On a bad URL or I/O failure, initMoreGameConfig(1) falls back to the cached or
                // bundled more-games JSON before the listener hears of the failure.
                e.printStackTrace();

                TLog.e(TAG, "download failed,ali:" + finalUrl);
                //load from local cache or local built-in file
                initMoreGameConfig(1);
                if (listener != null) {
                    listener.onFileLoadFailed(e);
                }
            } catch (IOException e) {
                e.printStackTrace();
                TLog.e(TAG, "download failed,ali:" + finalUrl);
                //load from local cache or local built-in file
                initMoreGameConfig(1);
                if (listener != null) {
                    listener.onFileLoadFailed(e);
                }
            }
        });
    }

    // Returns the whole asset decoded as UTF-8, or null when the asset cannot be opened or read.
    public String loadLocalJsonFromAssets(String fileName){
        String json = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            // The buffer is sized by available() and filled by a single read() call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    // Here 1 means local and 2 means remote, the reverse of the source numbering used by
    // initConfigs.
    private void initMoreGameConfig(int source) {

        // For local loads the "more_games" file is rebuilt from the "LastMoreGameJson" cache, or
        // from a bundled asset when that cache is empty; remote loads use the "more_games" file as
        // already written.
        if(source == 1){
            // save value to external file when load local
            String cachedJson = BaseInternalManager.getLocalValueFromFile("LastMoreGameJson");
            if(TextUtils.isEmpty(cachedJson)){
                //load from built in assets
                String assetName = "moregames.json";
                // Non-Google-Play stores use a store-specific asset; for example a store name
                // "abc" selects "moregames-abc.json".
                if(application != null && PlatformCode.getStoreCode(application) != PlatformCode.GOOGLE_PLAY){
                    String store_name = PlatformCode.getAppStoreName(application);
                    assetName = "moregames-" + store_name + ".json";
                }

                final String moreGamesJson  = loadLocalJsonFromAssets(assetName);
                if(!TextUtils.isEmpty(moreGamesJson)){
                    BaseInternalManager.saveLocalValueToFile("more_games", moreGamesJson);
                    TLog.d(TAG, "Force to read project's more games json :" + assetName);
                }else{
                    Log.e(TAG, "Parse local more games json failed");
                }

            }else{
                // A non-empty "LastMoreGameJson" cache replaces whatever "more_games" currently
                // holds.
                BaseInternalManager.saveLocalValueToFile("more_games", cachedJson);
            }
        }


        if(AppUtils.isDebug()){
            String jsonResult = BaseInternalManager.getLocalValueFromFile("more_games");

            TLog.d(TAG, (source == 1? "From Local" : "From Remote") + " moregame.json = " + jsonResult);
        }

        // Download happens for both sources, after the "more_games" file has been prepared.
        loadMoreGames(source);
    }

    // Without an Application nothing happens and no local fallback is applied either, so callers
    // get neither remote nor cached configs on this path.
    private void fetchRemoteConfigFromAliYun() {
        if (application != null) {

            final String packageName = application.getPackageName();
            final String versionName = InternalInterfaceManager.getInstance().getAppCurrentVersion();
            final String channel = PlatformCode.getAppStoreName(getApplication());
            // All three parts are needed to build the config URL; if any is empty the error is
            // logged and no config is applied.
            if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(versionName) && !TextUtils.isEmpty(channel)) {
                // The URL path is channel/package/version.json, and the millisecond timestamp
                // query makes every request URL distinct.
                String remoteConfigUrl = "https://remote-config-cdn.vendor.example/android/json/"
                        + channel + "/" + packageName + "/" + versionName + ".json?t=" + System.currentTimeMillis();
                TLog.i(TAG, "fetchRemoteConfigFromAliYun: URL = " + remoteConfigUrl);

                File file = BaseInternalManager.APP_FILES_DIR;
                final String filePath = file.getAbsolutePath();

                if (!TextUtils.isEmpty(remoteConfigUrl)) {
                    final String url = remoteConfigUrl;
                    final String fileName = versionName + ".json";
                    final File cachedFile = new File(filePath + File.separator + fileName);
                    // The version-named file is deleted before downloading, so the file read in
                    // onDownloadComplete is the one just downloaded.
                    if (cachedFile.exists()) {
                        Log.e(TAG, "fetchRemoteConfigFromAliYun: File is deleted");
                        cachedFile.delete();
                    }

                    if (!cachedFile.exists()) {
                        TLog.d(TAG, "fetchRemoteConfigFromAliYun: File downloading,url:" + url);
                        // PRDownloader writes to filePath/fileName and calls back on completion or
                        // error.
                        PRDownloader.download(url, filePath, fileName)
                                .build().start(new OnDownloadListener() {
                            @Override
                            public void onDownloadComplete() {
                                // get content from the downloaded file.
                                String json = null;
                                InputStream is = null;
                                byte[] buffer = null;
                                // The whole file is read with a single read() call sized by
                                // available(); on IOException json stays null and nothing is
                                // applied.
                                try {
                                    is = new FileInputStream( cachedFile );
                                    int size = is.available();
                                    buffer = new byte[size];
                                    is.read(buffer);
                                    is.close();
                                    json = new String(buffer, "UTF-8");
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }

                                // An empty file or JSON that fails to parse applies no config at
                                // all on this path, not even the cached fallbacks.
                                if(!TextUtils.isEmpty(json)) {
                                    TLog.i(TAG, "fetchRemoteConfigFromAliYun: json=" + json);

                                    // Each object section is turned back into JSON and passed as a
                                    // remote value (source 1); a missing section passes null with
                                    // source 2, so initConfigs loads and applies the cached copy.
                                    AliYunRemoteConfig remoteConfigs = AppUtils.fromJson(json, AliYunRemoteConfig.class);
                                    if(remoteConfigs != null){
                                        //tag for child
                                        AdDFF tagForChild = remoteConfigs.tagForChild;
                                        if (tagForChild != null) {
                                            String tagForChildJson = AppUtils.toJson(tagForChild);
                                            initConfigs("tag_for_child", tagForChildJson, 1);
                                        } else {
                                            initConfigs("tag_for_child", null, 2);
                                        }

                                        //ads config
                                        AdsRemoteConfig adsRemoteConfig = remoteConfigs.remoteConfig;
                                        if (adsRemoteConfig != null) {
                                            String adsConfigStr = AppUtils.toJson(adsRemoteConfig);
                                            initConfigs("remote_config", adsConfigStr, 1);
                                        } else {
                                            initConfigs("remote_config", null, 2);
                                        }

                                        //enable ads event
                                        String enableAdsEvent = remoteConfigs.enableAdsEvent;
                                        // String fields go straight to initConfigs; a null or
                                        // empty string makes initConfigs fall back to the cached
                                        // value, so source 1 here still behaves as a cache read.
                                        initConfigs("enable_ads_event", enableAdsEvent, 1);

                                        MainAppUrls mainAppUrls = remoteConfigs.mainAppUrls;
                                        if(mainAppUrls != null){
                                            String mainAppUrlsJson = AppUtils.toJson(mainAppUrls);
                                            initConfigs("main_app_urls", mainAppUrlsJson, 1);
                                        }else{
                                            initConfigs("main_app_urls", null, 2);
                                        }

                                        //disable subscriptions
                                        String disableSubscription = remoteConfigs.disableSubscription;
                                        initConfigs("disable_subscription", disableSubscription, 1);

                                        //more games
                                        MoreGameBean moreGameBean = remoteConfigs.moreGames;
                                        if(moreGameBean != null){
                                            String moreGameJson = AppUtils.toJson(moreGameBean);
                                            initConfigs("more_games",moreGameJson , 1);
                                        }else{
                                            initConfigs("more_games", null, 2);
                                        }

                                        String commonKey = remoteConfigs.commonKey;
                                        initConfigs("common_key", commonKey, 1);

                                        //extras
                                        for(int index = 1 ; index <= 10; index++){
                                            // Covers "common_key1" to "common_key10"; each is
                                            // stored as a file because its name contains
                                            // "common_key".
                                            String k = "common_key" + index;
                                            String v = remoteConfigs.getCommonKeyByIndex(index);
                                            initConfigs(k, v, 1);
                                        }

                                        //custom ads
                                        IconsBean customIconBanner = remoteConfigs.customIconBanner;
                                        // Unlike the other sections, a missing custom icon banner
                                        // passes nothing to initConfigs, so no cached value is
                                        // loaded for it here.
                                        if(customIconBanner != null){
                                            String customAdsJson = AppUtils.toJson(customIconBanner);
                                            initConfigs("custom_icon_banner", customAdsJson, 1);
                                        }

                                        String excludeEventsJson = remoteConfigs.excludeEvents;
                                        initConfigs("exclude_events", excludeEventsJson, 1);

                                        //iap config
                                        String iap_config = remoteConfigs.iapConfig;
                                        //save json string into file or preferences
                                        initConfigs("iap_config", iap_config, 1);
                                        // SKUs are reconfigured only with billing wanted, a
                                        // non-empty billing key and an existing helper; the raw
                                        // remote string is passed even if empty, while initConfigs
                                        // only writes non-empty values.
                                        if(needIAP && !TextUtils.isEmpty(getInstance().getGPBillingKey()) && mIAPHelper != null){
                                            TLog.i("SSCIAPHelper", "=======configSkus fetched Aliyun remote iap config ==========");
                                            mIAPHelper.configSkus(iap_config);
                                        }
                                    }
                                }
                            }

                            // Any download error falls back to the local or cached configs for the
                            // keys initLocalOrCachedConfigs covers.
                            @Override
                            public void onError(final com.downloader.Error error) {
                                //load from local cache or local built-in file
                                initLocalOrCachedConfigs();

                                //display the error log
                                if(error != null){
                                    TLog.e(TAG, "fetchRemoteConfigFromAliYun, " + error.getServerErrorMessage());
                                }
                            }
                        });
                    }
                }
            } else{
                TLog.e(TAG, "fetchRemoteConfigFromAliYun Failed, parameters error!!");
            }
        }
    }

    // Runs on a worker thread because initConfigs does file and preference I/O and may trigger
    // downloads.
    private void saveConfigs(final FirebaseRemoteConfig firebaseRemoteConfig){

        BaseInternalManager.getInstance().runOnNewSubThread(()-> {

                String value = null;

                //tag for child
                value = firebaseRemoteConfig.getString("tag_for_child");
                // Firebase getString returns an empty string for keys with no remote or default
                // value, so such keys fall back to the cached copy inside initConfigs.
                initConfigs("tag_for_child", value,1);

                //ads config
                value = firebaseRemoteConfig.getString("remote_config");
                initConfigs("remote_config", value, 1);

                // enable ads event
                value = firebaseRemoteConfig.getString("enable_ads_event");
                initConfigs("enable_ads_event", value, 1);

                value = firebaseRemoteConfig.getString("test_lab");
                initConfigs("test_lab", value, 1);

                value = firebaseRemoteConfig.getString("main_app_urls");
                initConfigs("main_app_urls", value, 1);

                //disable subscriptions
                value = firebaseRemoteConfig.getString("disable_subscription");
                initConfigs("disable_subscription", value, 1);

                //more games
                value = firebaseRemoteConfig.getString("more_games");
                initConfigs("more_games", value, 1);

                value = firebaseRemoteConfig.getString("common_key");
                initConfigs("common_key", value, 1);

                //extras
                for(int index = 1 ; index <= 10; index++){
                    // Same ten extra keys as the other remote-config path, each stored as a file.
                    String k = "common_key" + index;
                    value = firebaseRemoteConfig.getString(k);
                    initConfigs(k, value, 1);
                }

                //custom ads
                value = firebaseRemoteConfig.getString("custom_icon_banner");
                initConfigs("custom_icon_banner", value, 1);

                value = firebaseRemoteConfig.getString("exclude_events");
                initConfigs("exclude_events", value, 1);

                //iap config
                String iapConfig = firebaseRemoteConfig.getString("iap_config");
                //save json string into file or preferences
                initConfigs("iap_config", iapConfig, 1);
                // Same billing guard as the other remote-config path: billing flag, non-empty
                // billing key, existing helper.
                if(needIAP && !TextUtils.isEmpty(getInstance().getGPBillingKey()) && mIAPHelper != null){
                    TLog.i("SSCIAPHelper", "=======configSkus fetched remote iap config ==========");
                    mIAPHelper.configSkus(iapConfig);
                }
            //Test target ability to keep ANR dog running or not.
            String keepAnr = firebaseRemoteConfig.getString("enable_anr_watchdog");
            // Only a case-insensitive "true" keeps the watchdog running; an empty or any other
            // value stops and releases it.
            final boolean keepRunning = !TextUtils.isEmpty(keepAnr) && "true".equalsIgnoreCase(keepAnr);
            BaseApplication.keepRunningAnrWatchDog(keepRunning);
            if(!keepRunning){
                BaseApplication.releaseAnrWatchDog();
            }
        });
    }

    // Three paths: remote config disabled uses cached/local values, China uses the CDN JSON, and
    // everywhere else uses Firebase with a 5-second timeout fallback.
    private void fetchRemoteConfigOrNot() {

        // If developer choose to disable firebase remote config,
        // then reload local config information
        if(!enableRemoteConfig){
            initLocalOrCachedConfigs();
            return;
        }

        // isCN() selects the CDN path instead of Firebase.
        if(InternalInterfaceManager.getInstance().isCN()){
            fetchRemoteConfigFromAliYun();
        }
        else{
            final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // Settings are applied asynchronously; fetchAndActivate is started without waiting for
            // them.
            FirebaseRemoteConfigSettings firebaseRemoteConfigSettings =
                    new FirebaseRemoteConfigSettings.Builder()
                            .setMinimumFetchIntervalInSeconds(cacheExpirationSeconds)
                            .build();

            firebaseRemoteConfig.setConfigSettingsAsync(firebaseRemoteConfigSettings);

            // Measured from app start so the rc_timeout and rc_complete events can report both
            // ends of the request.
            final long requestRCStartTime = AdsMsg.getTimeIntervalFromAppStart();
            // If the fetch has not completed within 5000 ms, the timer applies cached configs so
            // start-up is not blocked by a slow network.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // use local config instead of remote config, if time out
                    TLog.i(TAG, " remote time out, use local config");
                    BaseApplication.logTimelineWithInfo("Fetch RemoteConfig timeout");
                    // Set before applying local configs so a late completion, checked afterwards,
                    // does not apply remote values on top of them.
                    bFetchConfigTimeout = true;

                    initLocalOrCachedConfigs();

                    if(needAnalytics) {
                        Bundle bundle = new Bundle();
                        bundle.putLong("start_time", requestRCStartTime);
                        bundle.putLong("end_time", AdsMsg.getTimeIntervalFromAppStart());
                        AnalyticsCenter.getInstace().sendEvent2Firebase("rc_timeout", bundle);
                    }
                }
            }, 5000L);

            BaseApplication.logTimelineWithInfo("Start to fetch RemoteConfig");

            firebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            // Cancelling also covers the case where the timer has already fired;
                            // further tasks are just prevented.
                            timer.cancel();

                            if(needAnalytics) {
                                Bundle bundle = new Bundle();
                                bundle.putLong("start_time", requestRCStartTime);
                                bundle.putLong("end_time", AdsMsg.getTimeIntervalFromAppStart());
                                AnalyticsCenter.getInstace().sendEvent2Firebase("rc_complete", bundle);
                            }

                            // Example: a fetch that succeeds at 3 s is applied through
                            // saveConfigs; one that succeeds at 7 s only caches its values; one
                            // that fails at 3 s applies cached configs; one that fails at 7 s does
                            // nothing, since the timeout already applied them.
                            if (task.isSuccessful()) {
                                if(bFetchConfigTimeout){
                                    TLog.i(TAG, "Fetched successfully after time out(5s),cache value directly");
                                    cacheFetchedValueAfterTimeout(firebaseRemoteConfig);
                                }else{
                                    BaseApplication.logTimelineWithInfo("Fetch RemoteConfig success");

                                    saveConfigs(firebaseRemoteConfig);
                                }
                            } else if (!bFetchConfigTimeout) {
                                // Failure before the timeout falls back to cached configs.
                                TLog.i(TAG, " remote failed, use local config ");

                                initLocalOrCachedConfigs();
                            }
                        }
                    });
        }
    }

    // Values are written straight to storage without initConfigs, so nothing is applied in the
    // running session; the next cache read through initConfigs picks them up.
    private void cacheFetchedValueAfterTimeout(final FirebaseRemoteConfig firebaseRemoteConfig) {
        String value = null;
        //ads config
        value = firebaseRemoteConfig.getString("remote_config");
        // Each target matches getCachedTypeByKey: file-backed keys go to files and
        // SharedPreferences-backed keys to preferences.
        BaseInternalManager.saveLocalValueToFile("remote_config", value);

        // enable ads event
        BaseInternalManager.saveLocalValueToSP("enable_ads_event", ""+ firebaseRemoteConfig.getLong("enable_ads_event"));

        value = firebaseRemoteConfig.getString("test_lab");
        BaseInternalManager.saveLocalValueToFile("test_lab",value);

        value = firebaseRemoteConfig.getString("main_app_urls");
        BaseInternalManager.saveLocalValueToFile("main_app_urls", value);

        //disable subscriptions
        value = firebaseRemoteConfig.getString("disable_subscription");
        BaseInternalManager.saveLocalValueToSP("disable_subscription", value);

        //more games
        value = firebaseRemoteConfig.getString("more_games");
        BaseInternalManager.saveLocalValueToFile("more_games",value);

        value = firebaseRemoteConfig.getString("common_key");
        BaseInternalManager.saveLocalValueToFile("common_key", value);

        //custom ads
        value = firebaseRemoteConfig.getString("custom_icon_banner");
        BaseInternalManager.saveLocalValueToFile("custom_icon_banner", value);

        //tag for child
        value = firebaseRemoteConfig.getString("tag_for_child");
        BaseInternalManager.saveLocalValueToFile("tag_for_child",value);
    }

    // Applies cached values for a fixed set of keys on a worker thread; passing null makes
    // initConfigs read the value from storage and then run the key's side effects.
    private void initLocalOrCachedConfigs(){
        BaseInternalManager.getInstance().runOnNewSubThread(()-> {

            //ads config
            initConfigs("remote_config", null, 2);

            // enable ads event
            initConfigs("enable_ads_event", null,2);

            initConfigs("test_lab", null, 2);

            initConfigs("main_app_urls", null, 2);

            //disable subscriptions
            initConfigs("disable_subscription", null, 2);

            //more games
            initConfigs("more_games", null,2);

            //excluded analytics events
            initConfigs("exclude_events", null, 2);
        });
    }

    /**
     * @param p mediation provider name, ignored if empty
     * @return true if the current mediation provider is admob
     * @description : stores the given provider name (lower case) before checking
     */
    public boolean isAdmobAsMediationProvider(String p) {
        // Example: "AdMob" is stored as "admob" and returns true; null or "" keeps the previous
        // provider, so with the default "max" the result is false.
        if(!TextUtils.isEmpty(p)){
            mMediationProvider = p.toLowerCase();
        }
        return "admob".equals(mMediationProvider);
    }

    // source 1 means the value came from a remote fetch and 2 that it is a local/cached load; an
    // empty value is always replaced by the cached copy, whatever the source says.
    private void initConfigs(String key, String value, int source) {
        // Storage follows getCachedTypeByKey: 1 means a file, anything else SharedPreferences.
        if(TextUtils.isEmpty(value)){
            if(getCachedTypeByKey(key) == 1){
                value = BaseInternalManager.getLocalValueFromFile(key);
            }else{
                value = BaseInternalManager.getLocalValueFromSP(key);
            }

            TLog.d(TAG, "Local/Cached config: key = " + key + ",value = " + value);
        }else{
            // Non-empty values overwrite the cache, so later offline launches see the most recent
            // remote value.
            if(getCachedTypeByKey(key) == 1){
                BaseInternalManager.saveLocalValueToFile(key , value);
            }else{
                BaseInternalManager.saveLocalValueToSP(key, value);
            }

            TLog.d(TAG,"Remote config: key = " + key + ",value = " + value);
        }


        // Keys without a case here are only persisted; their consumers read them from storage when
        // they need them.
        switch (key){
            case "exclude_events":
                AnalyticsCenter.getInstace().updateEventsExcludeListSync();
                break;

            // Ads set-up hangs off this key, so ads are configured only after remote or cached
            // config is processed, and only once the SDK is initialised, ads are enabled and an
            // Application was registered.
            case "remote_config":
                if(!checkSDKInited()){
                    break;
                }

                if(isNeedAds()){
                    // An empty value yields a null config, which is still passed to
                    // AdsManager.setRemoteConfig.
                    final AdsRemoteConfig adsRemoteConfig = TextUtils.isEmpty(value) ? null : AppUtils.fromJson(value, AdsRemoteConfig.class);

                    Application application = CustomActivityManager.getInstance().getApplication();
                    if(application!= null){

                        TLog.e(TAG, "--------MKSDK:initWebComponents--------");
                        // Ads configuration waits for web components to be ready, and the rest
                        // runs in that completion callback.
                        WebViewHelper.initWebComponents(application, ()->{

                            TLog.e(TAG, "--------MKSDK:initWebComponents success, setup Ads config--------");
                            AdsManager.getInstance().initTagForChildAdsConfiguration();
                            AdsManager.getInstance().setRemoteConfig(adsRemoteConfig);
                            // Remote settings win: adapters start when the remote config enables
                            // them and names AdMob as the provider; otherwise the local flag
                            // decides, and if that is off adapter initialization is disabled
                            // through MobileAds.
                            if( adsRemoteConfig != null && adsRemoteConfig.isEnableMediationAdapterInitialization() && isAdmobAsMediationProvider(adsRemoteConfig.getMediationProvider())){
                                AdsManager.getInstance().init3rdPartyAdsSDKsForGMA();
                            } else {
                                if(isEnableMediationAdapterInitialization()){
                                    AdsManager.getInstance().init3rdPartyAdsSDKsForGMA();
                                } else {

                                    TLog.e(TAG, "--------MKSDK:disableMediationAdapterInitialization--------");
                                    MobileAds.disableMediationAdapterInitialization(context);
                                }
                            }

                            // SDK setup, Google ads init and the first preload run on the UI
                            // thread, in that order, before network readiness is announced.
                            BaseApplication.runOnUiThread(()-> {


                                TLog.e(TAG, "--------MKSDK:setup Ads sdk--------");
                                setupAds();

                                AdsManager.getInstance().initGoogleAdsSDKs();

                                loadAds();
                                // Network readiness is announced only after the first ads preload
                                // has been requested.
                                notifyNetWorkStatus();
                            });

                        });
                    }
                }else{
                    TLog.w(TAG, "MkSDK: Ads is disabled, return");
                }

                break;

            // initialize more game configs
            case "more_games":
                // Translates the numbering: a remote value (source 1) becomes
                // initMoreGameConfig(2), and a cached load (source 2) becomes
                // initMoreGameConfig(1).
                initMoreGameConfig(source != 2 ? 2 : 1);
                break;

            // enable ads event
            case "enable_ads_event":

                // "1" enables ads events and any other non-empty value disables them; only an
                // empty value defers to the local enableAdsEvent flag. For example "0" disables
                // them even when the local flag is true.
                if("1".equals(value)){
                    AdsMsg.enableAdsEvent();
                    TLog.d(TAG, "Enable ads event");
                }else if(TextUtils.isEmpty(value)){
                    if(enableAdsEvent){
                        AdsMsg.enableAdsEvent();
                        TLog.d(TAG, "Local Enable ads event");
                    }else {
                        AdsMsg.disableAdsEvent();
                        TLog.d(TAG, "Local Disable ads event1");
                    }
                }else {
                    AdsMsg.disableAdsEvent();
                    TLog.d(TAG, "Disable ads event2");
                }

                break;
        }
    }

    /**
     *
     * @param key
     * @return 1 if this kind of config should be saved as file, 2 if it should be saved as SharedPreferences
     */
    public static int getCachedTypeByKey(String key){
        // Example: "iap_config" returns 1 (file); "common_key7" is not listed but contains
        // "common_key", so it also returns 1; "disable_subscription" and "enable_ads_event" return
        // 2 (SharedPreferences).
        switch (key){
            case "remote_config":
            case "test_lab":
            case "main_app_urls":
            case "custom_icon_banner":
            case "more_games":
            case "tag_for_child":
            case "exclude_events":
            case "reporter_config":
            case "iap_config":
                return 1;
        }

        // A null or empty key returns 2.
        return TextUtils.isEmpty(key) || !key.contains("common_key") ? 2 : 1;
    }

    // check if network is ready then notify; if unity is ready then also notify(call native methods)
    private void notifyNetWorkStatus() {
        // The ready flag is set even when Unity is not ready yet, so unityIsReady() can replay the
        // notification later.
        InternalInterfaceManager.getInstance().setNetworkIsReady(true);
        if(AppPlateform.isUnity3D()){
            if(bUnityIsReady){
                InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
            }
        }else{
            InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
        }
    }

    // Sets network readiness and preloads ads in one step, notifying Unity only when it is ready
    // and other platforms always.
    @Deprecated
    private void loadAdsAndNotifyNetWorkStatus2GameEngine() {
        TLog.d(TAG, "Unity:loadAdsAndNotifyNetWorkStatus2GameEngine");
        InternalInterfaceManager.getInstance().setNetworkIsReady(true);
        if(AppPlateform.isUnity3D()){

            loadAds();

            if(bUnityIsReady){
                InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
            }
        }else{

            loadAds();

            InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
        }
    }


    // Replays notifications that were held back: network status only if the network is already
    // flagged ready, and data sync only if sync already finished as well.
    private void unityIsReady() {
        TLog.e(TAG, "Unity Engine Called unityIsReady");
        bUnityIsReady = true;
        if (InternalInterfaceManager.getInstance().isNetworkIsReady()) {
            notifyNetWorkStatus();

            if (InternalInterfaceManager.getInstance().isUserDataSynced()) {
                notifyDataSyncStatus2GameEngine();
            }
        }
    }

    // Forwards activity results to billing first, when a helper exists, and then to the internal
    // manager.
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mIAPHelper != null) {
            mIAPHelper.handleActivityResult(requestCode, resultCode, data);
        }
        InternalInterfaceManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    // Only resets the init flag; the static instance stays, so a later getInstance() runs init()
    // again on the same object with its existing settings.
    public static void destroy() {
        TLog.d("MKSDK", "releasing MK SDK..... ");
        InternalInterfaceManager.destroy();
        AnalyticsCenter.destroy();
        AnalyticsManager.destroy();
        PermissionHelper.destroy();
        AdsManager.destroy();

        CustomActivityManager.destroy();

        bSdkInited = false;
    }

    // Returns a fixed version string held in this class.
    public static String getPublicLibsVersion(){
        final String libs_version = "1.0.1";
        return libs_version;
    }

    // Every setter writes straight into the MkSDK created in the constructor, so settings must be
    // chained before build().
    public static class Builder {
        private MkSDK sdk;

        /**
         * Constructing the Builder already registers the new MkSDK as the static instance, before
         * init() has run.
         */
        public Builder(Context context) {
            sdk = new MkSDK(context);
        }

        public Builder appPlatform(int platform) {
            sdk.setAppPlatform(platform);
            return this;
        }

        public Builder appStoreCode(int appStoreCode) {
            sdk.setAppStoreCode(appStoreCode);
            return this;
        }

        public Builder debugMode(boolean debugMode) {
            sdk.setDebugMode(debugMode);
            return this;
        }

        public Builder enableAdsEvent(boolean enableAdsEvent){
            sdk.enableAdsEvent(enableAdsEvent);
            return this;
        }

        public Builder enableRemoteConfig(boolean enableRemoteConfig){
            sdk.enableRemoteConfig(enableRemoteConfig);
            return this;
        }

        public Builder checkNetwork(boolean checkNetwork){
            sdk.setCheckNetwork(checkNetwork);
            return this;
        }

        public Builder needRateUsDialog(boolean needRateUsDlg){
            sdk.setNeedRateUsDlg(needRateUsDlg);
            return this;
        }

        public Builder needDataSync(boolean needDataSync){
            sdk.setNeedDataSync(needDataSync);
            return this;
        }

        public Builder needShowNetwrokCheckingProgress(boolean showCheckNetworkProgress){
            sdk.setShowCheckNetworkProgress(showCheckNetworkProgress);
            return this;
        }

        public Builder setAdTypes(int adType) {
            sdk.setAdType(adType);
            return this;
        }

        public Builder setAnalyticTypes(int analyticType) {
            sdk.setAnalyticsType(analyticType);
            return this;
        }

        @Deprecated
        public Builder alphaTest(boolean IapAlphaTest) {
            sdk.setIapAlphaTest(IapAlphaTest);
            return this;
        }

        public Builder needIAP(boolean needIAP) {
            sdk.setNeedIAP(needIAP);
            return this;
        }

        public Builder needAds(boolean needAds) {
            sdk.setNeedAds(needAds);
            return this;
        }

        public Builder needAnalytics(boolean needAnalytics) {
            sdk.setNeedAnalytics(needAnalytics);
            return this;
        }

        public Builder needCrashlytics(boolean needCrashlytics) {
            sdk.setNeedCrashlytics(needCrashlytics);
            return this;
        }
        @Deprecated
        public Builder registerSkus(String skus) {
            sdk.registerSkusForIAP(skus);
            return this;
        }

        public Builder setUnityMessageListener(UnityMessageListener uml) {
            sdk.setUnityMessageListener(uml);
            return this;
        }

        public Builder setApplication(Application application) {
            sdk.setApplication(application);
            return this;
        }

        public Builder enableMediationAdapterInitialization(boolean enabled) {
            sdk.enableMediationAdapterInitialization(enabled);
            return this;
        }

        public Builder setMediationProvider(String mediationProvider) {
            sdk.setMediationProvider(mediationProvider);
            return this;
        }

        /**
         * Runs init() on the configured instance; calling build() a second time throws, because
         * the init flag is already set.
         */
        public MkSDK build() {
            sdk.init();
            return sdk;
        }
    }
}
