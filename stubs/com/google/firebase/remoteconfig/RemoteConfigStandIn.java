// Not a Firebase type: the values that the Firebase Remote Config stand-in's server holds, put in by a test or the example.
package com.google.firebase.remoteconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RemoteConfigStandIn {
    /** Key to value; fetchAndActivate makes them the active values. */
    public static final Map<String, String> values = new ConcurrentHashMap<>();
}
