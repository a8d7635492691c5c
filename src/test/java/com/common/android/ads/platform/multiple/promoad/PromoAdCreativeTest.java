package com.common.android.ads.platform.multiple.promoad;

import static com.common.android.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.common.android.FileServer;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The creatives of a unit's promo JSON: which one is downloaded and chosen, over HTTP from a loopback server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class PromoAdCreativeTest {
    /**
     * The same marker goes to the manager and comes back from the listener's getAdMarker.
     */
    private static final String MARKER = "interstitial_";
    private FileServer server;
    /**
     * Every asset-ready callback is recorded, including cache hits, so update can wait for a new
     * one.
     */
    private final List<DfpCustomPromo> downloaded = new CopyOnWriteArrayList<>();
    private final PromoAdStateListener listener = new PromoAdStateListener() {
        public String getAdMarker() {
            return MARKER;
        }

        public void onCurrentPromoAdUpdated(DfpCustomPromo dfpCustomPromo, String adMarker) {
        }

        public void onPromoAdAssetDownloaded(DfpCustomPromo dfpCustomPromo, String adMarker, boolean fromCache) {
            downloaded.add(dfpCustomPromo);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Creative files are cached here. No c.png is ever served, so the retry test's download
        // always fails.
        BaseInternalManager.APP_FILES_DIR = RuntimeEnvironment.getApplication().getFilesDir();
        server = FileServer.start();
        server.files.put("/a.png", FileServer.png());
        server.files.put("/b.png", FileServer.png());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Hands the unit its JSON (first time only), asks it for the next creative and waits until one is ready. */
    private PromoAdCreative update(String key, String json) {
        PromoAdCreativeManager.getInstance().handlePromoAdCreativeJson(MARKER, key, json, listener);
        // The count is taken before notifying, so only a callback caused by this update ends the
        // wait.
        int before = downloaded.size();
        PromoAdCreativeManager.getInstance().notifyUpdatePromoAdCreativeByKey(key, MARKER);
        assertTrue(idleUntil(() -> downloaded.size() > before, 15000));
        return PromoAdCreativeManager.getInstance().getPromoAdCreativeByKey(key);
    }

    private String json(String... creatives) {
        return "[" + String.join(",", creatives) + "]";
    }

    private String creative(String uuid, int rank) {
        return HouseAdsTest.creative(server, uuid, rank, "/" + uuid + ".png", null);
    }

    /** An image without video loads; another unit with the same creative reuses the file (same MD5 name). */
    @Test
    public void imageOnlyCreativeLoadsAndItsFileIsReused() {
        PromoAdCreative first = update("/6499/image-only", json(creative("b", 1)));
        assertTrue(first.isAvailable());
        assertEquals("b", first.getCurrentDfpCustomPromo().getUuid());
        PromoAdCreative second = update("/6499/image-only-2", json(creative("b", 1)));
        assertTrue(second.isAvailable());
        // Both units use the same image url, which is requested from the server once.
        assertEquals(1, (int) server.hits.get("/b.png"));
    }

    /** The creative of an installed app is neither downloaded nor chosen, though it ranks first. */
    @Test
    public void creativeOfInstalledAppIsSkipped() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.a";
        // The installed package has the bundle id of creative "a".
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        PromoAdCreative creative = update("/6499/installed", json(creative("a", 1), creative("b", 2)));
        assertEquals("b", creative.getCurrentDfpCustomPromo().getUuid());
        // No entry means a.png was never requested.
        assertNull(server.hits.get("/a.png"));
    }

    /** A creative whose download fails is tried again at each update, three times in all, then left out. */
    @Test
    public void failedDownloadIsRetriedThenDropped() {
        String json = json(creative("c", 1), creative("b", 2)); // c.png is not served
        for (int i = 1; i <= 4; i++) {
            assertEquals("b", update("/6499/retry", json).getCurrentDfpCustomPromo().getUuid());
            // Over updates 1 to 4, c.png is requested 1, 2, 3 and then still 3 times. Creative b
            // is chosen every time.
            assertEquals(Math.min(i, 3), (int) server.hits.get("/c.png"));
        }
    }
}
