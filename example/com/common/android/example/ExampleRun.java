package com.common.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.common.android.ads.platform.AdsMsg;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.AnalyticsManager;
import com.common.android.ads.platform.multiple.AdUnitEntry;
import com.common.android.InternalInterfaceManager;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.NetworkUtil;
import com.google.firebase.remoteconfig.RemoteConfigStandIn;
import android.content.pm.PackageInfo;
import com.common.android.base.MkAdBasePlugin;
import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.callback.MkAdPluginListener;
import com.common.android.beans.CommonKeyBean;
import com.common.android.datasync.DataBackupURLHelper;
import com.common.android.datasync.RestoreListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;

import com.common.android.R;
import com.common.android.ads.HouseInterstitialAds;
import com.common.android.ads.platform.multiple.promoad.CreativeServer;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossVideoInterstitialActivity;
import com.google.android.gms.ads.GmaStandIn;
import android.content.Intent;
import android.view.View;
import java.time.Duration;
import java.util.stream.Collectors;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.rest.RestJsonDatabaseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Plays the game: Android (Robolectric) creates ExampleApplication and ExampleActivity, then the game calls the SDK.
 * Run with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {

    static void print(String s) {
        System.out.println("[example] " + s);
    }

    /** The game's manifest meta-data, set by the runner on the application info. */
    static void metaData(Context ctx, String key, Object value) {
        Bundle meta = AppUtils.getApplicationMetaData(ctx);
        if (meta == null) {
            shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName())
                    .applicationInfo.metaData = new Bundle();
            meta = AppUtils.getApplicationMetaData(ctx);
        }
        if (value instanceof Integer) meta.putInt(key, (Integer) value);
        else if (value instanceof Boolean) meta.putBoolean(key, (Boolean) value);
        else meta.putString(key, String.valueOf(value));
    }

    static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        appBase(app, activity, controller);
        // later jobs go here, one call each
        sdkStart(app, activity);
        houseAd(app);
        analytics(app);
        dataBackup(app);
        appLovinPlugin(app);
    }

    /** J1: the app base. */
    static void appBase(Application app, ExampleActivity activity, ActivityController<ExampleActivity> controller) throws Exception {
        print("J1 App_Session after start = " + app.getSharedPreferences("Local", Context.MODE_PRIVATE).getLong("App_Session", 0));
        app.onCreate(); // the game started a second time, with the same prefs
        print("J1 App_Session after second start = " + app.getSharedPreferences("Local", Context.MODE_PRIVATE).getLong("App_Session", 0));
        print("J1 top activity = " + CustomActivityManager.getInstance().getTopActivity().getClass().getSimpleName()
                + ", background = " + CustomActivityManager.getInstance().isAppBackground());
        controller.pause().stop();
        print("J1 after stop, background = " + CustomActivityManager.getInstance().isAppBackground());
        controller.start().resume();

        BaseInternalManager.initAppDirs(app, null);
        while (BaseInternalManager.APP_FILES_DIR == null) Thread.sleep(10);
        BaseInternalManager.saveLocalValueToFile("common_key",
                "{\"extra_data\":[{\"key\":\"promo_delay\",\"value\":\"3\"}],"
                        + "\"ads_close_btn\":[{\"device_type\":\"phone\",\"btn_size\":24,\"btn_alpha\":0.5},"
                        + "{\"device_type\":\"tablet\",\"btn_size\":36,\"btn_alpha\":0.8}]}");
        String cached = null;
        for (int i = 0; i < 100 && cached == null; i++) { // written on a pool thread
            Thread.sleep(20);
            cached = BaseInternalManager.getLocalValueFromFile("common_key");
        }
        print("J1 file round-trip: " + cached);
        print("J1 common_key extra promo_delay = " + BaseInternalManager.getCommonKeyExtraValueByKey("promo_delay"));
        BaseInternalManager.saveLocalValueToSP("PlayerName", "Ann");
        BaseInternalManager.saveLocalValueToSP("PlayerName", "");
        print("J1 SP round-trip (empty value not saved): " + BaseInternalManager.getLocalValueFromSP("PlayerName"));
        CommonKeyBean bean = AppUtils.fromJson(cached, CommonKeyBean.class);
        print("J1 tablet = " + AppUtils.isTablet(app) + ", close button size = " + bean.getAdCloseBtnSize(app));
        metaData(app, "PlatformCode", 32);
        print("J1 meta-data PlatformCode = " + AppUtils.getStringMetaData(app, "PlatformCode"));
        print("J1 isJson = " + AppUtils.isJson(cached) + ", toJson = " + AppUtils.toJson(bean.getExtraDataList()));
        print("J1 file name/ext of url = " + AppUtils.getFileNameFromUrl("https://cdn.example/promo/a1.mp4")
                + " / " + AppUtils.getFileExtFromUrl("https://cdn.example/promo/a1.mp4"));
        final boolean[] ran = {false};
        BaseApplication.runOnUiThread(() -> ran[0] = true);
        print("J1 runOnUiThread ran = " + ran[0]);
    }

    /** J10, J11: one event of each kind through AnalyticsCenter and AdsMsg, in debug mode (toasts). */
    static void analytics(Application app) {
        AnalyticsCenter center = AnalyticsCenter.getInstace();
        center.setDebugMode(true);
        center.setPlateform(32);
        center.startSession(app, 64);
        print("J11 toast at session start: " + ShadowToast.getTextOfLatestToast().trim());
        center.sendEvent("game", "start");
        center.sendEvent("game", "win", "level_3", 120);
        print("J11 toast: " + ShadowToast.getTextOfLatestToast());
        center.sendEvent2Firebase("iap_buy", new Bundle()); // reserved by Firebase: dropped
        center.setUserProperties("network_status", "available");
        HashMap<String, String> params = new HashMap<>();
        params.put("icon", "puzzle");
        AnalyticsManager.getInstance().sendEventByMap("moregame_click", params);
        AdsMsg.enableAdsEvent();
        AdsMsg.sendAdPlacementEvent("interstitial", 1);
        AdsMsg.sendAdRequestEvent("interstitial_", "ca-app-pub-1/2");
        AdsMsg.sendAdLoadedEvent("interstitial_", "ca-app-pub-1/2");
        AdsMsg.sendAdsShowStatusEvent("interstitial_ads_showed", null, 1);
        center.sendAdsEvents("ads_clicked", "ca-app-pub-1/2");
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(app);
        firebase.events.forEach(e -> print("J10 Firebase got " + e.first + " " + e.second));
        print("J10 Firebase user properties " + firebase.userProperties + ", toasts shown " + ShadowToast.shownToastCount());
    }

    /** J16: the game's data backed up to the REST JSON database (stand-in server), then another user's restored by id. */
    static void dataBackup(Application app) throws Exception {
        RestJsonDatabaseServer server = RestJsonDatabaseServer.start();
        metaData(app, "CLOUD_FLARE_URL", server.url());
        DataBackupURLHelper helper = DataBackupURLHelper.getInstance();
        helper.setSyncListener(() -> print("J16 sync finished, synced = " + helper.isSynced()));
        helper.setRestoreListener(new RestoreListener() {
            public void onRestoreSuccess() { print("J16 restore succeeded"); }
            public void onRestoreFailed(String message) { print("J16 restore failed " + message); }
        });
        helper.dataSync();
        helper.updateContent("{\"coins\":10}");
        idle(300);
        String id = helper.getUserID();
        print("J16 server after first sync and save: " + server.get("Android/User/" + id));
        helper.updateContent("{\"coins\":25}");
        idle(300);
        helper.dataSync();
        idle(300);
        print("J16 server: " + server.get("Android/User/" + id)
                + ", prefs: u=" + id + " t=" + helper.getTimestamp() + " v=" + helper.getContentValues());
        server.patch("Android/User/friend-42", "{\"profile\":\"{\\\"coins\\\":500}\",\"timestamp\":1700000000000}");
        helper.dataManualRestore("friend-42");
        helper.dataManualRestore("nobody");
        idle(500);
        print("J16 after restore by id, prefs: u=" + helper.getUserID() + " t=" + helper.getTimestamp()
                + " v=" + helper.getContentValues() + ", server restore info: " + server.get("Android/ManualResotreInfo"));
        server.stop();
    }

    /** J9: an AppLovin interstitial through the plugin class that the meta-data under the id's prefix names. */
    static void appLovinPlugin(Application app) throws Exception {
        metaData(app, "APPLOVIN-", "com.common.android.mkapplovinadapter.MkAppLovinPlugin");
        AdUnitEntry entry = AdUnitEntry.createAdUnitEntry("APPLOVIN-example_inter");
        MkAdBasePlugin plugin = (MkAdBasePlugin) Class.forName(AppUtils.getStringMetaData(app, entry.getPrefix())).newInstance();
        plugin.setup(new AdUnitConfig.Builder().setAdUnit(entry.getAdUnitId()).setAdVendorName(entry.getVendor().getVendorName())
                .setIsFullScreenAd(true).setAdSlot(entry.getExtra()).setIsRewardAd(false).build(),
                (MkAdPluginListener) Proxy.newProxyInstance(app.getClassLoader(), new Class<?>[]{MkAdPluginListener.class},
                        (proxy, method, args) -> {
                            print("J9 " + method.getName() + (args != null ? " " + Arrays.deepToString(args) : ""));
                            return null;
                        }));
        print("J9 plugin " + plugin.getClass().getSimpleName() + " for " + plugin.getSDKName() + entry.getAdUnitId());
        plugin.requestFullScreenAd();
        idle(100);
        print("J9 shown = " + plugin.showInterstitialOrRewardAd());
        idle(100);
    }

    static final String INTERSTITIAL_IDS = "DFP-/6499/example/interstitial,ADMOB-ca-app-pub-3940256099942544/1033173712";
    static final String REWARDED_IDS = "DFP-/6499/example/rewarded,ADMOB-ca-app-pub-3940256099942544/5224354917";
    static final String HOUSE_IDS = "DFP_CUSTOM_PROMO-/6499/example-house#10001";
    static CreativeServer houseCreatives;

    /** J2, J3: the SDK built and started as a game does it, remote config from the Firebase stand-in. */
    static void sdkStart(Application app, ExampleActivity activity) throws Exception {
        PackageInfo gms = new PackageInfo(); // the device has Google Play services
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        try {
            MkSDK.getInstance();
        } catch (RuntimeException e) {
            print("J2 getInstance before init: " + e.getMessage());
        }
        MkSDK.init(new MkSDK.Builder(activity).appPlatform(1).appStoreCode(32).debugMode(true)
                .needIAP(false).setApplication(app));
        print("J2 getInstance = " + MkSDK.getInstance() + ", platform " + MkSDK.getInstance().getAppPlatform());
        RemoteConfigStandIn.values.put("remote_config", "{\"Phone Interstitial\":\"" + INTERSTITIAL_IDS
                + "\",\"Phone Rewarded\":\"" + REWARDED_IDS + "\",\"Phone House Interstitial\":\"" + HOUSE_IDS + "\"}");
        serveHouseCreatives();
        RemoteConfigStandIn.values.put("enable_ads_event", "1");
        MkSDK.getInstance().preProcess(activity);
        idle(300);
        NetworkUtil.getInstance().handleWindowFocusChanged(true);
        for (int i = 0; i < 100 && !InternalInterfaceManager.getInstance().isNetworkIsReady(); i++) idle(50);
        print("J3 network ready = " + InternalInterfaceManager.getInstance().isNetworkIsReady()
                + ", remote interstitial ids = " + AdsManager.getInstance().getRemoteConfig().getAdsIds(app, AdType.AdTypeInterstitialAds));
    }

    /** J7: the ad network's custom-format ad holds the promo JSON; its creative (an image) is on a loopback server. */
    static void serveHouseCreatives() throws Exception {
        houseCreatives = CreativeServer.start();
        houseCreatives.files.put("/puzzle.png", CreativeServer.png());
        GmaStandIn.customFormatTexts.put("target_txt", "[{\"uuid\":\"puzzle-1\",\"bundle_id\":\"com.example.puzzle\",\"rank\":1,"
                + "\"image_url\":\"" + houseCreatives.url("/puzzle.png") + "\",\"image_click_url\":\"market://details?id=com.example.puzzle\"}]");
    }

    /** J7: one house ad shown, its close button pressed once it appears, what happened printed. */
    static void houseAd(Application app) throws Exception {
        AdsManager.getInstance().preloadAd(AdType.AdTypeHouseInterstitialAds.getValue());
        for (int i = 0; i < 200 && !HouseInterstitialAds.getInstance().mInterstitial.isLoad(); i++) idle(50);
        print("J7 house ad loaded = " + HouseInterstitialAds.getInstance().mInterstitial.isLoad() + ", creative downloads " + houseCreatives.hits);
        print("J7 showAd = " + AdsManager.getInstance().showAd(AdType.AdTypeHouseInterstitialAds.getValue()));
        idle(50);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<DfpCustomCrossVideoInterstitialActivity> ad = Robolectric.buildActivity(DfpCustomCrossVideoInterstitialActivity.class, intent).setup();
        View close = ad.get().findViewById(R.id.imageClose);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        print("J7 opened " + intent.getComponent().getShortClassName() + ", close button shown = " + close.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the close button delay (common_key, else 10 s)
        print("J7 after 10 s, close button shown = " + close.isShown());
        close.performClick();
        ad.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        print("J7 events: " + FirebaseAnalytics.getInstance(app).events.stream().map(e -> e.first)
                .filter(e -> e.contains("vitial") || e.startsWith("interstitial_ads_")).collect(Collectors.joining(", ")));
        houseCreatives.stop();
    }
}
