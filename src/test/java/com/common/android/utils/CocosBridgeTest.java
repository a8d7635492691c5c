/*
 * Starts the SDK with app platform 2 and checks that it wires the JNI ad and more-games bridges
 * instead of the Java interstitial manager. The configurer given to startSdk turns on debug mode
 * and registers a more-games listener before start; the trailing strings form a remote_config
 * key/value pair. Afterwards the IAP helper is swapped for a stub, so setupNativeEnvironment can
 * be seen to reach it.
 */
package com.common.android.utils;

import static com.common.android.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.common.android.SdkTestSupport;
import com.common.android.ads.InterstitialAds;
import com.common.android.ads.jni.AdsJni;
import com.common.android.ads.jni.BannerAdsJni;
import com.common.android.ads.jni.HouseInterstitialAdsJni;
import com.common.android.ads.jni.InterstitialAdsJni;
import com.common.android.ads.jni.RewardedAdsJni;
import com.common.android.base.application.BaseApplication;
import com.common.android.iap.SSCIAPHelper;
import com.common.android.moregame.MoreGameListener;
import com.common.android.moregame.MoreGames;
import com.common.android.moregame.MoreGamesJni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class CocosBridgeTest {
    @Test
    public void cocosGameGetsTheJniBridges() {
        // An array so the listener's callback can set it; it is polled at the end of the ads
        // checks.
        boolean[] iconsReady = {false};
        SdkTestSupport.startSdk(sdk -> {
            sdk.setDebugMode(true);
            MoreGamesJni.getInstance().setListener(new MoreGameListener() {
                public void onMoreGameDidAppeared() { }
                public void onMoreGameDidDisappeared() { }
                public void onMoreGameIconDowloaded() { iconsReady[0] = true; }
            });
        }, 2, "remote_config", "{\"Phone Interstitial\":\"DFP-/6499/example/interstitial\"}");

        for (AdsJni jni : new AdsJni[]{BannerAdsJni.getInstance(), InterstitialAdsJni.getInstance(), RewardedAdsJni.getInstance()}) {
            assertTrue(jni.isInited() && jni.isDebugMode());
        }
        assertTrue(HouseInterstitialAdsJni.getInstance().isDebugMode());
        // Under this platform the Java-side InterstitialAds singleton is expected to stay
        // uninitialised.
        assertFalse(InterstitialAds.getInstance().isInited());
        assertTrue(MoreGames.getInstance() instanceof MoreGamesJni);
        // Icons download asynchronously; up to three seconds are allowed.
        assertTrue(idleUntil(() -> iconsReady[0], 3000));

        boolean[] nativeEnv = {false};
        // The subclass only records the call, so the assertion shows setupNativeEnvironment goes
        // through whatever helper mIAPHelper currently holds.
        MkSDK.getInstance().mIAPHelper = new SSCIAPHelper(RuntimeEnvironment.getApplication()) {
            @Override
            public void initNativeEnv() {
                nativeEnv[0] = true;
            }
        };
        MkSDK.getInstance().setupNativeEnvironment();
        assertTrue(nativeEnv[0]);
    }
}
