/*
 * Covers the house interstitial. Its creatives arrive as JSON in the target_txt text of a
 * custom-format ad, and their image and video files are fetched from a local FileServer. The first
 * test runs the whole path through AdsManager slot 3: load, show in
 * DfpCustomCrossVideoInterstitialActivity, the delayed close button, closing the video and then
 * the image, the next creative, and a click that opens the store. The other two tests build an
 * MkFullScreenAd directly, to check a load without JSON and a unit id and image url lacking a dash
 * or an extension. show() holds the shared steps.
 */
package com.common.android.ads.platform.multiple.promoad;

import static com.common.android.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.common.android.R;
import com.common.android.FileServer;
import com.common.android.SdkTestSupport;
import com.common.android.ads.AdsManager;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.HouseInterstitialAds;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.AdVendor;
import com.common.android.ads.platform.multiple.MkFullScreenAd;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossVideoInterstitialActivity;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.google.android.gms.ads.GmaStandIn;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class HouseAdsTest {
    /**
     * The vendor prefix, then the unit path, then after # the value that promoAd passes by hand as
     * setExtra("10001").
     */
    static final String ID = "DFP_CUSTOM_PROMO-/6499/example-house#10001";

    static String creative(FileServer server, String uuid, int rank, String image, String video) {
        // bundle_id and the market click url both use com.example.<uuid>; a null video gives an
        // empty video_url rather than a missing key, and the lower rank is shown first (a before b
        // in the first test).
        return "{\"uuid\":\"" + uuid + "\",\"bundle_id\":\"com.example." + uuid + "\",\"rank\":" + rank
                + ",\"image_url\":\"" + server.url(image) + "\",\"video_url\":\"" + (video == null ? "" : server.url(video))
                + "\",\"image_click_url\":\"market://details?id=com.example." + uuid + "&referrer=house\"}";
    }

    static boolean sent(String event) {
        // True if the Firebase analytics instance has recorded any event with exactly this name.
        return FirebaseAnalytics.getInstance(null).events.stream().anyMatch(e -> e.first.equals(event));
    }

    /** Promo JSON from the custom-format ad, creatives over HTTP, shown, closed, the next one shown and clicked. */
    @Test
    public void houseAdShowsClosesAndClicksThroughToStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileServer server = FileServer.start();
        // Creative a has both a video and an image, while b has only an image.
        server.files.put("/a.png", FileServer.png());
        server.files.put("/a.mp4", FileServer.mp4());
        server.files.put("/b.png", FileServer.png());
        GmaStandIn.customFormatTexts.put("target_txt", "[" + creative(server, "a", 1, "/a.png", "/a.mp4") + ","
                + creative(server, "b", 2, "/b.png", null) + "]");
        SdkTestSupport.metaData(app, "Phone House Interstitial", ID);
        // The show_close_button_delay of 2 in common_key is what makes the close button appear
        // between 1.9 s and 2.1 s below.
        SdkTestSupport.startSdk(1, "enable_ads_event", "1", "common_key", "{\"show_close_button_delay\":\"2\"}");
        // Slot 3 is the house interstitial; a load includes downloading the creative's files over
        // HTTP, which is why the wait limit is larger than in the other tests.
        AdsManager.getInstance().preloadAd(3);
        assertTrue(idleUntil(() -> HouseInterstitialAds.getInstance().mInterstitial.isLoad(), 15000));

        ActivityController<DfpCustomCrossVideoInterstitialActivity> shown = show(app);
        View close = shown.get().findViewById(R.id.close);
        // 1900 ms and then 200 more: the button is still gone just before the 2 s delay and
        // visible just after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.GONE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick(); // video then its image: the image's close button ends the ad
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shown.get().findViewById(R.id.imageClose).performClick();
        shown.pause().stop().destroy();
        assertTrue(sent("interstitial_ads_closed"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // then the next creative (b) is prepared
        assertTrue(idleUntil(() -> HouseInterstitialAds.getInstance().mInterstitial.isLoad(), 15000));
        // a.png was fetched only once, even though the manager went on to prepare the next
        // creative.
        assertEquals(1, (int) server.hits.get("/a.png"));

        // the click url gets "-" and the unit id's part between its last "/" and its first "-"
        String store = "market://details?id=com.example.b&referrer=house-example";
        // Registers a resolver for this exact store intent under the store app's package, so the
        // click resolves to an activity and its started intent can be checked by its data string.
        ResolveInfo play = new ResolveInfo();
        play.activityInfo = new ActivityInfo();
        play.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        play.activityInfo.applicationInfo = new ApplicationInfo();
        play.activityInfo.applicationInfo.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), play);
        shown = show(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // b has no video, so the click goes to the image container and opens b's store url.
        shown.get().findViewById(R.id.staicAdsContainer).performClick();
        assertEquals(store, shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(sent("interstitial_ads_clicked"));
        server.stop();
    }

    /** A house ad of the unit, built as its manager does; the listener hears failed and collapsed. */
    private static MkFullScreenAd promoAd(String unit, List<String> heard) {
        return new MkFullScreenAd.Builder(RuntimeEnvironment.getApplication()).setAdVendor(AdVendor.DFP_CUSTOM_PROMO)
                .setAdID(unit).setExtra("10001").setAdType(AdType.AdTypeHouseInterstitialAds).setAdListener(new AdsListener() {
                    public void onAdsLoaded(AdType t) { }
                    public void onAdsFailed(AdType t, AdsErrorCode e) { heard.add("failed"); }
                    public void onAdsClicked(AdType t) { }
                    public void onAdsExpanded(AdType t) { }
                    public void onAdsCollapsed(AdType t) { heard.add("collapsed"); }
                }).build();
    }

    /** No promo JSON in the custom-format ad is a load failure; a close without params or current promo still closes. */
    @Test
    public void adWithoutPromoJsonFailsAndCloseWithoutParamsCloses() {
        // With customFormatTexts empty, the custom-format ad carries no target_txt, so no promo
        // JSON arrives and the preload fails.
        GmaStandIn.customFormatTexts.clear();
        List<String> heard = new CopyOnWriteArrayList<>();
        MkFullScreenAd ad = promoAd("/6499/no-json", heard);
        ad.preload("test");
        assertTrue(idleUntil(() -> heard.contains("failed"), 5000));
        // Closing with null params for the ad's own unit still reports collapsed once the 300 ms
        // idle has run.
        ad.onCustomCrossAdsClose(ad.getAdUnitId(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(heard.contains("collapsed"));
    }

    /** A unit id without "-" and an image url without a file extension: the ad shows its image. */
    @Test
    public void unitIdWithoutDashAndImageUrlWithoutExtensionShow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileServer server = FileServer.start();
        server.files.put("/c", FileServer.png());
        GmaStandIn.customFormatTexts.put("target_txt", "[" + creative(server, "c", 1, "/c", null) + "]");
        // The creatives' cached files are placed under APP_FILES_DIR, and this test sets it itself
        // because it does not start the SDK.
        BaseInternalManager.APP_FILES_DIR = app.getFilesDir();
        Robolectric.buildActivity(Activity.class).setup(); // the game's
        MkFullScreenAd ad = promoAd("/6499/house", new CopyOnWriteArrayList<>());
        ad.preload("test");
        assertTrue(idleUntil(ad::isLoaded, 15000));
        // show takes an empty info map; the started intent is read back and built into the
        // activity by hand.
        assertTrue(ad.show(new HashMap<>()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<DfpCustomCrossVideoInterstitialActivity> shown =
                Robolectric.buildActivity(DfpCustomCrossVideoInterstitialActivity.class, intent).setup();
        assertFalse(shown.get().isFinishing());
        // With no video, imageView is visible and the activity stays open, even though the image
        // url /c has no file extension.
        assertEquals(View.VISIBLE, shown.get().findViewById(R.id.imageView).getVisibility());
        shown.pause().stop().destroy();
        server.stop();
    }

    private static ActivityController<DfpCustomCrossVideoInterstitialActivity> show(Application app) {
        // Three seconds of looper time is enough to clear that gap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // a show within 2 s of the last is refused
        assertTrue(AdsManager.getInstance().showAd(3));
        shadowOf(Looper.getMainLooper()).idle();
        // The intent is only recorded as started, so the activity is built from it here and
        // checked to be the house ad activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DfpCustomCrossVideoInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DfpCustomCrossVideoInterstitialActivity.class, intent).setup();
    }
}
