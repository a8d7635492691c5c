// Stand-in for Google Mobile Ads' com.google.android.gms.ads.admanager.AdManagerAdRequest.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

import java.util.HashMap;
import java.util.Map;

public final class AdManagerAdRequest extends AdRequest {
    /**
     * Stored but never read back, unlike the SDK's getCustomTargeting, which returns them as a
     * Bundle.
     */
    private final Map<String, String> customTargeting = new HashMap<>();

    public static class Builder {
        private final AdManagerAdRequest request = new AdManagerAdRequest();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            request.networkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            request.customTargeting.put(key, value);
            return this;
        }

        public AdManagerAdRequest build() {
            return request;
        }
    }
}
