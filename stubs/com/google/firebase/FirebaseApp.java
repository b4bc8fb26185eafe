/*
 * Stand-in for Firebase's FirebaseApp (not served): one app per process. The Firebase stand-ins in
 * stubs/ keep their state on it, so a new process (a new Robolectric test) starts empty.
 */
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sInstance;
    private final Context mApplicationContext;

    private FirebaseApp(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    /** The app of the running process, made at its first use as FirebaseInitProvider would. */
    public static synchronized FirebaseApp getInstance() {
        Context application = ActivityThread.currentApplication();
        if (sInstance == null || sInstance.mApplicationContext != application) {
            sInstance = new FirebaseApp(application);
        }
        return sInstance;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }
}
