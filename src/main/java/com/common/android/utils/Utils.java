/*
 * Unrelated static helpers: presence of Play services, a file copy, the debug flag, a bitmap
 * check, and two debug-toast switches. The switches read the application's meta-data through
 * CustomActivityManager's application context. They return false when that context or the
 * meta-data is missing, or when the key is absent.
 */
package com.common.android.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Small helpers. The debug toast switches are the app's boolean meta-data "DisableAllToastInDebugMode"
 * and "DisableAdsEventToastInDebugMode".
 */
public class Utils {
    private static final String TAG = "Utils";

    /**
     * @return whether Google Play services (package com.google.android.gms) are on the device
     */
    public static boolean checkPlayServices(Context context) {
        return AppUtils.isAvilible(context, "com.google.android.gms");
    }

    public static boolean copyFile(File src, File dst) {
        try {
            // Overwrites an existing dst; a missing source or a missing parent folder of dst
            // throws an IOException, which becomes false.
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            TLog.e(TAG, "copyFile: " + e);
            return false;
        }
    }

    public static boolean isDebug(Context context) {
        // Calls AppUtils.syncIsDebug with the context before returning AppUtils.isDebug(), the
        // same flag TLog checks before logging debug and info messages.
        AppUtils.syncIsDebug(context);
        return AppUtils.isDebug();
    }

    public static boolean isDisableAllToastInDebugMode() {
        return getBooleanMetaData("DisableAllToastInDebugMode");
    }

    public static boolean isDisableAdsEventToastInDebugMode() {
        return getBooleanMetaData("DisableAdsEventToastInDebugMode");
    }

    /**
     * @return whether the file decodes as a bitmap
     */
    public static boolean isValidBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read: no pixels are allocated and decodeFile returns null. The
        // outWidth and outHeight fields are -1 when the file cannot be decoded, so a missing or
        // non-image file gives false.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    private static boolean getBooleanMetaData(String key) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        Bundle metaData = context == null ? null : AppUtils.getApplicationMetaData(context);
        // Bundle.getBoolean gives false for a missing key or a non-boolean value.
        return metaData != null && metaData.getBoolean(key);
    }
}
