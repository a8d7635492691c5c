/*
 * Exercises interstitial and rewarded slots that are configured through remote config rather than
 * meta-data. The SDK starts with a message listener that records each method name followed by its
 * JSON. It also gets an interstitial waterfall whose DFP id never fills, a rewarded DFP id and a
 * child-directed tag. The test preloads both slots, checks which ids become ready, and shows each
 * one, checking the messages and Firebase events this produces. Finally, after AdsManager.destroy,
 * HouseInterstitialAds hands out a new instance.
 */
package com.common.android.ads;

import static android.os.Looper.getMainLooper;
import static com.common.android.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.common.android.SdkTestSupport;
import com.common.android.ads.platform.multiple.MkMultipleInterstitials;
import com.common.android.base.AdDFF;
import com.common.android.base.application.BaseApplication;
import com.google.android.gms.ads.GmaStandIn;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** A Unity game's interstitials and rewarded ads, from remote config, through AdsManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class FullScreenAdsTest {
    /**
     * BAD appears twice in the interstitial waterfall, before and after INTER, and it is put in
     * GmaStandIn.noFillUnits so that its loads fail.
     */
    private static final String BAD = "/6499/inter_no_fill", INTER = "ca-app-pub-1/inter", REWARDED = "/6499/rewarded";
    /**
     * The numeric slot values that AdsManager takes for these two ad types.
     */
    private static final int INTERSTITIAL = AdType.AdTypeInterstitialAds.getValue();
    private static final int REWARD = AdType.AdTypeRewardedAds.getValue();

    @Test
    public void unityGameShowsInterstitialAndRewardedAds() {
        List<String> unity = new CopyOnWriteArrayList<>();
        GmaStandIn.noFillUnits.add(BAD);
        // The listener turns \/ back into /, so the ids, which contain slashes, can be matched
        // literally in the assertions below.
        SdkTestSupport.startSdk(sdk -> sdk.setUnityMessageListener(
                (object, method, json) -> unity.add(method + json.replace("\\/", "/"))), 4,
                "remote_config", "{\"Phone Interstitial\":\"DFP-" + BAD + ",ADMOB-" + INTER + ",DFP-" + BAD + "\","
                        + "\"Phone Rewarded\":\"DFP-" + REWARDED + "\"}", "enable_ads_event", "1",
                "tag_for_child", "{\"tag_for_child_directed_treatment\":1,\"max_ad_content_rating\":\"G\"}");
        assertEquals(1, AdDFF.getInstance().getTagForChildDirectedTreatment()); // remote tag_for_child, from its file
        assertEquals("G", AdDFF.getInstance().getMaxAdContentRating());

        AdsManager ads = AdsManager.getInstance();
        ads.preloadAd(INTERSTITIAL);
        ads.preloadAd(REWARD);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2)); // one id requested a second
        // Three listed entries (BAD, INTER, BAD) hold two distinct ids, so the item list has size
        // 2.
        assertEquals(2, MkMultipleInterstitials.getInstance().getAdItemList().size()); // the repeated id built once
        // the DFP id fails: the next id (ADMOB) is the one ready
        assertTrue(idleUntil(() -> INTER.equals(InterstitialAds.getInstance().mInterstitial.getAdId())
                && REWARDED.equals(RewardedAds.getInstance().mInterstitial.getAdId()), 3000));

        assertTrue(ads.showAd(INTERSTITIAL));
        assertFalse(ads.showAd(REWARD)); // loaded, but within 2 s of a show: refused
        // 400 ms lets the expand and collapse messages of the shown interstitial arrive; the
        // collapse message carries only ad_type, and afterwards the slot loads INTER again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(unity.contains("OnAdsExpanded{\"ad_type\":\"1\",\"ad_id\":\"" + INTER + "\"}"));
        assertTrue(unity.contains("OnAdsCollapsed{\"ad_type\":\"1\"}"));
        assertTrue(idleUntil(() -> INTER.equals(InterstitialAds.getInstance().mInterstitial.getAdId()), 3000)); // again

        // Two more seconds take looper time out of the post-show window, so this rewarded show is
        // accepted.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ads.showAdWithInfo(REWARD, new HashMap<>(Map.of("level", "3"))));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        // The reward message uses the rewarded unit id as item_name, with amount 1 and isskipped
        // 0.
        assertTrue(unity.contains(
                "OnRewarded{\"item_name\":\"" + REWARDED + "\",\"amount\":\"1\",\"isskipped\":\"0\"}"));
        // Only the event names are compared, and with containsAll, so their order and any extra
        // events do not matter; the loaded_failed event comes from the BAD id.
        List<String> events = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events.stream()
                .map(e -> e.first).collect(Collectors.toList());
        assertTrue(events.containsAll(List.of("interstitial_ads_loaded_failed", "interstitial_ads_showed",
                "interstitial_ads_closed", "reward_ads_showed", "reward_ads_closed", "ads_showed", "ads_closed")));

        HouseInterstitialAds house = HouseInterstitialAds.getInstance();
        AdsManager.destroy(); // releases the house interstitials too
        assertNotSame(house, HouseInterstitialAds.getInstance());
    }
}
