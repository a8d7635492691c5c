package com.common.android.base;

import android.os.Handler;
import android.os.Looper;

import com.common.android.base.application.BaseApplication;
import com.common.android.utils.TLog;

/**
 * Watches the main thread: a tick posted to it that has not run after {@link #ANR_TIMEOUT_MS} is logged as an ANR
 * (the game's own reporter, if any, is started by {@link BaseApplication#initAnrWatchDog}).
 */
public class MkAnrReporter {
    private static final String TAG = "MkAnrReporter";
    public static final long ANR_TIMEOUT_MS = 5000L;
    private static MkAnrReporter instance;
    private volatile long lastTick;
    private Thread watchDog;

    public static synchronized MkAnrReporter getInstance() {
        if (instance == null) {
            instance = new MkAnrReporter();
        }
        return instance;
    }

    public synchronized void initReporter() {
        if (watchDog != null) {
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        watchDog = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                final long posted = System.currentTimeMillis();
                handler.post(() -> lastTick = posted);
                try {
                    Thread.sleep(ANR_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    return;
                }
                if (lastTick != posted) {
                    TLog.e(TAG, "main thread blocked for " + ANR_TIMEOUT_MS + " ms");
                }
            }
        }, "MkAnrWatchDog");
        watchDog.setDaemon(true);
        watchDog.start();
    }
}
