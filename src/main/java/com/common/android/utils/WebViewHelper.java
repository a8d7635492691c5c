package com.common.android.utils;

import android.app.Application;
import android.webkit.WebSettings;

import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;

/**
 * Loads the WebView provider (ads render in WebViews) before the ads are set up.
 */
public class WebViewHelper {
    private static final String TAG = "WebViewHelper";

    /**
     * Loads WebView on the main thread, then runs the callback on a worker thread, also when WebView is missing.
     */
    public static void initWebComponents(final Application application, final Runnable callback) {
        BaseApplication.runOnUiThread(() -> {
            try {
                WebSettings.getDefaultUserAgent(application);
            } catch (Exception e) {
                TLog.e(TAG, "WebView is not available: " + e);
            }
            if (callback != null) {
                BaseInternalManager.getInstance().runOnNewSubThread(callback);
            }
        });
    }
}
