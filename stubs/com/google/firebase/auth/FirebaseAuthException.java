/*
 * Part of the stand-in for Firebase Authentication (not served): a refused sign-in.
 */
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
