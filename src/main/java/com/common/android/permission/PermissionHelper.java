package com.common.android.permission;

import android.content.Context;

import com.common.android.analyticscenter.listener.UnityMessageListener;

/**
 * Runtime-permission helper: the engine's context (Cocos2d-x) and the Unity channel for permission results.
 */
public class PermissionHelper {
    private static PermissionHelper instance;
    private Context context;
    private UnityMessageListener unityMessageListener;

    public static synchronized PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    /**
     * @param context the engine's context; null when the app's top activity asks
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
    }
}
