/*
 * Holds the engine code in one static field that setPlateform sets and the is* checks compare
 * against; the default of 1 stands until then. A code other than 1, 2 or 4 makes all three checks
 * false.
 */
package com.common.android.analyticscenter.utils;

/**
 * The engine the game is built with: 1 = Android native (default), 2 = Cocos2d-x, 4 = Unity.
 */
public class AppPlateform {
    private static final int ANDROID = 1;
    private static final int COCOS2DX = 2;
    private static final int UNITY3D = 4;

    private static int plateform = ANDROID;

    public static void setPlateform(int code) {
        plateform = code;
    }

    public static int getPlateform() {
        return plateform;
    }

    public static boolean isAndroid() {
        return plateform == ANDROID;
    }

    public static boolean isCocos2dx() {
        return plateform == COCOS2DX;
    }

    public static boolean isUnity3D() {
        return plateform == UNITY3D;
    }
}
