/*
 * Gson-mapped remote settings for ad close buttons and free-form extra key/value pairs, with
 * lookups that fall back to sentinel values when nothing matches. The close-button getters all go
 * through getAdCloseBtn, which chooses the entry whose device type matches the current device.
 */
package com.common.android.beans;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.utils.AppUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CommonKeyBean {

    /**
     * Values are kept as strings; these defaults stay in place when the JSON lacks the key.
     */
    @SerializedName("show_close_button_delay")
    public String videoDelayTime = "-1";

    @SerializedName("interstitial_close_button_delay")
    public String interstitialDelayTime = "-1";

    @SerializedName("show_fake_close_btn")
    public String showFakeCloseBtn = "false";

    @SerializedName("show_countdown_timer")
    public String showCountDownTimer = "false";

    @SerializedName("video_click_storepage")
    public String vitialClickVideoCloseBtnToStore = "1";

    @SerializedName("extra_data")
    public List<ExtraKeyBean> extraKeyBeanDataList = new ArrayList<>();

    @SerializedName("ads_close_btn")
    public List<AdCloseBtnBean> adsCloseBtns = new ArrayList<>();

    /**
     * An explicit no-arg constructor lets Gson run the field initializers, so the defaults above
     * survive when fields are absent.
     */
    public CommonKeyBean(){

    }

    public List<ExtraKeyBean> getExtraDataList() {
        return extraKeyBeanDataList;
    }

    /**
     * Returns "" when the key is empty or not found; if several entries share a key, the first one
     * wins.
     */
    public String getExtraDataByKey(String keyString) {
        String valueString = "";
        if (!TextUtils.isEmpty(keyString)) {
            for (ExtraKeyBean extraKeyBean : extraKeyBeanDataList) {
                if (extraKeyBean.key.equals(keyString)) {
                    valueString = extraKeyBean.value;
                    break;
                }
            }
        }
        return valueString;
    }

    /**
     * -1 means no close-button entry matches this device; getAdCloseBtnAlpha uses -1.0f the same
     * way.
     */
    public int getAdCloseBtnSize(Context context) {
        int result = -1;
        AdCloseBtnBean bean = getAdCloseBtn(context);
        if (bean != null) {
            result = bean.btnSize;
        }
        return result;
    }

    public float getAdCloseBtnAlpha(Context context) {
        float alpha = -1.0f;
        AdCloseBtnBean bean = getAdCloseBtn(context);
        if (bean != null) {
            alpha = bean.btnAlpha;
        }
        return alpha;
    }

    public AdCloseBtnBean getAdCloseBtn(Context context) {
        AdCloseBtnBean result = null;
        if (adsCloseBtns == null || adsCloseBtns.isEmpty()) {
            return null;
        }
        String tablet = "tablet";
        String phone = "phone";
        // The device is classed only as "tablet" or "phone", so the bean's deviceType must equal
        // one of these strings exactly.
        String deviceType = AppUtils.isTablet(context) ? tablet : phone;
        for (int i = 0; i < adsCloseBtns.size(); i++) {
            AdCloseBtnBean bean = adsCloseBtns.get(i);
            // Null entries are skipped and the first match is returned; null results when no entry
            // matches.
            if (bean != null && deviceType.equals(bean.deviceType)) {
                return bean;
            }
        }
        return result;
    }

}
