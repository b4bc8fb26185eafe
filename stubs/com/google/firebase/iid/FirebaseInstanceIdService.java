/*
 * Stand-in for Firebase Instance ID (not served): the service told when this device's token
 * changes. A run calls onTokenRefresh on it to report a new token.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
