package com.common.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.common.android.ads.platform.multiple.AdUnitEntry;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.MkAdBasePlugin;
import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.callback.MkAdPluginListener;
import com.common.android.beans.CommonKeyBean;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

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
}
