// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient: one random id per run,
// ad tracking not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final Info info = new Info(UUID.randomUUID().toString(), false);

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String advertisingId, boolean limitAdTrackingEnabled) {
            this.id = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /**
     * Returns at once on any thread; the real call blocks and throws IllegalStateException on the
     * main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return info;
    }
}
