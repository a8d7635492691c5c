/*
 * A lazily created singleton that starts a Firebase anonymous sign-in and reports the result to an
 * optional listener.
 */
package com.common.android.auth;

import com.common.android.utils.TLog;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Signs the player in (Firebase Authentication) before the user data is synced.
 */
public class AuthHelper {
    private static final String TAG = "AuthHelper";
    private static AuthHelper instance;

    public static synchronized AuthHelper getInstance() {
        if (instance == null) {
            instance = new AuthHelper();
        }
        return instance;
    }

    /**
     * The listener is told on the main thread.
     */
    public void signInAnonymously(final AuthListener listener) {
        // The call returns at once. For each call the listener gets either success or failure,
        // never both. With a null listener only the log line records the result.
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                TLog.d(TAG, "signed in anonymously");
                if (listener != null) {
                    listener.onSignInSuccess();
                }
            } else {
                TLog.e(TAG, "anonymous sign-in failed: " + task.getException());
                if (listener != null) {
                    listener.onSignInFailed();
                }
            }
        });
    }
}
