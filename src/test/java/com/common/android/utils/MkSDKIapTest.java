/*
 * Starts the SDK with purchases enabled and store code 32, and checks where SSCIAPHelper gets its
 * product lists. They come from assets, from a cached iap_config that replaces them, or nowhere
 * when the GpIapKey meta-data is missing. Each test destroys any earlier MkSDK before init and
 * idles the main looper once, so billing's reply is handled before the lists are read. Stub
 * helpers and listeners check that MkSDK hands a game's IAP listener through, and that a
 * builder-supplied message listener is wired before the platform is set.
 */
package com.common.android.utils;

import static com.common.android.SdkTestSupport.cacheFile;
import static com.common.android.SdkTestSupport.metaData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import com.common.android.InternalInterfaceManager;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.iap.AndroidIAPListener;
import com.common.android.iap.SSCIAPHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MkSDKIapTest {

    /** A Google Play game with IAP: the cached iap_config (or none), the GpIapKey meta-data, the SDK built, billing answered. */
    private static SSCIAPHelper startWithIap(boolean withKey, String cachedIapConfig) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Drops the singleton left by an earlier test, so init builds a new SDK.
        MkSDK.destroy();
        CustomActivityManager.getInstance().setApplication(app);
        // An empty string stands for no cached config, and the asset lists are used instead.
        cacheFile("iap_config", cachedIapConfig);
        // Null leaves the key out, which the last test expects to yield only a warning.
        metaData(app, "GpIapKey", withKey ? "the game's licence key" : null);
        MkSDK.init(new MkSDK.Builder(app).appStoreCode(32).needIAP(true).setApplication(app));
        shadowOf(Looper.getMainLooper()).idle(); // billing answers
        return MkSDK.getInstance().getIAPHelper();
    }

    @Test
    public void billingSetUpConfiguresAssetSkusAndTakesTheGamesListener() throws Exception {
        // With no cache, in-app products and subscriptions come from the asset config in the order
        // listed there.
        SSCIAPHelper helper = startWithIap(true, "");
        assertEquals(Arrays.asList("remove_ads", "coins_500"), helper.getSkus(SSCIAPHelper.TYPE_INAPP));
        assertEquals(Collections.singletonList("vip_weekly"), helper.getSkus(SSCIAPHelper.TYPE_SUBS));

        AndroidIAPListener[] handed = {null};
        // The stub records what it is handed, so the assertion shows MkSDK passes on the very same
        // listener object.
        MkSDK.getInstance().mIAPHelper = new SSCIAPHelper(RuntimeEnvironment.getApplication()) {
            @Override
            public void setAndroidIapListener(AndroidIAPListener listener) {
                handed[0] = listener;
            }
        };
        AndroidIAPListener game = new AndroidIAPListener() {
        };
        MkSDK.getInstance().setAndroidNativeIapListener(game);
        assertSame(game, handed[0]);
    }

    @Test
    public void skusAreConfiguredFromInitAloneBeforePreProcess() {
        Application app = RuntimeEnvironment.getApplication();
        MkSDK.destroy();
        // Even with no files directory, init alone must produce the subscription list asserted
        // below.
        BaseInternalManager.APP_FILES_DIR = null; // set up by preProcess, which the game calls later
        metaData(app, "GpIapKey", "the game's licence key");
        MkSDK.init(new MkSDK.Builder(app).appStoreCode(32).needIAP(true).setApplication(app));
        shadowOf(Looper.getMainLooper()).idle(); // billing answers
        assertEquals(Collections.singletonList("vip_weekly"), MkSDK.getInstance().getIAPHelper().getSkus(SSCIAPHelper.TYPE_SUBS));
    }

    /** A Unity game's listener handed to the Builder, before the platform is set and billing is made, hears the SDK. */
    @Test
    public void unityListenerFromTheBuilderHearsTheSdk() {
        Application app = RuntimeEnvironment.getApplication();
        MkSDK.destroy();
        CustomActivityManager.getInstance().setApplication(app);
        List<String> unity = new CopyOnWriteArrayList<>();
        // The listener is set on the builder before appPlatform(4), and that order is what this
        // test covers.
        MkSDK.init(new MkSDK.Builder(app).setUnityMessageListener((object, method, json) -> unity.add(method))
                .appPlatform(4).appStoreCode(32).needIAP(true).setApplication(app));
        // Delivery is checked straight after the call with no looper idling, so the message must
        // reach the listener synchronously, exactly once.
        InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
        assertEquals(Collections.singletonList("OnNetworkStatus"), unity);
    }

    @Test
    public void cachedIapConfigWinsOverAssets() throws Exception {
        // This cached config lists only in-app products.
        SSCIAPHelper helper = startWithIap(true, "{\"inapp\":[\"cached_pack\"]}");
        assertEquals(Collections.singletonList("cached_pack"), helper.getSkus(SSCIAPHelper.TYPE_INAPP));
        // Subscriptions are empty rather than taken from assets, so a cached config replaces the
        // asset lists as a whole instead of merging with them.
        assertTrue(helper.getSkus(SSCIAPHelper.TYPE_SUBS).isEmpty());
    }

    @Test
    public void withoutGpIapKeyOnlyTheWarning() throws Exception {
        SSCIAPHelper helper = startWithIap(false, "");
        // Without the key no products are configured, and the helper logs a warning under its own
        // tag that names the missing key.
        assertTrue(helper.getSkus(SSCIAPHelper.TYPE_INAPP).isEmpty());
        assertTrue(ShadowLog.getLogsForTag("SSCIAPHelper").stream()
                .anyMatch(log -> log.type == Log.WARN && log.msg.contains("'GpIapKey'")));
    }
}
