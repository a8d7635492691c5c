/*
 * Runs GET and JSON-body requests off the caller's thread and hands the response text to a
 * callback. doGetAsyn and doPatchAsyn both go through requestAsyn, which passes the blocking
 * request to BaseInternalManager's runOnNewSubThread and calls the callback afterwards. request
 * opens the connection and writes a body only when one is given. It returns the body only for
 * status 200, and logs and returns null for any other status or an I/O error.
 */
package com.common.android.utils;

import com.common.android.base.BaseInternalManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asynchronous HTTP requests on a pool thread; the callback, on that thread, gets the response body,
 * or null when the request failed.
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";
    /**
     * Applied separately to connecting and to reading, so a stalled server can hold one request
     * for about 10 s in each phase.
     */
    private static final int TIMEOUT_MS = 10000;

    public interface CallBack {
        void onRequestComplete(String result);
    }

    public static void doGetAsyn(String urlStr, CallBack callBack) {
        requestAsyn("GET", urlStr, null, callBack);
    }

    /**
     * PATCH of a JSON body; HttpURLConnection has no PATCH, so it goes as a POST with the header
     * "X-HTTP-Method-Override: PATCH" (which REST JSON databases such as Firebase's honour).
     */
    public static void doPatchAsyn(String urlStr, String json, CallBack callBack) {
        requestAsyn("PATCH", urlStr, json, callBack);
    }

    private static void requestAsyn(String method, String urlStr, String body, CallBack callBack) {
        BaseInternalManager.getInstance().runOnNewSubThread(() -> {
            String result = request(method, urlStr, body);
            // Without a callback the request is still sent, and its result is dropped.
            if (callBack != null) {
                callBack.onRequestComplete(result);
            }
        });
    }

    private static String request(String method, String urlStr, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // Only a request with a body is rewritten as a POST; a GET, or a PATCH with null json,
            // goes out with HttpURLConnection's default method, GET, and no override header.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-HTTP-Method-Override", method);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setDoOutput(true);
                // Closing the stream here finishes the upload before getResponseCode reads the
                // answer.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Only exactly 200 counts as success: a 201 or 204 is logged and yields null like an
            // error.
            if (code != HttpURLConnection.HTTP_OK) {
                TLog.e(TAG, method + " " + urlStr + " answered " + code);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    result.write(buffer, 0, n);
                }
                // Decoded as UTF-8 whatever charset the response declares.
                return result.toString("UTF-8");
            }
        } catch (IOException e) {
            TLog.e(TAG, method + " " + urlStr + " failed: " + e);
            return null;
        } finally {
            // Runs on success, on a non-200 status and on an exception alike, so every opened
            // connection is released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
