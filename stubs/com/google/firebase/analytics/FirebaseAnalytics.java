/*
 * Stand-in for Firebase Analytics (not served): logged events are kept in memory for the app
 * process (hangs off FirebaseApp.getInstance()). Like the real library, an event with an invalid
 * name is dropped with a warning rather than thrown.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final Pattern EVENT_NAME = Pattern.compile("[a-zA-Z][a-zA-Z0-9_]{0,39}");

    private static FirebaseAnalytics sInstance;

    private final FirebaseApp mApp;
    private final List<Bundle> mEvents = new ArrayList<>();

    private FirebaseAnalytics(FirebaseApp app) {
        mApp = app;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null || sInstance.mApp != FirebaseApp.getInstance()) {
            sInstance = new FirebaseAnalytics(FirebaseApp.getInstance());
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        if (name == null || !EVENT_NAME.matcher(name).matches() || name.startsWith("firebase_")
                || name.startsWith("google_") || name.startsWith("ga_")) {
            Log.w(TAG, "Event dropped, invalid name: " + name);
            return;
        }
        Bundle event = params != null ? new Bundle(params) : new Bundle();
        event.putString("_event_name", name);
        event.putLong("_timestamp_millis", System.currentTimeMillis());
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
