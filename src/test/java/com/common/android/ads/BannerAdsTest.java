/*
 * Drives one banner slot end to end under Robolectric. Meta-data lists an AppLovin unit and a DFP
 * unit for the phone banner, the SDK starts, and AdsManager preloads and shows slot 0. The test
 * then advances main-looper time to watch the container swap its top child between the two vendor
 * views. It also repositions the banner, clicks it, and removes and reshows it, checking the
 * listener callbacks at each step through the shared heard list.
 */
package com.common.android.ads;

import static android.os.Looper.getMainLooper;
import static com.common.android.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.common.android.SdkTestSupport;
import com.common.android.ads.listener.AdsListener;
import com.common.android.base.application.BaseApplication;
import com.common.android.mkapplovinadapter.MkAppLovinPlugin;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class BannerAdsTest {
    /**
     * Names of the listener callbacks, in the order they fire; the assertions read either the
     * whole list or only its last entry.
     */
    private final List<String> heard = new ArrayList<>();

    /** The banner on top of the banner container. */
    static View top(ViewGroup container) {
        // A ViewGroup draws its last child above the others, so index childCount - 1 is the banner
        // in view; an empty container gives index -1, for which getChildAt returns null.
        return container.getChildAt(container.getChildCount() - 1);
    }

    @Test
    public void gameShowsMovesRotatesAndRemovesBanners() {
        Application app = RuntimeEnvironment.getApplication();
        // The value is a comma list of vendor-prefixed ids; the next line registers the plugin
        // class under the APPLOVIN- prefix.
        SdkTestSupport.metaData(app, "Phone Banner", "APPLOVIN-example_banner, DFP-/6499/example/banner");
        SdkTestSupport.metaData(app, "APPLOVIN-", MkAppLovinPlugin.class.getName());
        Activity activity = SdkTestSupport.startSdk(1);
        AdsManager ads = AdsManager.getInstance();
        BannerAds.getInstance().setAdsListener(new AdsListener() {
            public void onAdsLoaded(AdType t) { heard.add("loaded"); }
            public void onAdsFailed(AdType t, AdsErrorCode e) { heard.add("failed"); }
            public void onAdsClicked(AdType t) { heard.add("clicked"); }
            public void onAdsExpanded(AdType t) { heard.add("expanded"); }
            public void onAdsCollapsed(AdType t) { heard.add("collapsed"); }
        });
        // Slot 0 gets an interval of 1, which the one-second idle below is enough to cross before
        // each rotation check.
        ads.setRefreshInterval(0, 1);
        ads.preloadAd(0);
        ads.showAd(0);
        // DFP ids are preloaded first, the others one second later (main looper time)
        assertTrue(idleUntil(ads::isBannerShowing, 2000));
        // The view AdsManager places is a container holding the vendor ad views as children, and
        // it must hang directly off the activity's content frame.
        ViewGroup container = (ViewGroup) BannerAds.getInstance().mBanner.getAdView();
        assertSame(activity.findViewById(android.R.id.content), container.getParent());
        assertTrue(top(container) instanceof AdManagerAdView);
        // expanded is heard before loaded: the show request is reported first and the load result
        // after it.
        assertEquals(Arrays.asList("expanded", "loaded"), heard);

        // Pushes looper time past the refresh interval so a rotation is due; idleUntil then keeps
        // idling until the other vendor's view is on top.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(idleUntil(() -> top(container) instanceof MaxAdView, 3000)); // rotated after the refresh interval
        assertTrue(idleUntil(() -> top(container) instanceof AdManagerAdView, 3000)); // and again
        // With LAYOUT_TOP the gravity becomes top plus horizontal center; the params height is 50
        // and the reported size is 320 by 50.
        ads.setBannerPosition(0, BannerAds.LAYOUT_TOP);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(50, params.height);
        assertEquals(320, ads.getAdBannerWidth(0));
        assertEquals(50, ads.getAdBannerHeight(0));
        top(container).performClick();
        assertEquals("clicked", heard.get(heard.size() - 1));

        // removeAd detaches the container and reports collapsed, and a later showAd on the same
        // slot reports expanded at once, before the banner is showing again.
        ads.removeAd(0);
        assertFalse(ads.isBannerShowing());
        assertNull(container.getParent());
        assertEquals("collapsed", heard.get(heard.size() - 1));
        ads.showAd(0);
        assertEquals("expanded", heard.get(heard.size() - 1));
        assertTrue(idleUntil(ads::isBannerShowing, 2000));
    }
}
