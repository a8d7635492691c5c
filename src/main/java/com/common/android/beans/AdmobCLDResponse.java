package com.common.android.beans;

import com.google.gson.annotations.SerializedName;

/**
 * AdMob's "getconfig/pubsetting" answer: the part that says which mediation adapters to set up.
 */
public class AdmobCLDResponse {
    @SerializedName("initializer_settings")
    private AdmobInitializationSettings initializerSettings;

    public AdmobInitializationSettings getInitializerSettings() {
        return initializerSettings;
    }
}
