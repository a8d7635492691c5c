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
    private int activityCounter = 0;
    private boolean willIgnoreResume = false;
    private final Set<String> inAppActivities = new HashSet<>();

    public static synchronized CustomActivityManager getInstance() {
        if (instance == null) {
            instance = new CustomActivityManager();
        }
        return instance;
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

    public void setTopActivity(Activity activity) {
        topActivity = new WeakReference<>(activity);
    }

    public void setPausedActivity(Activity activity) {
        pausedActivity = new WeakReference<>(activity);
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
