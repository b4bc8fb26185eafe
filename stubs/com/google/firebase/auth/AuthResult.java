/*
 * Part of the stand-in for Firebase Authentication (not served): the outcome of a sign-in.
 */
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser mUser;

    AuthResult(FirebaseUser user) {
        mUser = user;
    }

    public FirebaseUser getUser() {
        return mUser;
    }
}
