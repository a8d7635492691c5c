package com.common.android.beans;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * The initializer settings of AdMob's config: the mediation adapter class names and their settings.
 */
public class AdmobInitializationSettings {
    @SerializedName("config")
    private Map<String, Object> config = new HashMap<>();

    public Map<String, Object> getConfig() {
        return config;
    }
}
