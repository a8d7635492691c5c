/*
 * onCreate finds the bean for the intent's unit id and finishes at once when there is none.
 * Otherwise it builds the screen in code: a black NativeAdView with a centered white headline
 * registered as the headline view, and a 25 dp close button at the top end that finishes the
 * activity. The impression is reported right after the content is set. The close is reported from
 * onDestroy, so any way the activity ends counts as a close. The bean stays in the bridge, since
 * the activity never removes it.
 */
package com.common.android.ads.platform.multiple.admobnative;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.android.R;
import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Shows a loaded AdMob native ad (found in AdmobNativeBridge by the "UNIT_ID" extra) full screen with a close button,
 * and tells its listener when it is seen and closed.
 */
public class AdmobNativeInterstitialActivity extends Activity {
    private static final String TAG = "InterstitialLog";
    public static final String UNIT_ID_KEY = "UNIT_ID";

    private AdmobNativeBean bean = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String adUnitId = getIntent().getStringExtra(UNIT_ID_KEY);
        bean = AdmobNativeBridge.getInstance().getNativeBean(adUnitId);
        if (bean == null || bean.getNativeAd() == null) {
            TLog.e(TAG, "No AdMob native ad to show for " + adUnitId);
            // Cleared so onDestroy, which still runs after finish(), sends no close for an ad that
            // was never shown.
            bean = null;
            finish();
            return;
        }
        NativeAd nativeAd = bean.getNativeAd();
        NativeAdView adView = new NativeAdView(this);
        adView.setBackgroundColor(Color.BLACK);

        TextView headline = new TextView(this);
        headline.setTextColor(Color.WHITE);
        headline.setGravity(Gravity.CENTER);
        if (!TextUtils.isEmpty(nativeAd.getHeadline())) {
            headline.setText(nativeAd.getHeadline());
        }
        adView.addView(headline, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        adView.setHeadlineView(headline);

        int closeSize = (int) AppUtils.convertDpToPixel(25);
        ImageView close = new ImageView(this);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setContentDescription(getString(R.string.ads_close));
        close.setOnClickListener(v -> finish());
        adView.addView(close, new FrameLayout.LayoutParams(closeSize, closeSize, Gravity.TOP | Gravity.END));

        // setNativeAd comes after the headline view is registered, so the SDK binds that view.
        adView.setNativeAd(nativeAd);
        setContentView(adView);
        bean.getListener().onAdmobNativeAdsImpression(bean.getAdUnitId());
    }

    @Override
    protected void onDestroy() {
        if (bean != null) {
            bean.getListener().onAdmobNatvieAdsClose(bean.getAdUnitId());
        }
        super.onDestroy();
    }
}
