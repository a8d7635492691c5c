package com.common.android;

import android.app.Activity;
import android.content.Context;

import com.common.android.utils.CustomActivityManager;

public class InternalInterfaceManager {

    /**
     * Removes a value kept by {@link com.common.android.base.BaseInternalManager#saveLocalValueToSP}.
     */
    public static void cleanLocalValuce(String key) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            context.getSharedPreferences("Local", Activity.MODE_PRIVATE).edit().remove(key).apply();
        }
    }
}
