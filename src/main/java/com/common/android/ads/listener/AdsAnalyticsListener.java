package com.common.android.ads.listener;

import java.util.HashMap;

/**
 * Receives each ad analytics event as a map ("Category", "Action", ...).
 */
public interface AdsAnalyticsListener {
    void onAdsAnalytics(HashMap<String, Object> eventMap);
}
