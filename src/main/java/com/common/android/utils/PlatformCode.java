/*
 * Turns the store code in the app's meta-data into a short store name and the package name of that
 * store's app, falling back to the Google Play code when the code cannot be read.
 */
package com.common.android.utils;

import android.content.Context;
import android.os.Bundle;

/**
 * Store (channel) codes: the app's meta-data "PlatformCode", 32 (Google Play) when not set.
 */
public class PlatformCode {
    public static final int GOOGLE_PLAY = 32;
    public static final int AMAZON = 33;
    public static final int OPPO = 45;

    public static int getStoreCode(Context context) {
        // Stays 32 when there is no meta-data, when the key is absent, or when reading throws.
        int code = GOOGLE_PLAY;
        try {
            Bundle metaData = AppUtils.getApplicationMetaData(context);
            if (metaData != null && metaData.containsKey("PlatformCode")) {
                // Bundle.getInt gives 0 when the value is not an int (for example the string
                // "33"), so such a value yields code 0 and the name "store0".
                code = metaData.getInt("PlatformCode");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    public static String getAppStoreName(Context context) {
        switch (getStoreCode(context)) {
            case GOOGLE_PLAY:
                return "gp";
            case AMAZON:
                return "amazon";
            case OPPO:
                return "oppo";
            default:
                // Unknown codes become "store" plus the number, e.g. 50 gives "store50"; the
                // meta-data is read a second time here.
                return "store" + getStoreCode(context);
        }
    }

    /**
     * @return the store app's package; for 45 two packages separated by "|", the first preferred when installed
     */
    public static String getAppStorePkgName(Context context) {
        switch (getStoreCode(context)) {
            case GOOGLE_PLAY:
                return "com.android.vending";
            case AMAZON:
                return "com.amazon.venezia";
            case OPPO:
                return "com.heytap.market|com.oppo.market";
            default:
                // Unknown codes have no store package and get an empty string, not null.
                return "";
        }
    }
}
