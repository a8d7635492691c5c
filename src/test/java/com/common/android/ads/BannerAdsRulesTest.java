/*
 * Robolectric tests of the banner rules as a game sees them through AdsManager: rotation on
 * banner_refresh_timer and what a click does, failed banners retried by the queue timers, and how
 * position codes, coordinates and a tablet screen set the banner container's layout. setUpAds
 * builds a game activity and sets the ads up from a given remote config; tearDown unregisters that
 * activity, destroys AdsManager and turns fill back on so each test starts from scratch.
 */
package com.common.android.ads;

import static android.os.Looper.getMainLooper;
import static com.common.android.SdkTestSupport.idleUntil;
import static com.common.android.ads.BannerAdsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.SdkTestSupport;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.GmaStandIn;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each test calls setUpAds first; tearDown relies on the game and ads it assigns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class BannerAdsRulesTest {
    /**
     * Two ids: as the assertions show, the ADMOB one is drawn as an AdView and the DFP one as an
     * AdManagerAdView, and the order decides which shows first.
     */
    private static final String IDS = "ADMOB-ca-app-pub-3940256099942544/6300978111,DFP-/6499/example/banner";
    /**
     * Method names the Unity listener receives, in the order they arrive.
     */
    private final List<String> heard = new ArrayList<>();
    private ActivityController<Activity> game;
    private AdsManager ads;
    private ViewGroup container;

    /** As MkSDK once the remote config came: banners set up; a Unity game hears them through AdsManager. */
    private void setUpAds(String remoteConfig) {
        game = Robolectric.buildActivity(Activity.class).setup();
        SdkTestSupport.metaData(game.get(), "Phone Banner", null); // the game's meta-data: no banner ids
        ads = AdsManager.getInstance();
        ads.setRemoteConfig(AppUtils.fromJson(remoteConfig, AdsRemoteConfig.class));
        ads.setup(AdsManager.AD_BANNER, true);
        ads.setUnityMsgLister((gameObject, method, message) -> heard.add(method));
        // The container BannerAds puts banners in; its layout params carry the position tested
        // below.
        container = (ViewGroup) BannerAds.getInstance().mBanner.getAdView();
    }

    @After
    public void tearDown() {
        // Undoes registerContextForBanner and resets the singleton and fill for the next test.
        AdsManager.unRegisterContextForBanner(game.get());
        AdsManager.destroy();
        GmaStandIn.fill = true;
    }

    @Test
    public void shownBannerRotatesAndAClickedOneMakesWayAtOnce() {
        // A refresh timer of 1 makes the banners swap within the 3 second waits.
        setUpAds("{\"Phone Banner\":\"" + IDS + "\",\"banner_refresh_timer\":1}");
        AdsManager.registerContextForBanner(game.get());
        ads.preloadAd(0);
        // Gives both ids time to load before the show.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        ads.showAd(0);
        assertTrue(top(container) instanceof AdView); // both loaded: the first id shows
        // First rotation: the DFP banner replaces the ADMOB one.
        assertTrue(idleUntil(() -> top(container) instanceof AdManagerAdView, 3000));
        assertTrue(idleUntil(() -> top(container) instanceof AdView, 3000)); // the one taken off was reloaded

        top(container).performClick();
        // A click reports expanded before clicked, and the clicked banner leaves the container at
        // once.
        assertEquals(Arrays.asList("OnAdsExpanded", "OnAdsClicked"), heard);
        assertEquals(0, container.getChildCount());
        game.pause().resume(); // back from the ad's page
        // On return the other loaded banner, not the clicked one, fills the container.
        assertTrue(top(container) instanceof AdManagerAdView);
        BannerAds.getInstance().mBanner.setBannerViewLifecycleCallback(null); // no longer told of the activity
        // Asserts nothing; it passes as long as pause and resume run without the callback and
        // throw nothing.
        game.pause().resume();
    }

    @Test
    public void failedBannersAreQueuedAndThenPickedByTheQueueTimer() {
        setUpAds("{\"Phone Banner\":\"" + IDS + "\",\"banner_queue_timer1\":1,\"banner_queue_timer2\":1}");
        // Turned off before the preload, so both ids fail and go into the queues.
        GmaStandIn.fill = false;
        ads.preloadAd(0);
        ads.showAd(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Condition never true: this just idles for 1.5 s so the queue timers run.
        idleUntil(() -> false, 1500); // the queue timer asks again: no fill again
        assertFalse(ads.isBannerShowing());
        GmaStandIn.fill = true;
        // No new showAd: the queue timer's next request now fills and the banner appears by
        // itself.
        assertTrue(idleUntil(ads::isBannerShowing, 3000));
    }

    @Test
    @Config(qualifiers = "xlarge-land-hdpi")
    public void positionCodesPlaceTheContainerAndATabletGetsTheTabletSize() {
        setUpAds("{}");
        int[][] codeToGravity = {{BannerAds.LAYOUT_BOTTOM, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL},
                {BannerAds.LAYOUT_TOP, Gravity.TOP | Gravity.CENTER_HORIZONTAL}, {BannerAds.LAYOUT_CENTER, Gravity.CENTER},
                {7, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL}};
        for (int[] c : codeToGravity) {
            ads.setBannerPosition(0, c[0]);
            assertEquals(c[1], params().gravity);
        }
        ads.setBannerPositionXY(40, 100);
        // Explicit coordinates switch to top-left gravity with the values as margins.
        assertEquals(Arrays.asList(Gravity.TOP | Gravity.LEFT, 40, 100),
                Arrays.asList(params().gravity, params().leftMargin, params().topMargin));
        ads.setBannerPositionY(60);
        // Setting only Y centres the banner horizontally and resets the left margin to 0.
        assertEquals(Arrays.asList(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 60),
                Arrays.asList(params().gravity, params().leftMargin, params().topMargin));
        assertEquals(1092, ads.getAdBannerWidth(0)); // 728x90 dp at 1.5 px per dp
        // 90 dp at 1.5 px per dp is 135 px, and the container takes that same height.
        assertEquals(135, ads.getAdBannerHeight(0));
        assertEquals(135, params().height);
    }

    private FrameLayout.LayoutParams params() {
        // The container lives in a FrameLayout, so the cast reaches gravity and margins.
        return (FrameLayout.LayoutParams) container.getLayoutParams();
    }
}
