package com.common.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Knows the application, the top and the last paused activity, and how many activities are started
 * (fed by {@link com.common.android.base.application.BaseApplication}'s lifecycle callbacks).
 */
public class CustomActivityManager {
    private static final String TAG = "CustomActivityManager";
    private static CustomActivityManager instance;

    private Application application;
    private WeakReference<Activity> topActivity;
    private WeakReference<Activity> pausedActivity;
    private WeakReference<Activity> mainActivity;
    private int activityCounter = 0;
    private boolean willIgnoreResume = false;
    private boolean ignoreNextResume = false;
    private final Set<String> inAppActivities = new HashSet<>();

    public static synchronized CustomActivityManager getInstance() {
        if (instance == null) {
            instance = new CustomActivityManager();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    /**
     * Remembers the application and the activities its manifest declares.
     */
    public void filterAllInAppActivities(Application application) {
        this.application = application;
        inAppActivities.clear();
        try {
            PackageInfo info = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info.activities != null) {
                for (ActivityInfo activityInfo : info.activities) {
                    inAppActivities.add(activityInfo.name);
                }
            }
        } catch (Exception e) {
            TLog.e(TAG, "filterAllInAppActivities: " + e);
        }
    }

    public Context getApplicationContext() {
        if (application != null) {
            return application.getApplicationContext();
        }
        Activity activity = getTopActivity();
        return activity != null ? activity.getApplicationContext() : null;
    }

    public Activity getTopActivity() {
        return topActivity != null ? topActivity.get() : null;
    }

    /**
     * The game's main activity: the first one started while none is alive (the launcher's).
     */
    public Activity getMainActivity() {
        return mainActivity != null ? mainActivity.get() : null;
    }

    public boolean isMainActivity(Activity activity) {
        return activity != null && activity == getMainActivity();
    }

    public void setTopActivity(Activity activity) {
        topActivity = new WeakReference<>(activity);
        Activity main = getMainActivity();
        if (main == null || main.isFinishing()) {
            mainActivity = new WeakReference<>(activity);
        }
    }

    /**
     * A pause after {@link #setWillIgnoreResumeFlag(boolean)} leaves for the screen the SDK opened:
     * the resume that follows it is not the app coming back.
     */
    public void setPausedActivity(Activity activity) {
        pausedActivity = new WeakReference<>(activity);
        ignoreNextResume = willIgnoreResume;
        willIgnoreResume = false;
    }

    /**
     * @return true when the activity resumes from another activity of the app, or from a screen the SDK opened,
     * rather than from the background
     */
    public boolean resumeFromInAppActivity(Activity activity) {
        if (ignoreNextResume) {
            return true;
        }
        Activity paused = pausedActivity != null ? pausedActivity.get() : null;
        return paused != null && paused != activity && inAppActivities.contains(paused.getClass().getName());
    }

    /**
     * Forgets the last paused activity and the ignore flag, so the next resume counts as the app coming back.
     */
    public void clearRecord() {
        pausedActivity = null;
        ignoreNextResume = false;
        willIgnoreResume = false;
    }

    public synchronized void addActivityCounter() {
        activityCounter++;
    }

    public synchronized void releaseActivityCounter() {
        if (activityCounter > 0) {
            activityCounter--;
        }
    }

    public synchronized boolean isAppBackground() {
        return activityCounter == 0;
    }

    /**
     * The next resume comes back from a screen that the SDK opened outside the app (the store).
     */
    public void setWillIgnoreResumeFlag(boolean willIgnore) {
        willIgnoreResume = willIgnore;
    }
}
