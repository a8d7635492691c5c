// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds: initialisation completes on the main thread.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
    private static boolean mediationAdapterInitializationDisabled;

    /**
     * Ignores the context and hands back an empty status, where the library reports each adapter's
     * state.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        GmaStandIn.post(() -> listener.onInitializationComplete(new InitializationStatus() {
        }));
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static void disableMediationAdapterInitialization(Context context) {
        mediationAdapterInitializationDisabled = true;
    }
}
