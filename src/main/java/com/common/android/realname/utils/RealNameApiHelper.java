package com.common.android.realname.utils;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.TLog;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Client of the online identity service: posts the name and ID number, which the service checks against the
 * identity records; it answers respCode "0000" and the holder's age when they match.
 */
public class RealNameApiHelper {
    private static final String TAG = "RealNameApiHelper";
    /** Meta-data holding the address of the identity service. */
    public static final String META_VERIFY_URL = "RealNameVerifyUrl";

    /**
     * Asks the service on a worker thread; the listener hears its answer (passed, whatever the respCode), or that no
     * answer came (failed).
     */
    public static void verify(String appCode, String realname, String personalId, RealNameVerifyListener listener) {
        BaseInternalManager.getInstance().runOnNewSubThread(() -> {
            VerifiedRealNameUser user = new VerifiedRealNameUser();
            boolean answered = false;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(RealNameUtils.getMetaData(META_VERIFY_URL)).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Authorization", "APPCODE " + appCode);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                String body = "idNo=" + URLEncoder.encode(personalId, "UTF-8") + "&name=" + URLEncoder.encode(realname, "UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStreamReader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                        user = new Gson().fromJson(in, VerifiedRealNameUser.class);
                    }
                    answered = true;
                } else {
                    user.respCode = String.valueOf(conn.getResponseCode());
                    user.respMessage = conn.getResponseMessage();
                }
            } catch (Exception e) {
                user.respMessage = e.toString();
            }
            TLog.i(TAG, "verify: " + user.respCode + " " + user.respMessage);
            if (answered) {
                listener.onRealNameVerifyPassed(user);
            } else {
                listener.onRealNameVerifyFailed(user);
            }
        });
    }

    public interface RealNameVerifyListener {
        void onRealNameVerifyPassed(VerifiedRealNameUser user);

        void onRealNameVerifyFailed(VerifiedRealNameUser user);
    }

    /**
     * The service's answer (JSON).
     */
    public static class VerifiedRealNameUser {
        public String respCode;
        public String respMessage;
        public String age;
    }
}
