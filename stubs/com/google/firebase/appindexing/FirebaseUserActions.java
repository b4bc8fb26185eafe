/*
 * Stand-in for Firebase App Indexing (not served): the user actions logged on this device, kept in
 * memory for the app process (hangs off FirebaseApp.getInstance()).
 */
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUserActions {
    private static FirebaseUserActions sInstance;

    private final FirebaseApp mApp;
    private final List<Action> mEndedActions = new ArrayList<>();

    private FirebaseUserActions(FirebaseApp app) {
        mApp = app;
    }

    public static synchronized FirebaseUserActions getInstance() {
        if (sInstance == null || sInstance.mApp != FirebaseApp.getInstance()) {
            sInstance = new FirebaseUserActions(FirebaseApp.getInstance());
        }
        return sInstance;
    }

    public synchronized Task<Void> end(Action action) {
        mEndedActions.add(action);
        return Tasks.forResult(null);
    }
}
