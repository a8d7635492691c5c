package com.common.android.realname.utils;

import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;

/**
 * The game's settings for the real-name service, from its manifest meta-data.
 */
public class RealNameUtils {
    /** Meta-data holding the AppCode of the identity service. */
    public static final String META_API_CODE = "RealNameApiCode";
    /** Meta-data "true": the identity service is a sandbox (a debug build then shortens the play-time limits). */
    public static final String META_SANDBOX = "RealNameSandbox";

    public static String getAliApiCode() {
        return getMetaData(META_API_CODE);
    }

    public static boolean isSandboxForRealNameVerify() {
        return "true".equals(getMetaData(META_SANDBOX));
    }

    static String getMetaData(String key) {
        return AppUtils.getStringMetaData(CustomActivityManager.getInstance().getApplicationContext(), key);
    }
}
