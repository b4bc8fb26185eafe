/*
 * Stand-in for the Firebase Realtime Database (not served): one in-memory tree per app process.
 */
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

/**
 * Holds all data in one in-memory tree that is dropped whenever FirebaseApp.getInstance() changes,
 * unlike Firebase, which stores data on its servers.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase sInstance;
    private final FirebaseApp mApp;
    private final Repo mRepo = new Repo();

    private FirebaseDatabase(FirebaseApp app) {
        mApp = app;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null || sInstance.mApp != FirebaseApp.getInstance()) {
            sInstance = new FirebaseDatabase(FirebaseApp.getInstance());
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(mRepo, "");
    }
}
