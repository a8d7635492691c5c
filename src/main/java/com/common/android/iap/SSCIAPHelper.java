package com.common.android.iap;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.utils.PlatformCode;
import com.common.android.utils.TLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-app purchases through Google Play Billing (store 32).
 * The SKU config (iap_config / assets/iap-config.json) lists the product ids by Play product type:
 * {"inapp": ["id", ...], "subs": ["id", ...]}.
 */
public class SSCIAPHelper {
    private static final String TAG = "SSCIAPHelper";
    public static final String TYPE_INAPP = "inapp";
    public static final String TYPE_SUBS = "subs";

    /** store code of the app, set before the helper is made */
    public static int platformCode = PlatformCode.GOOGLE_PLAY;

    private final Context mContext;
    private BillingClient billingClient;
    private OnCustomIabSetupFinishedListener setupBillingListener;
    private AndroidIAPListener androidIapListener;
    private UnityMessageListener unityMessageListener;
    private boolean debugMode = false;
    private String publicKey;
    private Map<String, List<String>> skus = new LinkedHashMap<>();

    public SSCIAPHelper(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * @param key the app's Google Play licence key (base64 RSA public key) that purchases are verified with
     */
    public void setPublicKey(String key) {
        publicKey = key;
    }

    public void setSetupBillingListener(OnCustomIabSetupFinishedListener listener) {
        setupBillingListener = listener;
    }

    public void setAndroidIapListener(AndroidIAPListener listener) {
        androidIapListener = listener;
    }

    public void setUnityMessageListener(UnityMessageListener listener) {
        unityMessageListener = listener;
    }

    /**
     * Connects to Google Play Billing; the setup listener gets the result on the main thread.
     */
    public void initIAP() {
        if (platformCode != PlatformCode.GOOGLE_PLAY) {
            TLog.w(TAG, "store " + platformCode + " has no Google Play Billing");
            return;
        }
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(mContext)
                    .setListener((result, purchases) -> TLog.i(TAG, "purchases updated, response = " + result.getResponseCode()))
                    .enablePendingPurchases()
                    .build();
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                IabResult result = new IabResult(billingResult.getResponseCode(), billingResult.getDebugMessage());
                if (debugMode) {
                    TLog.d(TAG, "billing setup finished: " + result);
                }
                if (setupBillingListener != null) {
                    setupBillingListener.onIabSetupFinished(result);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                TLog.w(TAG, "billing service disconnected");
            }
        });
    }

    /**
     * Cocos2d-x: the engine's natives may call in from now on.
     */
    public void initNativeEnv() {
        TLog.i(TAG, "native environment ready");
    }

    /**
     * Reads the product ids of each type; a config that is empty or not JSON leaves the last one in place.
     */
    public void configSkus(String json) {
        if (TextUtils.isEmpty(json)) {
            TLog.w(TAG, "configSkus: no iap config");
            return;
        }
        try {
            JSONObject config = new JSONObject(json);
            Map<String, List<String>> parsed = new LinkedHashMap<>();
            for (String type : new String[]{TYPE_INAPP, TYPE_SUBS}) {
                List<String> ids = new ArrayList<>();
                JSONArray array = config.optJSONArray(type);
                for (int i = 0; array != null && i < array.length(); i++) {
                    String id = array.optString(i);
                    if (!TextUtils.isEmpty(id) && !ids.contains(id)) {
                        ids.add(id);
                    }
                }
                parsed.put(type, ids);
            }
            skus = parsed;
            if (debugMode) {
                TLog.d(TAG, "configSkus: " + skus);
            }
        } catch (JSONException e) {
            TLog.e(TAG, "configSkus: iap config is not JSON: " + e);
        }
    }

    /**
     * @param type {@link #TYPE_INAPP} or {@link #TYPE_SUBS}
     */
    public List<String> getSkus(String type) {
        List<String> ids = skus.get(type);
        return ids != null ? ids : new ArrayList<>();
    }

    /**
     * Play Billing brings purchases back through its own listener; coming back to the game retries a billing
     * connection that is down.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingClient != null && !billingClient.isReady()) {
            initIAP();
        }
    }
}
