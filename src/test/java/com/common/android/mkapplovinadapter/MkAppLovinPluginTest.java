/*
 * Robolectric tests of MkAppLovinPlugin driven through the generic MkAdBasePlugin, plus the
 * parsing of ad unit ids by AdUnitEntry. plugin() looks up the plugin class in app meta-data under
 * the id's prefix and creates it reflectively. It then sets the plugin up with a listener that
 * appends every callback to heard, so tests compare whole event sequences. The static MaxStandIn
 * switches fill and userSkips decide the load and close outcomes. They are reset after each test,
 * together with the activity created in setUp.
 */
package com.common.android.mkapplovinadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.applovin.mediation.ads.MaxStandIn;
import com.common.android.ads.platform.multiple.AdUnitEntry;
import com.common.android.ads.platform.multiple.AdVendor;
import com.common.android.base.MkAdBasePlugin;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.callback.MkAdPluginListener;
import com.common.android.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MkAppLovinPluginTest {
    private final List<String> heard = new ArrayList<>();
    private ActivityController<Activity> game;

    @Before
    public void setUp() {
        // A resumed activity exists for the ads to show over. tearDown drives it through pause,
        // stop and destroy.
        game = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        game.pause().stop().destroy();
        // These flags are static and shared by all tests, so they are restored to their defaults
        // whichever test changed them.
        MaxStandIn.fill = true;
        MaxStandIn.userSkips = false;
    }

    /** As MkFullScreenAd.initMkAdAdapter: the class named by the meta-data under the id's prefix, set up with the unit. */
    private MkAdBasePlugin plugin(String id, boolean reward) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (AppUtils.getApplicationMetaData(app) == null) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData = new Bundle();
        }
        // Maps the "APPLOVIN-" prefix to this plugin's class. entry.getPrefix() below returns that
        // same key, so the lookup finds it.
        AppUtils.getApplicationMetaData(app).putString("APPLOVIN-", MkAppLovinPlugin.class.getName());
        AdUnitEntry entry = AdUnitEntry.createAdUnitEntry(id);
        // Class.newInstance requires an accessible no-argument constructor on the plugin class.
        MkAdBasePlugin plugin = (MkAdBasePlugin) Class.forName(AppUtils.getStringMetaData(app, entry.getPrefix())).newInstance();
        // Unit id, vendor name and slot come from the parsed entry. Every plugin here is
        // full-screen, and reward alone selects interstitial or rewarded.
        plugin.setup(new AdUnitConfig.Builder().setAdUnit(entry.getAdUnitId()).setAdVendorName(entry.getVendor().getVendorName())
                .setIsFullScreenAd(true).setAdSlot(entry.getExtra()).setIsRewardAd(reward).build(), new MkAdPluginListener() {
            public void onAdPluginBeforeToLoad() { heard.add("before load"); }
            public void onAdPluginLoaded() { heard.add("loaded"); }
            public void onAdPluginFailedToLoad(String error) { heard.add("failed: " + error); }
            public void onAdPluginClicked() { heard.add("clicked"); }
            public void onAdPluginOpened() { heard.add("opened"); }
            public void onAdPluginOpenFailed(String error) { heard.add("open failed: " + error); }
            public void onAdPluginClosed(AdCloseType closeType, String... extras) { heard.add("closed " + closeType); }
        });
        return plugin;
    }

    /**
     * The load is delivered through the main looper, so it is idled before showing. The show must
     * succeed, and the second idle delivers the open and close callbacks.
     */
    private void showAndClose(MkAdBasePlugin plugin) {
        plugin.requestFullScreenAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(plugin.showInterstitialOrRewardAd());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitialAndBannerThroughMax() throws Exception {
        MkAdBasePlugin plugin = plugin("APPLOVIN-inter1", false);
        showAndClose(plugin);
        // A shown interstitial closes as COMPLETED. The same plugin then loads a banner, which
        // reports before load and loaded again and exposes a view.
        assertEquals(Arrays.asList("before load", "loaded", "opened", "closed COMPLETED"), heard);

        heard.clear();
        plugin.requestBannerAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("before load", "loaded"), heard);
        assertNotNull(plugin.getAdView());
    }

    @Test
    public void rewardedIsCompletedWithTheRewardAndSkippedWithout() throws Exception {
        MkAdBasePlugin plugin = plugin("APPLOVIN-reward1", true);
        showAndClose(plugin);
        // Each showAndClose requests a fresh load first. With userSkips set, the second rewarded
        // show closes as SKIPPED instead of COMPLETED.
        MaxStandIn.userSkips = true;
        showAndClose(plugin);
        assertEquals(Arrays.asList("before load", "loaded", "opened", "closed COMPLETED",
                "before load", "loaded", "opened", "closed SKIPPED"), heard);
    }

    @Test
    public void loadFailureReachesTheListenerAndNothingShows() throws Exception {
        // With no fill, the load fails with the message "No fill", and showing afterwards returns
        // false.
        MaxStandIn.fill = false;
        MkAdBasePlugin plugin = plugin("APPLOVIN-inter2", false);
        plugin.requestFullScreenAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("before load", "failed: No fill"), heard);
        assertFalse(plugin.showInterstitialOrRewardAd());
    }

    @Test
    public void adUnitIdsSplitIntoVendorUnitAndExtra() {
        // Everything up to and including "-" is the prefix, and the text after "#" is the extra.
        // An id with no vendor prefix gives a null vendor, an empty prefix, the whole id as the
        // unit and a null extra.
        AdUnitEntry entry = AdUnitEntry.createAdUnitEntry("DFP_CUSTOM_PROMO-/6499/promo#11746344");
        assertEquals(Arrays.asList(AdVendor.DFP_CUSTOM_PROMO, "DFP_CUSTOM_PROMO-", "/6499/promo", "11746344"),
                Arrays.asList(entry.getVendor(), entry.getPrefix(), entry.getAdUnitId(), entry.getExtra()));
        entry = AdUnitEntry.createAdUnitEntry("ca-app-pub-3940256099942544/1033173712");
        assertEquals(Arrays.asList(null, "", "ca-app-pub-3940256099942544/1033173712", null),
                Arrays.asList(entry.getVendor(), entry.getPrefix(), entry.getAdUnitId(), entry.getExtra()));
    }
}
