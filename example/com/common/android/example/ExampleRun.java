package com.common.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.FrameLayout;

import com.common.android.R;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.AnalyticsManager;
import com.common.android.ads.platform.multiple.AdUnitEntry;
import com.common.android.InternalInterfaceManager;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.InterstitialAds;
import com.common.android.ads.RewardedAds;
import com.common.android.ads.listener.ExtendedAdsListener;
import com.common.android.ads.BannerAds;
import com.common.android.ads.listener.AdsListener;
import com.common.android.base.BaseInternalManager;
import com.common.android.SdkTestSupport;
import com.common.android.moregame.MoreGamesTest;
import com.common.android.moregame.MoreGameListener;
import com.common.android.moregame.MoreGames;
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
import com.common.android.iap.SSCIAPHelper;
import com.common.android.realname.RealNameUser;
import com.common.android.realname.RealNameUserManager;
import com.common.android.realname.UserDatabase;
import com.common.android.realname.server.IdentityServer;
import com.common.android.realname.utils.RealNameApiHelper;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;

import com.common.android.ads.HouseInterstitialAds;
import com.common.android.FileServer;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossVideoInterstitialActivity;
import com.google.android.gms.ads.GmaStandIn;
import android.view.View;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.Supplier;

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
        SdkTestSupport.metaData(ctx, key, value);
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
        houseAd(app, controller);
        moreGames(app);
        fullScreenAds(app);
        analytics(app);
        dataBackup(app);
        appLovinPlugin(app);
        realName(app, activity);
        iapSkus();
        banner(activity);
        unityGame(app);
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

    /** J12: two games from a more_games list whose pictures a loopback server gives; a click opens the store page. */
    static void moreGames(Application app) throws Exception {
        SdkTestSupport.installPlayStore(app); // the device has Google Play
        MoreGames games = MoreGames.getInstance();
        print("J12 games from the built-in assets list: " + games.getIconsPath());
        FileServer server = FileServer.start();
        BaseInternalManager.saveLocalValueToFile("more_games", MoreGamesTest.moreGamesJson(server, "com.example.puzzle", "com.example.racing"));
        idle(200);
        boolean[] ready = {false};
        games.setListener(new MoreGameListener() {
            public void onMoreGameDidAppeared() { print("J12 more games appeared"); }
            public void onMoreGameDidDisappeared() { print("J12 more games closed"); }
            public void onMoreGameIconDowloaded() { ready[0] = true; }
        });
        games.download(MoreGames.LOAD_REMOTE);
        for (int i = 0; i < 100 && !ready[0]; i++) idle(50);
        print("J12 icons downloaded: " + games.getIconsPath() + ", button: " + games.getButtonImagePath());
        games.clickedMoreGameButton(1);
        Intent intent = shadowOf(app).getNextStartedActivity();
        print("J12 click opens " + intent.getDataString() + " in " + intent.getComponent().getPackageName());
        server.stop();
    }

    /** J5, J6, J8: the remote interstitial and rewarded ids preloaded and shown, the game told; interrupted, recovered. */
    static void fullScreenAds(Application app) {
        ExtendedAdsListener game = (ExtendedAdsListener) Proxy.newProxyInstance(app.getClassLoader(),
                new Class<?>[]{ExtendedAdsListener.class}, (proxy, method, args) -> {
                    print("J5/J6 game hears " + method.getName() + (args != null ? " " + Arrays.toString(args) : ""));
                    return null;
                });
        InterstitialAds.getInstance().setAdsListener(game);
        RewardedAds.getInstance().setAdsListener(game);
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(app);
        int firstEvent = firebase.events.size();
        AdsManager ads = AdsManager.getInstance();
        ads.preloadAd(AdType.AdTypeInterstitialAds.getValue());
        ads.preloadAd(AdType.AdTypeRewardedAds.getValue());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // one id requested a second
        print("J5 interstitial shown = " + ads.showAd(AdType.AdTypeInterstitialAds.getValue())
                + ", rewarded at once after = " + ads.showAd(AdType.AdTypeRewardedAds.getValue()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        HashMap<String, String> info = new HashMap<>();
        info.put("level", "3");
        print("J6 rewarded shown 2 s later = " + ads.showAdWithInfo(AdType.AdTypeRewardedAds.getValue(), info));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        firebase.events.subList(firstEvent, firebase.events.size())
                .forEach(e -> print("J10 Firebase got " + e.first + " " + e.second));
        ads.interruptAds();
        print("J8 interrupted, interstitial shown = " + ads.showAd(AdType.AdTypeInterstitialAds.getValue()));
        ads.recoveryAds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print("J8 recovered, interstitial shown = " + ads.showAd(AdType.AdTypeInterstitialAds.getValue()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static final String INTERSTITIAL_IDS = "DFP-/6499/example/interstitial,ADMOB-ca-app-pub-3940256099942544/1033173712";
    static final String BANNER_IDS = "ADMOB-ca-app-pub-3940256099942544/6300978111,DFP-/6499/example/banner";
    static final String REWARDED_IDS = "DFP-/6499/example/rewarded,ADMOB-ca-app-pub-3940256099942544/5224354917";
    static final String HOUSE_IDS = "DFP_CUSTOM_PROMO-/6499/example-house#10001";
    static FileServer houseCreatives;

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
        metaData(app, "GpIapKey", "the game's licence key");
        MkSDK.init(new MkSDK.Builder(activity).appPlatform(1).appStoreCode(32).debugMode(true)
                .needIAP(true).setApplication(app));
        print("J2 getInstance = " + MkSDK.getInstance() + ", platform " + MkSDK.getInstance().getAppPlatform());
        RemoteConfigStandIn.values.put("remote_config", "{\"Phone Interstitial\":\"" + INTERSTITIAL_IDS
                + "\",\"Phone Rewarded\":\"" + REWARDED_IDS + "\",\"Phone Banner\":\"" + BANNER_IDS
                + "\",\"Phone House Interstitial\":\"" + HOUSE_IDS + "\"}");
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
        houseCreatives = FileServer.start();
        houseCreatives.files.put("/puzzle.png", FileServer.png());
        GmaStandIn.customFormatTexts.put("target_txt", "[{\"uuid\":\"puzzle-1\",\"bundle_id\":\"com.example.puzzle\",\"rank\":1,"
                + "\"image_url\":\"" + houseCreatives.url("/puzzle.png") + "\",\"image_click_url\":\"market://details?id=com.example.puzzle\"}]");
    }

    /** J7: one house ad shown, its close button pressed once it appears, what happened printed. */
    static void houseAd(Application app, ActivityController<ExampleActivity> game) throws Exception {
        AdsManager.getInstance().preloadAd(AdType.AdTypeHouseInterstitialAds.getValue());
        for (int i = 0; i < 200 && !HouseInterstitialAds.getInstance().mInterstitial.isLoad(); i++) idle(50);
        print("J7 house ad loaded = " + HouseInterstitialAds.getInstance().mInterstitial.isLoad() + ", creative downloads " + houseCreatives.hits);
        print("J7 showAd = " + AdsManager.getInstance().showAd(AdType.AdTypeHouseInterstitialAds.getValue()));
        idle(50);
        Intent intent = shadowOf(app).getNextStartedActivity();
        game.pause();
        ActivityController<DfpCustomCrossVideoInterstitialActivity> ad = Robolectric.buildActivity(DfpCustomCrossVideoInterstitialActivity.class, intent).setup();
        game.stop();
        View close = ad.get().findViewById(R.id.imageClose);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        print("J7 opened " + intent.getComponent().getShortClassName() + ", close button shown = " + close.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the close button delay (common_key, else 10 s)
        print("J7 after 10 s, close button shown = " + close.isShown());
        close.performClick(); // the ad finishes, the game comes back
        ad.pause();
        game.start().resume();
        ad.stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        print("J7 events: " + FirebaseAnalytics.getInstance(app).events.stream().map(e -> e.first)
                .filter(e -> e.contains("vitial") || e.startsWith("interstitial_ads_")).collect(Collectors.joining(", ")));
        houseCreatives.stop();
    }

    /** J14: billing (stand-in: nothing is bought) was set up at the SDK start; the SKUs come from assets/iap-config.json. */
    static void iapSkus() {
        SSCIAPHelper iap = MkSDK.getInstance().getIAPHelper();
        print("J14 configured SKUs: inapp " + iap.getSkus(SSCIAPHelper.TYPE_INAPP) + ", subs " + iap.getSkus(SSCIAPHelper.TYPE_SUBS));
    }

    /** J17: the game again as a Unity game (platform 4); its listener prints what Unity hears. Keep it last. */
    static void unityGame(Application app) throws Exception {
        NetworkUtil.destroy(); // the Android game closed
        MkSDK.destroy();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        MkSDK.init(new MkSDK.Builder(activity).appPlatform(4).appStoreCode(32).needIAP(false).setApplication(app)
                .setUnityMessageListener((gameObject, method, json) -> print("J17 Unity hears " + method + " " + json)));
        MkSDK.getInstance().preProcess(activity);
        idle(300);
        NetworkUtil.getInstance().handleWindowFocusChanged(true);
        for (int i = 0; i < 100 && !InternalInterfaceManager.getInstance().isNetworkIsReady(); i++) idle(50);
        AdsManager ads = AdsManager.getInstance();
        ads.preloadAd(AdType.AdTypeInterstitialAds.getValue());
        ads.preloadAd(AdType.AdTypeRewardedAds.getValue());
        idle(300);
        print("J17 interstitial shown = " + ads.showAd(AdType.AdTypeInterstitialAds.getValue()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the player plays on
        print("J17 rewarded shown = " + ads.showAd(AdType.AdTypeRewardedAds.getValue()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** J15: one adult and one minor verified in the real-name dialog (identity service stand-in), and their rules. */
    static void realName(Application app, ExampleActivity activity) throws Exception {
        metaData(app, RealNameApiHelper.META_VERIFY_URL, IdentityServer.start());
        RealNameUserManager manager = RealNameUserManager.getInstance();
        manager.startWithGameWarning(); // the health warning for 3 s, then a guest is asked for name and ID
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        realNameDialog("张三", "11010519491231002X");
        manager.showPlayerList(true, null); // "new player": a second player verifies on this device
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.getChildAt(content.getChildCount() - 1).findViewById(R.id.realNameNew).performClick();
        idle(1500);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnOK).performClick();
        realNameDialog("小明", "110105201801010019");
        UserDatabase users = new UserDatabase(app);
        for (String id : new String[]{"11010519491231002X", "110105201801010019"}) {
            RealNameUser user = users.queryUserByPersonalID(id);
            print("J15 " + user.getRealName() + ": adult = " + user.isAdult() + ", rule now = " + manager.checkToggleAvoidDropInGame(user)
                    + " (90001 no limit, 90000 may play, 90002 curfew, 90004/90005 daily time used)");
        }
        users.close();
        print("J15 now in the 22:00-08:00 curfew = " + RealNameUserManager.isCurrentInTimeScope(22, 0, 8, 0));
        RealNameUserManager.destory(); // the minor starts the game again: welcome banner, then the minor's rule
        RealNameUserManager.getInstance().startWithGameWarning();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        idle(1500);
        print("J15 minor's dialog: " + ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_content)).getText());
        RealNameUserManager.destory();
    }

    static void realNameDialog(String name, String id) throws InterruptedException {
        idle(1500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.dialog_input_personal_id)).setText(id);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        print("J15 " + name + " " + id + " verified: " + !dialog.isShowing());
    }

    /** J4: the banner shown at the bottom, moved to the top, rotated once to the next loaded id, then removed. */
    static void banner(ExampleActivity activity) throws Exception {
        AdsManager ads = AdsManager.getInstance();
        int banner = AdType.AdTypeBannerAds.getValue();
        BannerAds.getInstance().setAdsListener((AdsListener) Proxy.newProxyInstance(activity.getClassLoader(),
                new Class<?>[]{AdsListener.class}, (proxy, method, args) -> {
                    print("J4 game hears " + method.getName());
                    return null;
                }));
        ViewGroup container = (ViewGroup) BannerAds.getInstance().mBanner.getAdView();
        Supplier<String> state = () -> "showing = " + ads.isBannerShowing() + ", on top: "
                + container.getChildAt(container.getChildCount() - 1).getClass().getSimpleName()
                + ", gravity 0x" + Integer.toHexString(((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        ads.setRefreshInterval(banner, 2);
        ads.preloadAd(banner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // one id preloaded per second
        ads.showAd(banner);
        print("J4 shown, " + state.get() + ", size " + ads.getAdBannerWidth(banner) + "x" + ads.getAdBannerHeight(banner) + " px");
        ads.setBannerPosition(banner, BannerAds.LAYOUT_TOP);
        print("J4 moved to the top, " + state.get());
        idle(2500);
        print("J4 after the 2 s refresh interval, " + state.get());
        ads.removeAd(banner);
        print("J4 removed, showing = " + ads.isBannerShowing() + ", in the activity = " + (container.getParent() != null));
    }
}
