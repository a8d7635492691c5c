/*
 * Lazily created singleton. destroy drops the instance, so the next getInstance builds a new one.
 * Each event's string parameters are copied into a Bundle and handed to AnalyticsCenter's
 * sendEvent2Firebase.
 */
package com.common.android.analyticscenter;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends events given as a map of string parameters (more-games events) through {@link AnalyticsCenter}.
 */
public class AnalyticsManager {
    private static AnalyticsManager instance;

    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public void sendEventByMap(String eventName, HashMap<String, String> params) {
        Bundle bundle = new Bundle();
        // A null map still sends the event, with an empty Bundle.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        AnalyticsCenter.getInstace().sendEvent2Firebase(eventName, bundle);
    }
}
