/*
 * Gson bean of a close-button setting for a device type; size and alpha stay -1 when the JSON
 * lacks them.
 */
package com.common.android.beans;

import com.google.gson.annotations.SerializedName;

public class AdCloseBtnBean {
    @SerializedName("device_type")
    public String deviceType;

    @SerializedName("btn_size")
    public int btnSize = -1;

    @SerializedName("btn_alpha")
    public float btnAlpha = -1.0f;
}
