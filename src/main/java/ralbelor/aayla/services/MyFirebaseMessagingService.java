/*
 * Turns each incoming message's data payload into one line of text and sends it as a local
 * broadcast with ACTION, so that in-app receivers registered with LocalBroadcastManager can show
 * it. The "fcm_message_type" value picks the wording. Both like types have their own text and
 * return early, while chat, question, response and unknown types share the generic "You have a new
 * ... from" text. sendNotification separately builds a system tray notification from a message's
 * notification payload that opens MainActivity. onMessageReceived does not post a tray
 * notification itself.
 */
package ralbelor.aayla.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ralbelor.aayla.R;
import ralbelor.aayla.activities.MainActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFMService";
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Receivers must register for this action and read the text from the "message" extra.
     */
    public static final String ACTION = "ralbelor.ralbelor.MyFirebaseMessagingService";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        //Displaying data in log
        Log.d(TAG, "FCM Message Id: " + remoteMessage.getMessageId());
        Log.d(TAG, "FCM Notification Message: " + remoteMessage.getNotification());
        Log.d(TAG, "FCM Data Message: " + remoteMessage.getData());
        // This must be set before any sendMessage call, because sendMessage uses this field.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        String messageTitle = "Message";
        // The title comes from the "fcm_message_type" data key, compared case-insensitively.
        // Unknown or missing types keep "Message". For example, "chat_message" from userName "u1"
        // with message "hi" broadcasts "You have a new Personal Message from u1-- hi".
        if("CHAT_MESSAGE".equalsIgnoreCase(remoteMessage.getData().get("fcm_message_type"))){
            messageTitle = "Personal Message";
        }else if("QUESTION_MESSAGE".equalsIgnoreCase(remoteMessage.getData().get("fcm_message_type"))){
            messageTitle ="Question";
        }else if("RESPONSE_MESSAGE".equalsIgnoreCase(remoteMessage.getData().get("fcm_message_type"))){
            messageTitle ="Response";
        }else if("QUESTION_LIKE_MESSAGE".equalsIgnoreCase(remoteMessage.getData().get("fcm_message_type"))){
            // For example, userName "u1" and message "Q?" give "u1 liked your Question -- Q?". The
            // return skips the generic text and the type log below.
            sendMessage(remoteMessage.getData().get("userName") + " liked your Question -- "+remoteMessage.getData().get("message"));
            return;
        }else if("RESPONSE_LIKE_MESSAGE".equalsIgnoreCase(remoteMessage.getData().get("fcm_message_type"))){
            sendMessage(remoteMessage.getData().get("userName") + " liked your Response -- "+remoteMessage.getData().get("message"));
            return;
        }

        // A missing key makes Map.get return null, which string concatenation turns into "null",
        // such as "from null-- null".
        sendMessage("You have a new "+messageTitle  + " from " + remoteMessage.getData().get("userName")+"-- " + remoteMessage.getData().get("message"));
        String messageType = remoteMessage.getData().get("fcm_message_type");
        // Only chat, question, response and unknown types reach this log, because the two like
        // types return early.
        Log.d(TAG, "messageType: "+messageType);
    }

    // Send a local broadcast with the ACTION action carrying the message text.
    private void sendMessage(String message) {
        Log.d("sender", "Broadcasting message");
        // The intent goes through LocalBroadcastManager, so only receivers inside this app's
        // process get it.
        Intent intent = new Intent(ACTION);
        intent.putExtra("message", message);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    //This method is only generating push notification
    public void sendNotification(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are cleared rather than
        // a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The message must carry a notification payload, because the title and body are read from
        // getNotification().
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)

                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody()).setAutoCancel(true).setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id of 0 means each new notification replaces the one before it instead of adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

}
