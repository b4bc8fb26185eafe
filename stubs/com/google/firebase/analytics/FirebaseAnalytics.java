/*
 * Stand-in for Firebase Analytics (not served): logged events are kept in memory for the app
 * process (hangs off FirebaseApp.getInstance()).
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    private final FirebaseApp mApp;
    private final List<Bundle> mEvents = new ArrayList<>();

    private FirebaseAnalytics(FirebaseApp app) {
        mApp = app;
    }

    /**
     * The context argument is ignored; the instance follows FirebaseApp.getInstance() instead.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null || sInstance.mApp != FirebaseApp.getInstance()) {
            sInstance = new FirebaseAnalytics(FirebaseApp.getInstance());
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        Bundle event = params != null ? new Bundle(params) : new Bundle();
        event.putString("_event_name", name);
        synchronized (this) {
            mEvents.add(event);
        }
    }

    public static class Param {
        public static final String VALUE = "value";
    }

    public static class Event {
        public static final String SHARE = "share";
    }
}
