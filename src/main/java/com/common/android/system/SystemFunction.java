package com.common.android.system;

import android.content.Context;

import com.common.android.utils.TLog;

/**
 * System functions for the game engine: holds the application context and store code the engine side uses.
 */
public class SystemFunction {
    private static final String TAG = "SystemFunction";
    private static SystemFunction instance;
    private Context context;
    private int storeCode;

    public static synchronized SystemFunction setup(Context context, int storeCode) {
        if (instance == null) {
            instance = new SystemFunction();
        }
        instance.context = context != null ? context.getApplicationContext() : null;
        instance.storeCode = storeCode;
        return instance;
    }

    /**
     * Cocos2d-x: the engine's natives may call in from now on.
     */
    public void initNativeEnv() {
        TLog.i(TAG, "native environment ready, store = " + storeCode + ", context = " + context);
    }
}
