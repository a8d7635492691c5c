/*
 * Puts a cached remote config on disk, then starts the SDK with PlatformCode 45 meta-data. It
 * checks that the interstitial ID comes from that cache, not from the config handed to startSdk.
 * The directory setup and the file write finish asynchronously, so each is awaited before the next
 * step. Up to 15 seconds are allowed for the SDK to report the network ready.
 */
package com.common.android.utils;

import static com.common.android.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.common.android.InternalInterfaceManager;
import com.common.android.SdkTestSupport;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** In China mode: the Aliyun config download cannot reach its host, so the cached config is used. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MkSDKChinaTest {
    /**
     * Differs from the ID handed to startSdk, so the assertion can tell which source was used.
     */
    private static final String CACHED = "DFP-/6499/cached_interstitial";

    @Test
    public void chinaStoreFallsBackToTheCachedConfig() {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.metaData(app, "PlatformCode", 45);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        // Presets PrivacyAgreed to yes in the Local preferences before the SDK starts.
        app.getSharedPreferences("Local", 0).edit().putString("PrivacyAgreed", "yes").commit();
        BaseInternalManager.initAppDirs(app, null); // a config cached by an earlier run
        // initAppDirs sets APP_FILES_DIR asynchronously, and the file save below needs it.
        assertTrue(idleUntil(() -> BaseInternalManager.APP_FILES_DIR != null, 2000));
        BaseInternalManager.saveLocalValueToFile(app, "remote_config", "{\"Phone Interstitial\":\"" + CACHED + "\"}");
        // Waits until the saved config can be read back, so it is on disk before the SDK starts.
        assertTrue(idleUntil(() -> BaseInternalManager.getLocalValueFromFile(app, "remote_config") != null, 2000));

        SdkTestSupport.startSdk(1, "remote_config", "{\"Phone Interstitial\":\"DFP-/6499/firebase_interstitial\"}");
        // With PlatformCode 45 the SDK is expected to report CN mode.
        assertTrue(InternalInterfaceManager.getInstance().isCN());
        assertTrue(idleUntil(() -> InternalInterfaceManager.getInstance().isNetworkIsReady(), 15000));
        assertEquals(CACHED, AdsManager.getInstance().getRemoteConfig().getAdsIds(app, AdType.AdTypeInterstitialAds));
    }
}
