package com.common.android.ads;

import com.common.android.utils.TLog;

/**
 * State every game-facing ad facade keeps for AdsManager: whether setup inited it, and its debug logging.
 */
public abstract class BaseAds {
    private final String tag;
    private boolean bInited = false;
    private boolean isDebug = false;

    BaseAds(String tag) {
        this.tag = tag;
    }

    public void setDebugMode(boolean debug) {
        isDebug = debug;
    }

    public void setInited(boolean inited) {
        bInited = inited;
        log("inited = " + inited);
    }

    public boolean isInited() {
        return bInited;
    }

    void log(String msg) {
        if (isDebug) {
            TLog.d(tag, "JavaLog " + msg);
        }
    }
}
