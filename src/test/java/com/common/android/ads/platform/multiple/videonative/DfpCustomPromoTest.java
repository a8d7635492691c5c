/*
 * Checks the per-creative state of a promo parsed from JSON with Gson: which flags make it
 * available to pick or to show, and what survives a Gson round trip. Each test points
 * APP_FILES_DIR at the app's files dir and restores the saved value afterwards, because
 * getCachedFilePathByUrl resolves cache paths under it.
 */
package com.common.android.ads.platform.multiple.videonative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DfpCustomPromoTest {
    /**
     * frequency 2 allows two shows; both urls point at loopback and are never fetched by these
     * tests.
     */
    private static final String JSON = "{\"uuid\":\"u1\",\"bundle_id\":\"com.game.one\",\"rank\":2,\"frequency\":2,"
            + "\"image_url\":\"http://127.0.0.1/one.png\",\"video_url\":\"http://127.0.0.1/one.mp4\"}";
    private File savedFilesDir;

    @Before
    public void setUp() {
        // Saved because APP_FILES_DIR is a static shared by every test in the process.
        savedFilesDir = BaseInternalManager.APP_FILES_DIR;
        BaseInternalManager.APP_FILES_DIR = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @After
    public void tearDown() {
        BaseInternalManager.APP_FILES_DIR = savedFilesDir;
    }

    /** Shown only with a file of its own on disk (image or video); neither picked nor shown once installed or shown enough. */
    @Test
    public void availabilityFollowsFilesInstallAndFrequency() throws Exception {
        DfpCustomPromo promo = new Gson().fromJson(JSON, DfpCustomPromo.class);
        // An entry with both an image url and a video url parses as FLAG_VITIAL.
        assertEquals(DfpCustomPromo.FLAG_VITIAL, promo.getType());
        assertTrue(promo.isAvailableForPick());
        // It can be picked at once, but it cannot be shown until one of its files exists in the
        // cache.
        assertFalse(promo.isAvailableForShow());

        // Writing a single byte to the image url's cache path is enough to mark the image as
        // available, while the video stays missing.
        try (FileOutputStream out = new FileOutputStream(AppUtils.getCachedFilePathByUrl(null, promo.getImageDownloadUrl()))) {
            out.write(1);
        }
        assertTrue(promo.isVitialImageAvailable() && !promo.isVitialVideoAvailable());
        assertTrue(promo.isAvailableForShow());

        promo.setAppInstalled(true);
        assertFalse(promo.isAvailableForShow() || promo.isAvailableForPick());
        promo.setAppInstalled(false);
        // With frequency 2, one show leaves it showable; the second show removes it from both show
        // and pick.
        promo.updateShowedCounter();
        assertTrue(promo.isAvailableForShow());
        promo.updateShowedCounter();
        assertFalse(promo.isAvailableForShow() || promo.isAvailableForPick());
    }

    /** Three failed downloads drop it; the cache keeps what it is and its show count, not the session's state. */
    @Test
    public void failuresDropItAndTheCacheKeepsOnlyTheShowCount() {
        Gson gson = new Gson();
        DfpCustomPromo promo = gson.fromJson(JSON, DfpCustomPromo.class);
        // canRetryDownload holds before each of the three failures and is false after the third,
        // which also stops it being picked.
        for (int i = 0; i < 3; i++) {
            assertTrue(promo.canRetryDownload());
            promo.updateDownloadFailedCounter();
        }
        assertFalse(promo.canRetryDownload() || promo.isAvailableForPick());
        promo.updateShowedCounter();
        promo.setAppInstalled(true);
        promo.setAssetsLoaded(true);

        // After the round trip the retry, installed and assets-loaded flags are back to their
        // defaults but showedCounter is still 1; isEquals ignores this state and compares content,
        // so changing rank alone makes it unequal.
        DfpCustomPromo cached = gson.fromJson(gson.toJson(promo), DfpCustomPromo.class);
        assertEquals(1, cached.getShowedCounter());
        assertTrue(cached.canRetryDownload() && !cached.isAppInstalled() && !cached.isAssetsLoaded());
        assertTrue(cached.isEquals(promo));
        assertFalse(cached.isEquals(gson.fromJson(JSON.replace("\"rank\":2", "\"rank\":3"), DfpCustomPromo.class)));
    }
}
