/*
 * Stand-in for Firebase Cloud Messaging (not served): the service that receives messages for this
 * device. A run delivers a message by calling onMessageReceived with a RemoteMessage (for example
 * one built by fcm.FcmServer.toRemoteMessage from a message the app sent).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
