package com.common.android.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5Util {

    /**
     * @return the lower-case hex MD5 of the value, used for cache file names and keys
     */
    public static String getValueEncodeByMD5(String value) {
        // Null gives an empty string rather than a hash.
        if (value == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff widens the byte to 0..255, so -1 prints as "ff". %02x pads, so 5 prints
                // as "05". Sixteen bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
