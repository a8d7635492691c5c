package com.common.android.datasync;

import com.common.android.utils.MD5Util;

/**
 * Hashes the account and package names used as keys in the backup database.
 */
public class EncryptUtil {

    /**
     * @return the lower-case hex MD5 of the value
     */
    public static String MD5(String value) {
        return MD5Util.getValueEncodeByMD5(value);
    }
}
