/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no registry here serves.
 * It sends nothing anywhere: it keeps the events, user properties and user id it was given, so that a caller
 * (a test, the example) can look at what the SDK sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** Events logged, in order: name and a copy of the parameters. */
    public final List<Pair<String, Bundle>> events = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, String> userProperties = Collections.synchronizedMap(new HashMap<>());
    public volatile String userId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(new Pair<>(name, params == null ? null : new Bundle(params)));
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    public void setUserId(String id) {
        userId = id;
    }
}
