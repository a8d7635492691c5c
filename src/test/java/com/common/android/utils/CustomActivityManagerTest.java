/*
 * Checks how CustomActivityManager decides that a resume of the main activity is a return from one
 * of the app's own activities. InAppActivity is registered in the package manager under this
 * package, and filterAllInAppActivities then treats it as in-app. The test walks the main activity
 * through lifecycle sequences and reads resumeFromInAppActivity after each one.
 */
package com.common.android.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;

import com.common.android.base.application.BaseApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class CustomActivityManagerTest {

    @After
    public void forgetApp() {
        // Destroying the singleton keeps recorded lifecycle state from leaking into other tests.
        CustomActivityManager.destroy();
    }

    public static class InAppActivity extends Activity {
    }

    @Test
    public void resumeIsInAppAfterAnotherAppActivityOrTheStoreButNotFromBackground() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo info = new ActivityInfo();
        info.name = InAppActivity.class.getName();
        info.packageName = app.getPackageName();
        // Registering the activity under this package is what lets filterAllInAppActivities find
        // it.
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        // Clears any earlier singleton so the new instance sees only the lifecycle events below.
        CustomActivityManager.destroy();
        CustomActivityManager manager = CustomActivityManager.getInstance();
        manager.filterAllInAppActivities(app);

        ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup();
        // Main is paused before the in-app activity starts, as when one opens over it, and is
        // resumed only after that one is destroyed.
        main.pause();
        ActivityController<InAppActivity> inApp = Robolectric.buildActivity(InAppActivity.class).setup();
        assertTrue(manager.isMainActivity(main.get()));
        assertFalse(manager.isMainActivity(inApp.get()));
        inApp.pause().stop().destroy();
        main.resume();
        assertTrue(manager.resumeFromInAppActivity(main.get()));
        // clearRecord forgets the in-app visit, so the same resume no longer counts.
        manager.clearRecord();
        assertFalse(manager.resumeFromInAppActivity(main.get()));

        // Stopping and restarting main with no other activity in between is a return from the
        // background and does not count.
        main.pause().stop().start().resume();
        assertFalse(manager.resumeFromInAppActivity(main.get()));

        manager.setWillIgnoreResumeFlag(true); // the store was opened
        // With the flag set, even a resume after stop and start counts.
        main.pause().stop().start().resume();
        assertTrue(manager.resumeFromInAppActivity(main.get()));
        assertTrue(manager.resumeFromInAppActivity(main.get())); // every ad manager asks on the same resume
        // The flag covers one resume only: the next pause and resume is ordinary again.
        main.pause().resume();
        assertFalse(manager.resumeFromInAppActivity(main.get()));
    }
}
