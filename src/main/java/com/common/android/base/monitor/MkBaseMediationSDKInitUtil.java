package com.common.android.base.monitor;

import android.os.Bundle;

/**
 * Base of the classes that set up a mediation network's SDK (e.g. Amazon APS); the SDK creates them by the class name
 * in the meta-data "&lt;vendor name&gt;InitializerClassName" and sends them work as Bundles: int "ACTION" and its
 * arguments (see {@link com.common.android.utils.amz.AmzApsUtil}).
 */
public abstract class MkBaseMediationSDKInitUtil {
    /** The vendor name this util serves. */
    protected String key;

    public void setKey(String key) {
        this.key = key;
    }

    public abstract void handleExtraWork(Bundle bundle);
}
