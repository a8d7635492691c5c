/*
 * A lazily created singleton holds the application context, the Firebase instance and the list of
 * started providers. Every send path ends in logToFirebase, so nothing reaches Firebase until
 * startSession has set firebaseAnalytics. The exclude set only changes when
 * updateEventsExcludeListSync reads the cached list again. The store code is only logged, by
 * startSession, so setPlateform has to run before it for the log to show it. debugMode is also
 * read on each send, so toggling it later still turns the debug toasts on or off.
 */
package com.common.android.analyticscenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.common.android.ads.platform.AdsMsg;
import com.common.android.analyticscenter.utils.DebugUtil;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sends the SDK's and the game's events to the analytics providers that {@link #startSession} started
 * (mask code 64 = Firebase), less the events named in the cached remote config "exclude_events"
 * (a JSON array of event names) and the names Firebase reserves. In debug mode each event sent also goes
 * through {@link DebugUtil} (toast).
 */
public class AnalyticsCenter {
    private static final String TAG = "AnalyticsCenter";
    private static final int FIREBASE = 64;
    private static AnalyticsCenter instance;

    private Context context;
    private FirebaseAnalytics firebaseAnalytics;
    private final List<Integer> platformList = new ArrayList<>();
    private boolean debugMode = false;
    private int storeCode;
    /**
     * Volatile so that a set swapped in by updateEventsExcludeListSync on one thread is seen by
     * senders on another; it starts empty, so nothing is excluded until the first read.
     */
    private volatile Set<String> excludeEvents = Collections.emptySet();

    /**
     * After destroy drops the instance, the next call builds a fresh one with no provider, so
     * startSession has to run again before events are sent.
     */
    public static synchronized AnalyticsCenter getInstace() {
        if (instance == null) {
            instance = new AnalyticsCenter();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * @param storeCode the app's store code (32 = Google Play)
     */
    public void setPlateform(int storeCode) {
        this.storeCode = storeCode;
    }

    public void startSession(Context context, int analyticsType) {
        // Only the application context is kept, so the long-lived singleton holds no Activity.
        this.context = context.getApplicationContext();
        // Cleared first so that a second startSession does not add Firebase to the list twice.
        platformList.clear();
        // Bit test on the mask: 65 (64 + 1) starts Firebase, while 1 or 32 alone does not.
        if ((analyticsType & FIREBASE) != 0) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
            platformList.add(FIREBASE);
        }
        TLog.i(TAG, "startSession: providers = " + platformList + ", store code = " + storeCode);
        if (debugMode) {
            DebugUtil.checkSdkInitInfo(this.context, platformList, true);
        }
    }

    /**
     * Reads the cached "exclude_events" list again.
     */
    public void updateEventsExcludeListSync() {
        String json = BaseInternalManager.getLocalValueFromFile("exclude_events");
        // A missing or empty cached value, or a parse that yields null, leaves the set empty.
        String[] names = TextUtils.isEmpty(json) ? null : AppUtils.fromJson(json, String[].class);
        // A new set replaces the old one as a whole, so a concurrent sender sees either the old
        // list or the new one.
        excludeEvents = names == null ? Collections.emptySet() : new HashSet<>(Arrays.asList(names));
        TLog.d(TAG, "excluded events: " + excludeEvents);
    }

    public void sendEvent(String category, String action) {
        // With a null label and value -1, only "action" goes into the parameters.
        sendEvent(category, action, null, -1L);
    }

    /**
     * Sent as the event "category" with the parameters "action", "label" (when given) and "value" (when >= 0).
     */
    public void sendEvent(String category, String action, String label, long value) {
        Bundle params = new Bundle();
        params.putString("action", action);
        if (label != null) {
            params.putString("label", label);
        }
        // A value of 0 is still sent; only negative values are left out.
        if (value >= 0) {
            params.putLong("value", value);
        }
        // The debug toast only follows an event that actually went to Firebase, and it is skipped
        // for categories in DebugUtil's toast exclude list.
        if (logToFirebase(category, params) && debugMode) {
            DebugUtil.logEvent(context, platformList, !DebugUtil.isEventContainedInToastExcludeList(category),
                    category, action, label, value);
        }
    }

    public void sendEvent2Firebase(String eventName, Bundle params) {
        if (logToFirebase(eventName, params) && debugMode) {
            DebugUtil.logEvent(context, platformList, !DebugUtil.isEventContainedInToastExcludeList(eventName),
                    eventName, null, String.valueOf(params), -1L);
        }
    }

    public void sendAdsEvents(String eventName, String adId) {
        sendAdsEventsWithExtra(eventName, adId, null);
    }

    public void sendAdsEventsWithExtra(String eventName, String adId, Bundle extra) {
        // The caller's Bundle is copied, so adding the ad id does not change it.
        Bundle params = extra == null ? new Bundle() : new Bundle(extra);
        params.putString(AdsMsg.AD_ID_KEY, adId);
        sendEvent2Firebase(eventName, params);
    }

    public void setUserProperties(String key, String value) {
        // Does nothing until startSession has enabled Firebase.
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setUserProperty(key, value);
        }
    }

    /**
     * @return whether the event went to Firebase
     */
    private boolean logToFirebase(String eventName, Bundle params) {
        // An event is dropped if Firebase is not started, the name is empty, the name is in the
        // remote exclude set, or the name is one Firebase reserves.
        if (firebaseAnalytics == null || TextUtils.isEmpty(eventName)
                || excludeEvents.contains(eventName) || DebugUtil.isFirebaseReserved(eventName)) {
            TLog.d(TAG, "event not sent: " + eventName);
            return false;
        }
        TLog.d(TAG, "logEvent: " + eventName + " " + params);
        firebaseAnalytics.logEvent(eventName, params);
        return true;
    }
}
