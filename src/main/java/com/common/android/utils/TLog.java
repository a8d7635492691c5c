package com.common.android.utils;

import android.util.Log;

/**
 * Log facade of the SDK: messages go to Logcat while the app is debuggable ({@link AppUtils#isDebug()}),
 * errors and warnings always.
 */
public class TLog {

    public static void d(String tag, String msg) {
        if (AppUtils.isDebug()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (AppUtils.isDebug()) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
