/*
 * Callbacks for how a sign-in attempt ended: success or failure.
 */
package com.common.android.auth;

public interface AuthListener {
    void onSignInSuccess();

    void onSignInFailed();
}
