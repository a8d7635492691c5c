package com.common.android.ads.jni;

import com.common.android.utils.TLog;

/**
 * Java side of an ad type's bridge to a Cocos2d-x game (platform 2): AdsManager.setup marks it inited and sets its
 * debug flag; the engine side is not part of this SDK.
 */
public abstract class AdsJni {
    private static final String TAG = "AdsJni";
    private boolean bInited = false;
    private boolean bDebug = false;

    public void setInited(boolean inited) {
        bInited = inited;
        if (bDebug) {
            TLog.d(TAG, getClass().getSimpleName() + " inited = " + inited);
        }
    }

    public boolean isInited() {
        return bInited;
    }

    public void setDebugMode(boolean debug) {
        bDebug = debug;
    }

    public boolean isDebugMode() {
        return bDebug;
    }
}
