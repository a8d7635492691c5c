/*
 * Robolectric tests of DataBackupURLHelper against a local RestJsonDatabaseServer whose URL is
 * written into the app meta-data. Before each test, the CustomActivityManager singleton is cleared
 * by reflection and the helper is rebuilt after destroy, so no state carries over. User records
 * live under Android/User/<id> as a profile string plus a timestamp. Manual-restore bookkeeping
 * for the id "other" lives under INFO as restorecount and firstrstoretime. Background work is
 * awaited by polling, and restore callbacks are recorded as "ok" or the failure message.
 */
package com.common.android.datasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.google.firebase.database.rest.RestJsonDatabaseServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DataBackupURLHelperTest {
    /**
     * Path of the restore bookkeeping record for the id "other", which every manual restore here
     * targets.
     */
    private static final String INFO = "Android/ManualResotreInfo/other";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks add to this list while the test thread polls it in await, hence a
     * copy-on-write list.
     */
    private final List<String> restores = new CopyOnWriteArrayList<>();
    private RestJsonDatabaseServer server;
    private DataBackupURLHelper helper;

    @Before
    public void setUp() throws Exception {
        server = RestJsonDatabaseServer.start();
        // Nulling the static instance makes getInstance build a fresh manager that filters this
        // application's activities.
        Field manager = CustomActivityManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        CustomActivityManager.getInstance().filterAllInAppActivities(app);
        // Robolectric's package info can lack a meta-data bundle, so one is created before the
        // server URL is stored. The URL is set before the helper is rebuilt below.
        if (AppUtils.getApplicationMetaData(app) == null) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData = new Bundle();
        }
        AppUtils.getApplicationMetaData(app).putString("CLOUD_FLARE_URL", server.url());
        DataBackupURLHelper.destroy();
        helper = DataBackupURLHelper.getInstance();
        helper.setRestoreListener(new RestoreListener() {
            public void onRestoreSuccess() {
                restores.add("ok");
            }

            public void onRestoreFailed(String message) {
                restores.add(message);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 250 times at 20 ms, about five seconds. It then asserts once more, so a timeout
     * fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private void user(String id, String profile, long timestamp) throws Exception {
        // Writes a user record in the same profile-plus-timestamp shape that the helper uploads.
        server.patch("Android/User/" + id, new JSONObject().put("profile", profile).put("timestamp", timestamp).toString());
    }

    private boolean restoreCount(int n) {
        // Matches raw JSON text, so it relies on the server writing no space after the colon.
        return server.get(INFO).contains("\"restorecount\":" + n);
    }

    @Test
    public void syncUploadsProfileAndRestoresNewerServerData() throws Exception {
        AtomicInteger finished = new AtomicInteger();
        helper.setSyncListener(finished::incrementAndGet);
        // The first sync is checked without waiting: it must already be synced and must have
        // called the listener exactly once.
        helper.dataSync();
        assertTrue(helper.isSynced() && finished.get() == 1);
        String id = helper.getUserID();

        // The upload happens in the background. The stored record must carry both the new profile
        // and the helper's own timestamp.
        helper.updateContent("{\"coins\":10}");
        await(() -> server.get("Android/User/" + id).contains("coins"));
        JSONObject record = new JSONObject(server.get("Android/User/" + id));
        assertEquals("{\"coins\":10}", record.getString("profile"));
        assertEquals(helper.getTimestamp(), record.getLong("timestamp"));

        // A server record 1000 ms newer than the local one makes the next sync restore it. The
        // content and timestamp then follow the server, and the user id stays the same.
        user(id, "{\"coins\":99}", helper.getTimestamp() + 1000);
        helper.dataSync();
        await(() -> finished.get() == 2);
        assertEquals("{\"coins\":99}", helper.getContentValues());
        assertEquals(record.getLong("timestamp") + 1000, helper.getTimestamp());
        assertEquals(id, helper.getUserID());
    }

    @Test
    public void manualRestoreReportsNullAndUnknownIdsAndMissingData() throws Exception {
        // Expected codes are "0" for a null id, "1" for an id with no restore record, and "2" for
        // a restore record without user data. Indexing the list assumes the callbacks arrive in
        // call order.
        helper.dataManualRestore(null);
        helper.dataManualRestore("nobody");
        await(() -> restores.size() == 2);
        assertEquals("{\"errorCode\":\"0\"}", restores.get(0));
        assertEquals("{\"errorCode\":\"1\"}", restores.get(1));
        server.patch(INFO, "{\"restorecount\":1,\"firstrstoretime\":" + System.currentTimeMillis() + "}"); // no user data
        helper.dataManualRestore("other");
        await(() -> restores.size() == 3);
        assertEquals("{\"errorCode\":\"2\"}", restores.get(2));
    }

    @Test
    public void manualRestoreRestoresAnotherUserWithinThreeTimesAWeek() throws Exception {
        // Each successful restore copies the other user's profile and id locally and raises
        // restorecount, first to 1 and then to 2.
        user("other", "{\"coins\":5}", 1000);
        helper.dataManualRestore("other");
        await(() -> restores.size() == 1 && restoreCount(1));
        assertEquals("{\"coins\":5}", helper.getContentValues());
        assertEquals("other", helper.getUserID());

        user("other", "{\"coins\":6}", 2000);
        helper.dataManualRestore("other");
        await(() -> restores.size() == 2 && restoreCount(2));
        assertEquals("{\"coins\":6}", helper.getContentValues());

        long now = System.currentTimeMillis();
        // Three restores already recorded this week make a fourth fail with code "5".
        server.patch(INFO, "{\"restorecount\":3,\"firstrstoretime\":" + now + "}");
        helper.dataManualRestore("other");
        await(() -> restores.size() == 3);
        assertEquals("{\"errorCode\":\"5\"}", restores.get(2));

        // Moving the first restore time back 8 days, 691,200,000 ms, takes it outside the week.
        // The restore is allowed again and restorecount restarts at 1.
        server.patch(INFO, "{\"firstrstoretime\":" + (now - 8 * 24 * 3600 * 1000L) + "}");
        user("other", "{\"coins\":7}", 3000);
        helper.dataManualRestore("other");
        await(() -> restores.size() == 4 && restoreCount(1));
        assertEquals("[ok, ok, {\"errorCode\":\"5\"}, ok]", restores.toString());
        assertEquals("{\"coins\":7}", helper.getContentValues());
    }
}
