package com.common.android.ads;

/**
 * Why an ad failed, as the game's listener hears it.
 */
public enum AdsErrorCode {
    NETWORK_NO_FILL
}
