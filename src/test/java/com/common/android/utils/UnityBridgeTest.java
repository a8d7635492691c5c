package com.common.android.utils;

import static com.common.android.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.common.android.SdkTestSupport;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.base.application.BaseApplication;
import com.common.android.iap.SSCIAPHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class UnityBridgeTest {

    @Test
    public void unityGameHearsNetworkMoreGamesAdsAndRewards() throws Exception {
        // Copy-on-write, so listener calls from another thread can append while the test reads the
        // list.
        List<String> heard = new CopyOnWriteArrayList<>();
        UnityMessageListener unity = (gameObject, method, json) -> heard.add(method + " " + json);
        // The remote config maps the phone interstitial and rewarded placements to AdMob units;
        // the ad_id values expected below are those values without the ADMOB- prefix.
        SdkTestSupport.startSdk(sdk -> sdk.setUnityMessageListener(unity), 4, "remote_config",
                "{\"Phone Interstitial\":\"ADMOB-inter\",\"Phone Rewarded\":\"ADMOB-reward\"}");
        Method unityIsReady = MkSDK.class.getDeclaredMethod("unityIsReady"); // the Unity engine calls it through JNI
        unityIsReady.setAccessible(true);
        unityIsReady.invoke(MkSDK.getInstance());
        // Asserted without idling: this message reaches the listener during the invoke itself.
        assertTrue(heard.contains("OnNetworkStatus {\"available\":\"1\"}"));
        assertTrue(idleUntil(() -> heard.contains("OnMoreGameDownloadImagesFinished icons download finished"), 3000));

        AdsManager ads = AdsManager.getInstance();
        ads.preloadAd(AdType.AdTypeInterstitialAds.getValue());
        ads.preloadAd(AdType.AdTypeRewardedAds.getValue());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ads.showAd(AdType.AdTypeInterstitialAds.getValue()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ads.showAd(AdType.AdTypeRewardedAds.getValue()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The list itself is the failure message; ad_type 1 is the interstitial and 2 the rewarded
        // ad.
        assertTrue(heard.toString(), heard.containsAll(List.of("OnAdsExpanded {\"ad_type\":\"1\",\"ad_id\":\"inter\"}",
                "OnAdsCollapsed {\"ad_type\":\"1\"}", "OnAdsExpanded {\"ad_type\":\"2\",\"ad_id\":\"reward\"}",
                "OnAdsCollapsed {\"ad_type\":\"2\"}")));
        assertTrue(heard.stream().anyMatch(m -> m.startsWith("OnRewarded") && m.endsWith("\"amount\":\"1\",\"isskipped\":\"0\"}")));

        // One-element array, so the anonymous helper can keep the listener it receives.
        UnityMessageListener[] iapHeard = {null};
        MkSDK.getInstance().mIAPHelper = new SSCIAPHelper(RuntimeEnvironment.getApplication()) {
            @Override
            public void setUnityMessageListener(UnityMessageListener listener) {
                iapHeard[0] = listener;
            }
        };
        // Setting the listener again must pass the very same object on to the current IAP helper.
        MkSDK.getInstance().setUnityMessageListener(unity);
        assertSame(unity, iapHeard[0]);
    }
}
