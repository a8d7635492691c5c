package com.common.android.utils;

import android.os.SystemClock;

public class CheckDoubleClickOrCall {
    private static long lastCallTime = 0L;

    /**
     * @return true when called again within intervalMs of the last accepted call
     */
    public static synchronized boolean isFastDoubleClickOrCall(long intervalMs) {
        long now = SystemClock.elapsedRealtime();
        if (lastCallTime != 0L && now - lastCallTime < intervalMs) {
            return true;
        }
        lastCallTime = now;
        return false;
    }
}
