package com.common.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.MkSDK;
import com.common.android.utils.NetworkUtil;
import com.google.firebase.remoteconfig.RemoteConfigStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** What the tests share: the game's meta-data, waiting with the main looper idled, and the SDK started as a game does. */
public final class SdkTestSupport {

    /** Sets the game's manifest meta-data (AppUtils keeps one Bundle for the process). */
    public static void metaData(Context ctx, String key, Object value) {
        // When the package has no meta-data yet, an empty Bundle is put on it and read back, so
        // the puts below land in the Bundle AppUtils returns.
        Bundle meta = AppUtils.getApplicationMetaData(ctx);
        if (meta == null) {
            shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName())
                    .applicationInfo.metaData = new Bundle();
            meta = AppUtils.getApplicationMetaData(ctx);
        }
        // Null removes the key. Integer and Boolean keep their types; anything else is stored as
        // its string form.
        if (value == null) meta.remove(key);
        else if (value instanceof Integer) meta.putInt(key, (Integer) value);
        else if (value instanceof Boolean) meta.putBoolean(key, (Boolean) value);
        else meta.putString(key, String.valueOf(value));
    }

    /** Idles the main looper until the condition holds or maxMs pass; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long maxMs) {
        // Idles before the first check, so the condition is tested at least once even with maxMs
        // 0. The time is wall-clock, with 20 ms sleeps between tries. An interrupt counts as a
        // timeout.
        long end = System.currentTimeMillis() + maxMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The device has Google Play services (MkSDK checks it before setting up the native environment). */
    public static void installPlayServices(Context ctx) {
        PackageInfo gms = new PackageInfo();
        // Only the package name is set.
        gms.packageName = "com.google.android.gms";
        shadowOf(ctx.getPackageManager()).installPackage(gms);
    }

    /** The device has Google Play, which opens market:// pages. */
    public static void installPlayStore(Context ctx) {
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    /**
     * Builds the SDK (platform, store 32, no IAP) with the given remote config values, starts the game's activity,
     * runs the first-run flow and waits until the game is told the network is ready.
     */
    public static Activity startSdk(int platform, String... remoteKeyValues) {
        return startSdk(sdk -> { }, platform, remoteKeyValues);
    }

    /** As above; the game's own calls on the built SDK (listeners, setters) run before the first-run flow. */
    public static Activity startSdk(Consumer<MkSDK> game, int platform, String... remoteKeyValues) {
        Application app = RuntimeEnvironment.getApplication();
        installPlayServices(app);
        // Cleared so no remote value carries over from an earlier test.
        RemoteConfigStandIn.values.clear();
        // Read as key, value pairs; an odd last item is ignored.
        for (int i = 0; i + 1 < remoteKeyValues.length; i += 2) {
            RemoteConfigStandIn.values.put(remoteKeyValues[i], remoteKeyValues[i + 1]);
        }
        // Made first because the Builder takes the activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MkSDK.init(new MkSDK.Builder(activity).appPlatform(platform).appStoreCode(32).needIAP(false)
                .setApplication(app));
        // Runs before preProcess, so the game's listeners are in place for the first run.
        game.accept(MkSDK.getInstance());
        MkSDK.getInstance().preProcess(activity);
        // The focus change below is sent only once NetworkUtil allows checks and has its listener.
        idleUntil(() -> NetworkUtil.getInstance().isAllowedToCheckNetwork() && NetworkUtil.getInstance().getNetworkListener() != null, 3000);
        NetworkUtil.getInstance().handleWindowFocusChanged(true);
        // The outcome is not checked here; a test that needs the network ready asserts that
        // itself.
        idleUntil(() -> InternalInterfaceManager.getInstance().isNetworkIsReady(), 8000);
        return activity;
    }

    /** The SDK's file cache (app dirs ready) holds the value under the key, as the game's last run left it. */
    public static void cacheFile(String key, String value) {
        // The directories may be set later than this call, hence the wait for APP_FILES_DIR.
        BaseInternalManager.initAppDirs(RuntimeEnvironment.getApplication(), null);
        idleUntil(() -> BaseInternalManager.APP_FILES_DIR != null, 2000);
        BaseInternalManager.saveLocalValueToFile(key, value);
        // Waits until the value reads back, so the write has landed before the test goes on. A
        // null value would throw here.
        idleUntil(() -> value.equals(BaseInternalManager.getLocalValueFromFile(key)), 2000);
    }
}
