/*
 * Stand-in for Firebase Cloud Messaging (not served): a message as this device receives it, made
 * from the extras of the delivery intent. Data is every string extra except the keys FCM reserves
 * ("google.*", "gcm.*", "from*", "collapse_key*"); the notification part comes from
 * "gcm.notification.title" / "gcm.notification.body".
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> mData = new HashMap<>();
    private final String mMessageId;
    private final Notification mNotification;

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.startsWith("from") && !key.startsWith("collapse_key")) {
                mData.put(key, (String) value);
            }
        }
        mMessageId = bundle.getString("google.message_id");
        String title = bundle.getString("gcm.notification.title");
        String body = bundle.getString("gcm.notification.body");
        mNotification = (title == null && body == null) ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        return mData;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
