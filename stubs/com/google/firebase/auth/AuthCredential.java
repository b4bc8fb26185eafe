/*
 * Part of the stand-in for Firebase Authentication (not served): a provider's proof of sign-in.
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String mIdToken;

    AuthCredential(String idToken) {
        mIdToken = idToken;
    }
}
