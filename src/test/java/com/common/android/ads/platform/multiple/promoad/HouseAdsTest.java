package com.common.android.ads.platform.multiple.promoad;

import static com.common.android.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.common.android.ads.HouseInterstitialAds;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossVideoInterstitialActivity;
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

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class HouseAdsTest {
    static final String ID = "DFP_CUSTOM_PROMO-/6499/example-house#10001";

    static String creative(FileServer server, String uuid, int rank, String image, String video) {
        return "{\"uuid\":\"" + uuid + "\",\"bundle_id\":\"com.example." + uuid + "\",\"rank\":" + rank
                + ",\"image_url\":\"" + server.url(image) + "\",\"video_url\":\"" + (video == null ? "" : server.url(video))
                + "\",\"image_click_url\":\"market://details?id=com.example." + uuid + "&referrer=house\"}";
    }

    static boolean sent(String event) {
        return FirebaseAnalytics.getInstance(null).events.stream().anyMatch(e -> e.first.equals(event));
    }

    /** J7: promo JSON from the custom-format ad, creatives over HTTP, shown, closed, the next one shown and clicked. */
    @Test
    public void houseAdShowsClosesAndClicksThroughToStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileServer server = FileServer.start();
        server.files.put("/a.png", FileServer.png());
        server.files.put("/a.mp4", FileServer.mp4());
        server.files.put("/b.png", FileServer.png());
        GmaStandIn.customFormatTexts.put("target_txt", "[" + creative(server, "a", 1, "/a.png", "/a.mp4") + ","
                + creative(server, "b", 2, "/b.png", null) + "]");
        SdkTestSupport.metaData(app, "Phone House Interstitial", ID);
        SdkTestSupport.startSdk(1, "enable_ads_event", "1", "common_key", "{\"show_close_button_delay\":\"2\"}");
        AdsManager.getInstance().preloadAd(3);
        assertTrue(idleUntil(() -> HouseInterstitialAds.getInstance().mInterstitial.isLoad(), 15000));

        ActivityController<DfpCustomCrossVideoInterstitialActivity> shown = show(app);
        View close = shown.get().findViewById(R.id.close);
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
        assertEquals(1, (int) server.hits.get("/a.png"));

        // the click url gets "-" and the unit id's part between its last "/" and its first "-"
        String store = "market://details?id=com.example.b&referrer=house-example";
        ResolveInfo play = new ResolveInfo();
        play.activityInfo = new ActivityInfo();
        play.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        play.activityInfo.applicationInfo = new ApplicationInfo();
        play.activityInfo.applicationInfo.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), play);
        shown = show(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shown.get().findViewById(R.id.staicAdsContainer).performClick();
        assertEquals(store, shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(sent("interstitial_ads_clicked"));
        server.stop();
    }

    private static ActivityController<DfpCustomCrossVideoInterstitialActivity> show(Application app) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // a show within 2 s of the last is refused
        assertTrue(AdsManager.getInstance().showAd(3));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DfpCustomCrossVideoInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DfpCustomCrossVideoInterstitialActivity.class, intent).setup();
    }
}
