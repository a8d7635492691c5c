// Stand-in for Firebase's com.google.firebase.remoteconfig.FirebaseRemoteConfig: fetchAndActivate activates the values
// of RemoteConfigStandIn; a missing key reads "" or 0, as in the real SDK. Tasks are play-services-tasks' own.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfigSettings settings;
    private volatile Map<String, String> activeValues = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /**
     * @return a task that completes with true: the fetched values are active
     */
    public Task<Boolean> fetchAndActivate() {
        activeValues = new HashMap<>(RemoteConfigStandIn.values);
        return Tasks.forResult(true);
    }

    public String getString(String key) {
        String value = activeValues.get(key);
        return value != null ? value : "";
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
