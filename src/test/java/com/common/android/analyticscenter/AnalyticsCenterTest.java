/*
 * Checks the analytics path without starting the SDK: AdsMsg helpers and AnalyticsCenter calls end
 * up as recorded FirebaseAnalytics events, and DebugUtil shows toasts. setUp clears the recorded
 * events and the AdsMsg per-id count maps and enables ad events. It then recreates AnalyticsCenter
 * with a session started with 64, and makes sure application meta-data exists without the
 * DisableAllToastInDebugMode key, so every test starts from the same state.
 */
package com.common.android.analyticscenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import com.common.android.ads.platform.AdsMsg;
import com.common.android.analyticscenter.utils.DebugUtil;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsCenterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(app);

    @Before
    public void setUp() {
        firebase.events.clear();
        // These count maps are static, so counts left over from an earlier test would shift the
        // ADS_NUMBER values checked below.
        AdsMsg.REQUEST_EVENT_COUNT_MAP.clear();
        AdsMsg.LOADED_EVENT_COUNT_MAP.clear();
        AdsMsg.LOAD_FAILED_EVENT_COUNT_MAP.clear();
        AdsMsg.enableAdsEvent();
        AnalyticsCenter.destroy();
        AnalyticsCenter.getInstace().startSession(app, 64);
        CustomActivityManager.getInstance().filterAllInAppActivities(app);
        // Robolectric can leave the meta-data bundle null, so one is created; the remove here and
        // the later putBoolean then always have a bundle to work on.
        if (AppUtils.getApplicationMetaData(app) == null) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData = new Bundle();
        }
        AppUtils.getApplicationMetaData(app).remove("DisableAllToastInDebugMode");
    }

    /**
     * The names of the recorded events, in the order they were sent.
     */
    private List<String> sent() {
        List<String> names = new ArrayList<>();
        for (Pair<String, Bundle> e : firebase.events) names.add(e.first);
        return names;
    }

    private Bundle params(int i) {
        return firebase.events.get(i).second;
    }

    @Test
    public void adsMsgEventsReachFirebaseWithCountsPerAdId() {
        AdsMsg.sendAdPlacementEvent("interstitial", 3);
        AdsMsg.sendAdRequestEvent("interstitial_", "id1");
        AdsMsg.sendAdRequestEvent("interstitial_", "id1");
        AdsMsg.sendAdRequestEvent("interstitial_", "id2");
        AdsMsg.sendAdLoadedEvent("interstitial_", "id1");
        AdsMsg.sendAdLoadFailedEvent("reward_", "id3", new Bundle());
        HashMap<String, String> extra = new HashMap<>();
        extra.put("scene", "menu");
        AdsMsg.sendAdsShowStatusEventWithExtra("interstitial_ads_showed", null, 1, "id1", extra);
        AdsMsg.sendAdsEvent("ads_clicked", "id1");
        assertEquals(Arrays.asList("interstitial_ads_placement", "interstitial_ads_request", "interstitial_ads_request",
                "interstitial_ads_request", "interstitial_ads_loaded", "reward_ads_loaded_failed",
                "interstitial_ads_showed", "ads_clicked"), sent());
        // ADS_NUMBER per event: the placement carries its given 3; requests count per id (id1 1,
        // id1 2, id2 1); loaded and load-failed each start at 1 in their own map; the show event
        // carries the 1 it is passed. The eighth event, ads_clicked, is not checked here.
        int[] numbers = {3, 1, 2, 1, 1, 1, 1};
        for (int i = 0; i < numbers.length; i++) {
            assertEquals(numbers[i], params(i).getInt(AdsMsg.ADS_NUMBER));
            assertTrue(params(i).containsKey(AdsMsg.TIME_INTERVAL));
        }
        // Event 3 is the request for id2, which carries id2 as its ad id.
        assertEquals("id2", params(3).getString(AdsMsg.AD_ID_KEY));
        assertEquals("menu", params(6).getString("scene"));
        assertEquals("id1", params(7).getString(AdsMsg.AD_ID_KEY));
    }

    @Test
    public void disabledAdsEventsSendNothing() {
        // With ad events disabled, each of these helpers sends nothing, plain sendAdsEvent
        // included.
        AdsMsg.disableAdsEvent();
        AdsMsg.sendAdPlacementEvent("interstitial", 1);
        AdsMsg.sendAdRequestEvent("interstitial_", "id1");
        AdsMsg.sendAdsEvent("ads_clicked", "id1");
        AdsMsg.sendAdsShowStatusEvent("interstitial_ads_showed", null, 1);
        assertTrue(sent().isEmpty());
    }

    @Test
    public void excludedAndReservedEventsAreDropped() throws Exception {
        BaseInternalManager.APP_FILES_DIR = app.getFilesDir();
        BaseInternalManager.saveLocalValueToFile(app, "exclude_events", "[\"level_up\"]");
        // Polls up to 100 times, 20 ms apart, until the saved value can be read back, since the
        // sync below reads the list from that file.
        for (int i = 0; i < 100 && BaseInternalManager.getLocalValueFromFile(app, "exclude_events") == null; i++) {
            Thread.sleep(20);
        }
        AnalyticsCenter center = AnalyticsCenter.getInstace();
        center.updateEventsExcludeListSync();
        center.sendEvent("level_up", "5");
        // level_up is on the exclude list; level_done goes through with action 5 and value 7. Of
        // the names sent straight to Firebase, only app and start get through, and the other three
        // are dropped.
        center.sendEvent("level_done", "5", null, 7);
        for (String name : new String[]{"app_versions_2", "my_session_start", "iap_buy", "app", "start"}) {
            center.sendEvent2Firebase(name, new Bundle());
        }
        assertEquals(Arrays.asList("level_done", "app", "start"), sent());
        assertEquals("5", params(0).getString("action"));
        assertEquals(7, params(0).getLong("value"));
    }

    @Test
    public void debugUtilToastsUnlessDisabledByMetaData() {
        // Each log call made with debug set to true shows a toast with its text; checkSdkInitInfo
        // lists the platforms of the given list, one per line.
        List<Integer> firebaseOnly = Arrays.asList(64);
        DebugUtil.logEvent(app, firebaseOnly, true, "game", "win", "lv1", 1);
        assertEquals("SendEvent(c:game,a:win,l:lv1)", ShadowToast.getTextOfLatestToast());
        DebugUtil.logScreenEvent(app, firebaseOnly, true, "menu");
        assertEquals("SendScreenEvent:menu", ShadowToast.getTextOfLatestToast());
        DebugUtil.checkSdkInitInfo(app, firebaseOnly, true);
        assertEquals("Firebase\n", ShadowToast.getTextOfLatestToast());

        // Once the meta-data flag is set, no new toast appears, and the count stays at the three
        // shown above.
        AppUtils.getApplicationMetaData(app).putBoolean("DisableAllToastInDebugMode", true);
        DebugUtil.logScreenEvent(app, firebaseOnly, true, "shop");
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void debugModeToastsEventsOutsideTheToastExcludeList() {
        AnalyticsCenter center = AnalyticsCenter.getInstace();
        // In debug mode sendEvent shows a toast, but the ad request event makes none, so there is
        // one toast while two events are recorded.
        center.setDebugMode(true);
        center.sendEvent("level_up", "5");
        assertEquals("SendEvent(c:level_up,a:5,l:)", ShadowToast.getTextOfLatestToast());
        center.sendAdsEvents("interstitial_ads_request", "id1");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(2, firebase.events.size());
    }
}
