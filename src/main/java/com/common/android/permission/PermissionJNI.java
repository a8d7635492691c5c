package com.common.android.permission;

import com.common.android.utils.CustomActivityManager;

/**
 * Cocos2d-x side of the permission helper.
 */
public class PermissionJNI {

    /**
     * Gives the permission helper the application context the engine's requests go through.
     */
    public static void setup() {
        PermissionHelper.getInstance().setContext(CustomActivityManager.getInstance().getApplicationContext());
    }
}
