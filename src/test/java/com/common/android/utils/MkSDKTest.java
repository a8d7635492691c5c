/*
 * Checks that MkSDK refuses getInstance before init. A started SDK must report its platform and
 * store code and hand the remote config to AdsManager, which also writes it to file. destroy must
 * reset the ads singleton. A second test pins the cached type that getCachedTypeByKey reports for
 * three keys.
 */
package com.common.android.utils;

import static com.common.android.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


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

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MkSDKTest {
    private static final String IDS = "DFP-/6499/example/interstitial";

    @Test
    public void builtSdkStartsAndRemoteConfigSetsUpAds() {
        try {
            // Any RuntimeException counts as the expected refusal.
            MkSDK.getInstance();
            fail("getInstance before init must throw");
        } catch (RuntimeException expected) {
        }
        SdkTestSupport.startSdk(1, "remote_config", "{\"Phone Interstitial\":\"" + IDS + "\"}", "enable_ads_event", "1");
        assertEquals(1, MkSDK.getInstance().getAppPlatform());
        // 32 is not passed here, so it comes from startSdk's defaults.
        assertEquals(32, MkSDK.getInstance().getAppStoreCode());
        AdsManager ads = AdsManager.getInstance();
        assertTrue(idleUntil(() -> ads.getRemoteConfig() != null, 3000));
        assertEquals(IDS, ads.getRemoteConfig().getAdsIds(RuntimeEnvironment.getApplication(), AdType.AdTypeInterstitialAds));
        // String.valueOf turns a missing value into the text null, so the poll keeps waiting
        // instead of throwing until the file holds the IDs.
        assertTrue(idleUntil(() -> String.valueOf(BaseInternalManager.getLocalValueFromFile("remote_config")).contains(IDS), 3000));

        MkSDK.destroy();
        CustomActivityManager.getInstance().setApplication(RuntimeEnvironment.getApplication()); // the game's, still
        // After destroy, getInstance builds a new AdsManager rather than returning the old one.
        assertNotSame(ads, AdsManager.getInstance());
    }

    @Test
    public void cachedTypeSaysFileOrPreferences() {
        assertEquals(1, MkSDK.getCachedTypeByKey("tag_for_child"));
        assertEquals(1, MkSDK.getCachedTypeByKey("common_key3"));
        assertEquals(2, MkSDK.getCachedTypeByKey("enable_ads_event"));
    }
}
