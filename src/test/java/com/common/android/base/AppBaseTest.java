/*
 * Robolectric tests of the base layer running under BaseApplication. They cover the session
 * counter in the "Local" preferences, activity tracking through CustomActivityManager, key/value
 * storage in files and in preferences, the sub-thread pool, and the parsed common-key JSON.
 * File-backed saves are expected to finish later on another thread. So tests that touch files call
 * initDirs first, and they read values back through the polling readFileValue.
 */
package com.common.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.common.android.base.application.BaseApplication;
import com.common.android.beans.CommonKeyBean;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class AppBaseTest {
    /**
     * Common-key JSON shared by three tests: one extra_data pair k→v, and close-button sizes 24
     * for phone and 36 for tablet.
     */
    private static final String COMMON_KEY = "{\"extra_data\":[{\"key\":\"k\",\"value\":\"v\"}],"
            + "\"ads_close_btn\":[{\"device_type\":\"phone\",\"btn_size\":24},{\"device_type\":\"tablet\",\"btn_size\":36}]}";

    /**
     * Polls up to 200 times at 10 ms, about two seconds, until the stored value is non-null. On
     * timeout it returns null, so a caller's assertion fails instead of hanging.
     */
    private static String readFileValue(String key) throws InterruptedException {
        String value = null;
        for (int i = 0; i < 200 && value == null; i++) {
            Thread.sleep(10);
            value = BaseInternalManager.getLocalValueFromFile(key);
        }
        return value;
    }

    /**
     * Directory setup is awaited for up to about two seconds until APP_FILES_DIR is set. A timeout
     * is not reported here, so it surfaces as a failed file assertion later.
     */
    private static void initDirs(Context context) throws InterruptedException {
        BaseInternalManager.initAppDirs(context, null);
        for (int i = 0; i < 200 && BaseInternalManager.APP_FILES_DIR == null; i++) Thread.sleep(10);
    }

    @Test
    public void appStartCountsSessionAndTracksActivities() {
        Application app = RuntimeEnvironment.getApplication();
        // The count is already 1 because Robolectric ran onCreate while creating the application.
        // Calling onCreate again must raise it to 2.
        assertEquals(1L, app.getSharedPreferences("Local", Context.MODE_PRIVATE).getLong("App_Session", 0));
        app.onCreate();
        assertEquals(2L, app.getSharedPreferences("Local", Context.MODE_PRIVATE).getLong("App_Session", 0));

        // setup() drives the activity to resumed, so it must be the tracked top activity with the
        // app in the foreground. Pausing and stopping it leaves no visible activity, which counts
        // as background.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertSame(controller.get(), CustomActivityManager.getInstance().getTopActivity());
        assertFalse(CustomActivityManager.getInstance().isAppBackground());
        controller.pause().stop();
        assertTrue(CustomActivityManager.getInstance().isAppBackground());
    }

    @Test
    public void localValuesRoundTripAndEmptyValueIsNotSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        initDirs(context);
        // The value lands in a file named by the MD5 of the key under Json/, which the existence
        // check below depends on.
        BaseInternalManager.saveLocalValueToFile("level", "7");
        assertEquals("7", readFileValue("level"));
        assertTrue(new File(BaseInternalManager.APP_FILES_DIR, "Json/" + MD5Util.getValueEncodeByMD5("level")).exists());

        BaseInternalManager.saveLocalValueToSP("name", "Ann");
        // Saving an empty value must keep the earlier "Ann". A key never written reads back as
        // null, not as an empty string.
        BaseInternalManager.saveLocalValueToSP("name", "");
        assertEquals("Ann", BaseInternalManager.getLocalValueFromSP("name"));
        assertNull(BaseInternalManager.getLocalValueFromSP("never_saved"));
    }

    /** More tasks at once than the pool's threads and queue hold: none is dropped. */
    @Test
    public void tasksBeyondThePoolAndItsQueueAllRun() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // For example, with 4 CPUs this gives 13 tasks, while 8 threads plus 4 queue slots hold
        // only 12, so at least one task arrives while the pool and queue are full.
        int tasks = 3 * Runtime.getRuntime().availableProcessors() + 1; // 2 x CPUs threads, a queue of CPUs
        CountDownLatch ran = new CountDownLatch(tasks);
        for (int i = 0; i < tasks; i++) {
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                try {
                    // Every task blocks on the same latch, so all of them occupy threads or queue
                    // slots at once. An interrupted task returns without counting down, which
                    // would make the five-second wait below fail.
                    release.await();
                } catch (InterruptedException e) {
                    return;
                }
                ran.countDown();
            });
        }
        release.countDown();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void commonKeyExtraValueIsReadFromTheCachedJson() throws Exception {
        initDirs(RuntimeEnvironment.getApplication());
        BaseInternalManager.saveLocalValueToFile("common_key", COMMON_KEY);
        // The read value is ignored. The call only waits until the save has landed, so the lookup
        // below sees the cached JSON.
        readFileValue("common_key");
        assertEquals("v", BaseInternalManager.getCommonKeyExtraValueByKey("k"));
        // A key absent from extra_data yields an empty string rather than null.
        assertEquals("", BaseInternalManager.getCommonKeyExtraValueByKey("missing"));
    }

    @Test
    public void closeButtonIsPickedByDeviceType() {
        CommonKeyBean bean = AppUtils.fromJson(COMMON_KEY, CommonKeyBean.class);
        // Robolectric's default screen counts as a phone, so the 24 entry is picked. The xlarge
        // qualifier below makes it a tablet, which gives 36.
        assertEquals(24, bean.getAdCloseBtnSize(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void closeButtonOfTabletOnLargeScreen() {
        CommonKeyBean bean = AppUtils.fromJson(COMMON_KEY, CommonKeyBean.class);
        assertEquals(36, bean.getAdCloseBtnSize(RuntimeEnvironment.getApplication()));
    }
}
