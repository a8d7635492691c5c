/*
 * Two Robolectric tests of AdsManager's request queues. The first starts the SDK with two
 * interstitial ids, lets the first fail, and follows it through its queue, interruptAds, the app
 * going to the background, recoveryAds and the return to the foreground. The second caches four
 * rewarded ads and checks which queue each lands in, first by the local rule, then by a remote
 * index list.
 */
package com.common.android.ads;

import static android.os.Looper.getMainLooper;
import static com.common.android.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import com.common.android.SdkTestSupport;
import com.common.android.ads.platform.multiple.AdVendor;
import com.common.android.ads.platform.multiple.MkFullScreenAd;
import com.common.android.ads.platform.multiple.MkMultipleInterstitials;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.google.android.gms.ads.GmaStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

/** Failed ads wait in request queues; interruption and the app in the background stop requests. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class AdQueueTest {
    /**
     * Named first in the remote config, so it is item 0 of the interstitial list.
     */
    private static final String A = "/6499/queue_a";

    @Test
    public void failedAdIsRequestedAgainByItsQueueTimerOnlyWhenRunningAndInForeground() {
        // Added before startSdk so A's very first request ends with no ad, which puts it in a
        // queue.
        GmaStandIn.noFillUnits.add(A);
        // Both queue timers are 1, short enough that a queue retry falls inside the 2 to 3 second
        // waits below.
        Activity activity = SdkTestSupport.startSdk(1, "remote_config", "{\"Phone Interstitial\":\"DFP-" + A
                + ",ADMOB-ca-app-pub-1/queue_b\",\"interstitial_queue_timer1\":1,\"interstitial_queue_timer2\":1}");
        AdsManager ads = AdsManager.getInstance();
        ads.preloadAd(AdType.AdTypeInterstitialAds.getValue());
        // Lets the preload requests run and A's failure arrive.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        MkFullScreenAd a = MkMultipleInterstitials.getInstance().getAdItemList().get(0);
        assertTrue(idleUntil(() -> ads.checkContainedInQueue(a, 2), 2000)); // no index list: queue 2
        // The second id still loads, so the list as a whole counts as loaded.
        assertTrue(idleUntil(() -> MkMultipleInterstitials.getInstance().isLoad(), 2000)); // the other id

        ads.interruptAds();
        // From here A would fill, so A staying unloaded below can only mean no request was made.
        GmaStandIn.noFillUnits.clear();
        assertFalse(ads.showAd(AdType.AdTypeInterstitialAds.getValue())); // shows are stopped
        assertFalse(idleUntil(a::isLoaded, 2500)); // and so are the queue timers

        Instrumentation app = InstrumentationRegistry.getInstrumentation();
        // With BaseApplication as the application, pause and stop drop the count of started
        // activities to zero.
        app.callActivityOnPause(activity);
        app.callActivityOnStop(activity); // to the background
        ads.recoveryAds(); // timers and requests back, but paused ads request nothing
        assertFalse(idleUntil(a::isLoaded, 2500));
        app.callActivityOnStart(activity);
        app.callActivityOnResume(activity);
        // Only once the activity is started and resumed again does the queue timer ask for A.
        assertTrue(idleUntil(a::isLoaded, 3000)); // requested again by the queue timer
        // A loaded ad leaves the queue it waited in.
        assertFalse(ads.checkContainedInQueue(a, 2));
        assertTrue(ads.showAd(AdType.AdTypeInterstitialAds.getValue()));
    }

    @Test
    public void queueOneTakesTheFirstHalfPlusOneOrTheRemoteIndexList() {
        // Gives CustomActivityManager the application without starting the SDK, so ads can be
        // built below.
        CustomActivityManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        AdsManager ads = AdsManager.getInstance();
        // With no remote config the local rule applies: of 4 ads the first 4 / 2 + 1 = 3 go to
        // queue 1 and the last to queue 2.
        ads.setRemoteConfig(null);
        assertEquals("[1, 1, 1, 2]", queues(ads)); // no remote ids: local rule
        // The index list counts from 1: positions 2 and 4 are items 1 and 3, giving queue 1 to
        // those and queue 2 to items 0 and 2.
        ads.setRemoteConfig(AppUtils.fromJson("{\"Phone Rewarded\":\"DFP-/1/r\",\"reward_in_q1_indexs\":[2,4]}",
                AdsRemoteConfig.class));
        assertEquals("[2, 1, 2, 1]", queues(ads));
    }

    /** Caches four rewarded ads of one list and tells the queue each went to. */
    private static String queues(AdsManager ads) {
        int[] queue = new int[4];
        for (int i = 0; i < 4; i++) {
            MkFullScreenAd ad = new MkFullScreenAd.Builder(RuntimeEnvironment.getApplication()).setAdVendor(AdVendor.DFP)
                    .setAdID("/1/r" + i).setIndex(i).setAdType(AdType.AdTypeRewardedAds).build();
            // The first argument is the size of the list the ad belongs to.
            ads.cacheToQueue(4, ad);
            // 0 means the ad went into neither queue.
            queue[i] = ads.checkContainedInQueue(ad, 1) ? 1 : ads.checkContainedInQueue(ad, 2) ? 2 : 0;
        }
        return Arrays.toString(queue);
    }
}
