/*
 * Stand-in for Firebase App Indexing (not served): the on-device index, kept in memory for the app
 * process (hangs off FirebaseApp.getInstance()). update adds items or replaces those with the
 * same URL.
 */
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseAppIndex {
    private static FirebaseAppIndex sInstance;

    private final FirebaseApp mApp;
    private final Set<Indexable> mIndex = new LinkedHashSet<>();

    private FirebaseAppIndex(FirebaseApp app) {
        mApp = app;
    }

    public static synchronized FirebaseAppIndex getInstance() {
        if (sInstance == null || sInstance.mApp != FirebaseApp.getInstance()) {
            sInstance = new FirebaseAppIndex(FirebaseApp.getInstance());
        }
        return sInstance;
    }

    public synchronized Task<Void> update(Indexable... indexables) {
        for (Indexable indexable : indexables) {
            // Indexables are equal when their URLs are, so this replaces the older entry.
            mIndex.remove(indexable);
            mIndex.add(indexable);
        }
        return Tasks.forResult(null);
    }
}
