/*
 * Receives analytics events as category and action, optionally with label and value. The nested
 * listener brackets a NetworkUtil availability check.
 */
package com.common.android.listener;

import com.common.android.utils.NetworkUtil;

public interface AnalyticsListener {
    void onAnalytics(String category, String action);

    void onAnalytics(String category, String action, String label, long value);

    interface NetworkListener {
        void onPreCheck(NetworkUtil instance);

        void onPostCheck(NetworkUtil instance, boolean available);
    }
}
