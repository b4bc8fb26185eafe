/*
 * Stand-in for Firebase Instance ID (not served): this install's messaging token, made once at
 * random and kept in the app's SharedPreferences, so later calls give the same token.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String PREFS_NAME = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId sInstance;

    private final FirebaseApp mApp;

    private FirebaseInstanceId(FirebaseApp app) {
        mApp = app;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null || sInstance.mApp != FirebaseApp.getInstance()) {
            sInstance = new FirebaseInstanceId(FirebaseApp.getInstance());
        }
        return sInstance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = mApp.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            // Shaped like an FCM registration token: "<instance id>:<secret>".
            token = randomString(8) + ":APA91b" + randomString(100);
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    private static String randomString(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
