/*
 * Application base class that records the launch time and counts launches in a private "Local"
 * preference, installs MultiDex, and forwards activity lifecycle events to CustomActivityManager.
 * ANR watchdog calls are passed to a static ReporterListener that must be set with
 * setReporterListener before onCreate runs, or those calls do nothing. Static fields hold state
 * that any code can read: ad network extra bundles, full-screen ad flags and the session number.
 * The boolean metadata flags read at the end gate the ads, analytics and crash SDKs.
 */
package com.common.android.base.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.common.android.base.MkAnrReporter;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    private static String TAG = "BaseApplication";
    private static final Handler mHandler = new Handler();

    /**
     * Callbacks that the static watchdog helpers forward to; OnInitState supplies the value that
     * checkWatchDogState returns.
     */
    public interface ReporterListener {
        void OnInitReporterSDKs(Application application);

        int OnInitState();

        void OnKeepRunningAnrWatchDog(boolean isRunning);

        void OnReleaseAnrWatchDog();
    }

    private static ReporterListener mReporterListener;

    public interface ArcaReporterListener {
        void OnArcaReporter(Throwable ex);
    }

    /**
     * Keyed by ad network class; addNetworkExtraBundle keeps the first bundle stored for each
     * class.
     */
    private static final Map<Class<?>, Bundle> adNetworkExtraBundles = new HashMap<>();
    public static boolean isFullScreenAdShowing = false;
    public static long appStartTime = 0L;
    public static long appSessionNum = 0L;
    public static Bundle mGameEventParamsWrapper;
    public static boolean bClickedFullScreenAd = false;
    public static ConcurrentHashMap<String, ArrayList<String>> groupedAdUnitIdMap;

    public BaseApplication() {
        super();
    }

    public static ReporterListener getReporterListener() {
        return mReporterListener;
    }

    public static void setReporterListener(ReporterListener mReporterListener) {
        BaseApplication.mReporterListener = mReporterListener;
    }

    public static void initAnrWatchDog(final Application application) {
        if (getReporterListener() != null)
            getReporterListener().OnInitReporterSDKs(application);

    }

    public static void releaseAnrWatchDog() {
        if (getReporterListener() != null)
            getReporterListener().OnReleaseAnrWatchDog();
    }

    public static void keepRunningAnrWatchDog(final boolean isRunning) {
        if (getReporterListener() != null)
            getReporterListener().OnKeepRunningAnrWatchDog(isRunning);
    }

    /**
     * Returns -1 when no listener is set, so callers can tell "no reporter" apart from any state
     * the listener reports.
     */
    public static int checkWatchDogState() {
        if (getReporterListener() != null)
            return getReporterListener().OnInitState();
        return -1;
    }

    public static void addNetworkExtraBundle(Class<?> adNetwork, Bundle extraBundle) {
        // A later bundle for a class that is already stored is dropped, not merged or replaced.
        if (!adNetworkExtraBundles.containsKey(adNetwork)) {
            adNetworkExtraBundles.put(adNetwork, extraBundle);
        }
    }

    public static Map<Class<?>, Bundle> getAdNetworkExtraBundles() {
        return adNetworkExtraBundles;
    }

    /**
     * Runs the task at once when already on the main thread; otherwise it is queued on mHandler
     * and runs later.
     */
    public static void runOnUiThread(Runnable task) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            task.run();
            return;
        }
        mHandler.post(task);
    }

    public static long getTimeIntervalFromAppStart() {
        return System.currentTimeMillis() - appStartTime;
    }

    /**
     * The interval is logged in seconds; for example, 2500 ms after launch prints "time interval =
     * 2.5 s". A null info logs nothing.
     */
    public static void logTimelineWithInfo(String info) {
        if (info != null) {
            TLog.i("TimeReview", info + ", time interval = " + getTimeIntervalFromAppStart()*1.0f/1000 + " s");
        }
    }

    @Override
    public void onCreate() {
        TLog.d(TAG, "onCreate");
        // Set before super.onCreate so that later timeline logs measure from the earliest point in
        // the process.
        appStartTime = System.currentTimeMillis();

        super.onCreate();
        AppUtils.syncIsDebug(this);
        registerActivityLifecycleCallbacks(this);

        CustomActivityManager.getInstance().filterAllInAppActivities(this);

        MkAnrReporter.getInstance().initReporter();
        // Only reaches the reporter SDKs if a ReporterListener was set before this point.
        initAnrWatchDog(this);

        // Read, increment and write back: a stored 4 becomes session 5. apply() writes
        // asynchronously, but appSessionNum already holds the new value.
        SharedPreferences pref = getSharedPreferences("Local", Context.MODE_PRIVATE);
        appSessionNum = pref.getLong("App_Session", 0L);
        appSessionNum += 1;
        pref.edit().putLong("App_Session", appSessionNum).apply();
    }

    @Override
    protected void attachBaseContext(Context base) {
        TLog.d(TAG, "attachBaseContext");
        super.attachBaseContext(base);
        // MultiDex needs the base context, so it must run after super.attachBaseContext.
        MultiDex.install(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        TLog.d("TActivity", "onActivityCreated:" + activity);

        CustomActivityManager.getInstance().setTopActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        TLog.d("TActivity", "onActivityStarted:" + activity);

        // Started and stopped events raise and lower the same counter, so it tracks how many
        // activities are visible.
        CustomActivityManager.getInstance().addActivityCounter();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        TLog.d("TActivity", "onActivityResumed:" + activity);

        CustomActivityManager.getInstance().setTopActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        TLog.d("TActivity", "onActivityPaused:" + activity);

        CustomActivityManager.getInstance().setPausedActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        TLog.d("TActivity", "onActivityStopped:" + activity);

        CustomActivityManager.getInstance().releaseActivityCounter();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * A key missing from the metadata gives false through Bundle.getBoolean, but any exception,
     * such as null metadata, leaves the default of true.
     */
    private boolean getBooleanMeta(String key) {
        boolean state = true;
        try {
            Bundle metaData = AppUtils.getApplicationMetaData(this);
            state = metaData.getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    public boolean isEnableAdsSDK() {
        return getBooleanMeta("mk_ads_sdk_enabled");
    }

    public boolean isEnableAnalyticsSDK() {
        // Inverted flag: a missing key means analytics is enabled, while a failed lookup reads as
        // true and disables it.
        return  !getBooleanMeta("firebase_analytics_collection_deactivated");
    }

    public boolean isEnableCrashlyticsSDK() {
        return getBooleanMeta("firebase_crashlytics_collection_enabled");
    }

}
