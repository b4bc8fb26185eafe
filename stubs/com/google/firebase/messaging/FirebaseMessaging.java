/*
 * Stand-in for Firebase Cloud Messaging (not served): topic subscriptions of this device, kept in
 * memory for the app process (hangs off FirebaseApp.getInstance()).
 */
package com.google.firebase.messaging;

import com.google.firebase.FirebaseApp;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging sInstance;

    private final FirebaseApp mApp;
    private final Set<String> mTopics = new LinkedHashSet<>();

    private FirebaseMessaging(FirebaseApp app) {
        mApp = app;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null || sInstance.mApp != FirebaseApp.getInstance()) {
            sInstance = new FirebaseMessaging(FirebaseApp.getInstance());
        }
        return sInstance;
    }

    public synchronized void subscribeToTopic(String topic) {
        mTopics.add(topic);
    }
}
