package com.google.firebase.auth;

/**
 * Stands in for Firebase Authentication's sign-in result (com.google.firebase:firebase-auth); no member is called.
 */
public interface AuthResult {
}
