package com.common.android.iap;

/**
 * Purchase callbacks of a native Android game, handed to {@link SSCIAPHelper#setAndroidIapListener}.
 */
public interface AndroidIAPListener {
}
