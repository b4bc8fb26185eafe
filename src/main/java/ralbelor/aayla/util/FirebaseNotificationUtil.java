/*
 * Sends push notifications through the FCM HTTP send endpoint for five events: a new question, a
 * new response, a like on either, and a private chat message. Each public send method logs and
 * starts its own AsyncTask. That task's doInBackground builds a JSON body with a "data" object
 * (message type, text, ids, sender name) and a "notification" object (title, body, text), then
 * POSTs it once per recipient token. All tasks share the static mFirebaseAuth and mFirebaseUser
 * fields, and each task refreshes them before reading the signed-in user's display name. Network
 * failures are logged per recipient, while JSON and URL errors are rethrown as RuntimeException.
 */
package ralbelor.aayla.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ralbelor.aayla.R;
import ralbelor.aayla.models.PrivateMessage;
import ralbelor.aayla.models.Question;
import ralbelor.aayla.models.Response;
import ralbelor.aayla.models.User;

/**
 * Every public method is static and returns as soon as its task is started; whether a send
 * succeeded shows only in the log under TAG.
 */
public class FirebaseNotificationUtil {

    //Single cloud message key-values
    public static final String MESSAGE_FIELD_TO = "to";
    /**
     * These strings are the JSON key names written inside the "data" object, so changing a value
     * changes the payload every recipient receives.
     */
    public static final String MESSAGE_FIELD_MESSAGE = "message";
    public static final String MESSAGE_FIELD_IS_STATUS = "is_status";
    public static final String MESSAGE_FIELD_UID = "userId";
    public static final String MESSAGE_FIELD_UNAME = "userName";
    public static final String MESSAGE_FIELD_QID = "questionId";
    /**
     * The response and response-like payloads write the response id under this key, while the chat
     * payload writes it under MESSAGE_FIELD_RESPONSE_ID ("response_id") instead.
     */
    public static final String MESSAGE_FIELD_RID = "responseId";
    /**
     * Only the chat payload sets this key, from the response's original question uid.
     */
    public static final String MESSAGE_FIELD_ORIG_QUESTION_UID = "origUserId";
    /**
     * Each payload sets this first in its data object, with one of the MessageType constants.
     */
    public static final String MESSAGE_FIELD_MESSAGE_TYPE = "fcm_message_type";
    public static final String MESSAGE_FIELD_RESPONSE_ID = "response_id";

    // The FCM send endpoint. The system property "fcm.send.url" points it elsewhere, such as the
    // FCM stand-in on this machine in runs and tests.
    static final String FCM_SEND_URL = System.getProperty("fcm.send.url", "https://fcm.googleapis.com/fcm/send");

    /**
     * The one log tag used by the send methods and all five tasks.
     */
    private static final String TAG = "GcmMessageUtil";
    /**
     * Shared by every task instance: each doInBackground reassigns both fields from
     * FirebaseAuth.getInstance() before building its payload, so they hold the user who was
     * current when the most recent task started.
     */
    private static FirebaseAuth mFirebaseAuth;
    private static FirebaseUser mFirebaseUser;

    /**
     * One value per send method, written under fcm_message_type so each payload carries its kind:
     * QUESTION_LIKE_MESSAGE for sendQuestionLikeMessage, RESPONSE_LIKE_MESSAGE for
     * sendResponseLikeMessage, QUESTION_MESSAGE, RESPONSE_MESSAGE and CHAT_MESSAGE for the others.
     */
    public class MessageType {
        public static final String QUESTION_LIKE_MESSAGE = "QUESTION_LIKE_MESSAGE";
        public static final String RESPONSE_LIKE_MESSAGE = "RESPONSE_LIKE_MESSAGE";
        public static final String QUESTION_MESSAGE = "QUESTION_MESSAGE";
        public static final String RESPONSE_MESSAGE = "RESPONSE_MESSAGE";
        public static final String CHAT_MESSAGE = "CHAT_MESSAGE";
    }

    /**
     * Notifies every token in gcmTokens that the signed-in user liked the question; an empty set
     * sends nothing, and a HashSet cannot send twice to the same token.
     */
    public static void sendQuestionLikeMessage(Context context, Question question, HashSet<String> gcmTokens) {
        Log.d(TAG, "Send a LikeMessage: ");
        new LikeMessageSendingAsyncTask(context, question, gcmTokens).execute();
    }

    /**
     * Same flow as sendQuestionLikeMessage, but the payload describes the response and is typed
     * RESPONSE_LIKE_MESSAGE.
     */
    public static void sendResponseLikeMessage(Context context, Response response, HashSet<String> userTokens) {
        Log.d(TAG, "Send a LikeMessage: ");
        new LikeResponseSendingAsyncTask(context, response, userTokens).execute();
    }

    /**
     * Unlike the other senders, this one takes no token set: the task picks exactly one recipient
     * from the two users, depending on who is signed in.
     */
    public static void sendChatMessage(Context context, PrivateMessage chatMessage, Response response, User originalQuestionUser, User respondingUser) {
        Log.d(TAG, "Send a ChatMessage: " + chatMessage.getText());
        new ChatMessageSendingAsyncTask(context, chatMessage, response, originalQuestionUser, respondingUser).execute();
    }

    //send firebase message as part of publishing a question
    public static void sendQuestionMessage(Context context, Question question, HashSet<String> gcmTokens) {
        Log.d(TAG, "Send a QuestionMessage: " + question.getQuestion());
        new QuestionMessageSendingAsyncTask(context, question, gcmTokens).execute();
    }

    //send firebase message as part of publishing a response to a question
    public static void sendResponseMessage(Context context, Response response, HashSet<String> responseTokens) {
        Log.d(TAG, "Send a ResponseMessage: " + response.getResponse());
        new ResponseMessageSendingAsyncTask(context, response, responseTokens).execute();
    }

    //async task for sending a ResponseMessage notification
    private static class ResponseMessageSendingAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * mContext is used only to read the server key resource for the Authorization header; all
         * three fields are set once by the constructor.
         */
        private Context mContext;
        Response mResponse;
        HashSet<String> mRecipients;

        private ResponseMessageSendingAsyncTask(Context context, Response response, HashSet<String> gcmTokens) {
            super();
            this.mContext = context;
            this.mResponse = response;
            this.mRecipients = gcmTokens;

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any JSONException from the put calls below ends the task as a RuntimeException
            // before any request is sent.
            try {
                // Prepare JSON containing the GCM message content. Look at google docs for more info
                final JSONObject jGcmData = new JSONObject();
                final JSONObject jData = new JSONObject();
                final JSONObject jNotification = new JSONObject();

                // Expects a signed-in user, whose display name fills both the data userName and
                // the notification title.
                mFirebaseAuth = FirebaseAuth.getInstance();
                mFirebaseUser = mFirebaseAuth.getCurrentUser();

                //Send the message content as well

                //data
                jData.put(MESSAGE_FIELD_MESSAGE_TYPE, MessageType.RESPONSE_MESSAGE);
                jData.put(MESSAGE_FIELD_MESSAGE, mResponse.getResponse());
                jData.put(MESSAGE_FIELD_UID, mResponse.getUid());
                jData.put(MESSAGE_FIELD_QID, mResponse.getqId());
                jData.put(MESSAGE_FIELD_RID, mResponse.getId());
                // The sender name comes from the current user, not from the response's uid, which
                // is sent separately under userId.
                jData.put(MESSAGE_FIELD_UNAME, mFirebaseUser.getDisplayName());
                jGcmData.put("data", jData);

                //notification
                jNotification.put("body", mResponse.getResponse());
                jNotification.put("title", "New Response from " + mFirebaseUser.getDisplayName());
                jNotification.put("text", mResponse.getResponse());
                jNotification.put("tag", "aayla");
                // In this task collapse_key is placed inside the notification object, not at the
                // top level of the request body as in the like-response task.
                jNotification.put("collapse_key", "Updates sendResponse");


                // Where to send GCM message.
                URL url = null;
                // The URL is built once and reused for each recipient's connection; a malformed
                // fcm.send.url property fails the whole task before any send.
                try {
                    url = new URL(FCM_SEND_URL);
                } catch (MalformedURLException e) {
                    throw new RuntimeException("Error constructing URL for gcm", e);
                }

                // jGcmData is one object reused across iterations: each pass overwrites "to", so
                // the bodies sent to different recipients differ only in that key. HashSet
                // iteration order is unspecified.
                for (String recipient : mRecipients) {
                    Log.d(TAG, "Send Firebase message to " + recipient);
                    //for past messages.
                    jGcmData.put("to", recipient);

                    //now for incoming messages.
                    jGcmData.put("notification", jNotification);

                    // Each recipient gets its own connection, and the IOException catch sits
                    // inside the loop, so one failing token is logged and the remaining tokens are
                    // still sent.
                    try {
                        // Open connection to post data
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // The legacy FCM server-key form, "key=" followed by the string resource
                        // value.
                        conn.setRequestProperty("Authorization", "key=" + mContext.getString(R.string.google_server_api_key));
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestMethod("POST");
                        // setDoOutput(true) must be set before getOutputStream so the JSON can be
                        // written as the POST body.
                        conn.setDoOutput(true);

                        // Send GCM message content.
                        OutputStream os = conn.getOutputStream();
                        // The body is encoded with the platform default charset, which is UTF-8 on
                        // Android.
                        os.write(jGcmData.toString().getBytes());
                        os.close();


                        // Read GCM response.
                        InputStream is = conn.getInputStream();
                        String resp = IOUtils.toString(is);
                        Log.d(TAG, "Response from GCM: " + resp);
                        is.close();
                        conn.disconnect();
                    } catch (IOException e) {
                        Log.e(TAG, "Unable to send GCM message: " + e.getLocalizedMessage(), e);
                    }
                }
                return null;
            } catch (JSONException je) {
                throw new RuntimeException(je);
            }
        }
    }

    //async task for sending a QuestionMessage notification
    private static class QuestionMessageSendingAsyncTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        Question mQuestion;
        HashSet<String> mRecipients;

        /**
         * Keeps the caller's token set as given; the loop reads it later on the background thread.
         */
        private QuestionMessageSendingAsyncTask(Context context, Question question, HashSet<String> gcmTokens) {
            super();
            this.mContext = context;
            this.mQuestion = question;
            this.mRecipients = gcmTokens;

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Prepare JSON containing the GCM message content. What to send and where to send.
                final JSONObject jGcmData = new JSONObject();
                final JSONObject jData = new JSONObject();
                final JSONObject jNotification = new JSONObject();

                // The signed-in user supplies the non-anonymous sender name.
                mFirebaseAuth = FirebaseAuth.getInstance();
                mFirebaseUser = mFirebaseAuth.getCurrentUser();

                //data
                jData.put(MESSAGE_FIELD_MESSAGE_TYPE, MessageType.QUESTION_MESSAGE);
                jData.put(MESSAGE_FIELD_MESSAGE, mQuestion.getQuestion());
                // The question's uid is sent under userId even when the question is anonymous;
                // only the displayed name is hidden.
                jData.put(MESSAGE_FIELD_UID, mQuestion.getUid());
                jData.put(MESSAGE_FIELD_QID, mQuestion.getId());
                // For an anonymous question both the data userName and the title use "Anonymous"
                // instead of the current user's display name.
                if(mQuestion.isAnonymous()){
                    jData.put(MESSAGE_FIELD_UNAME, "Anonymous");
                }
                else{
                    jData.put(MESSAGE_FIELD_UNAME, mFirebaseUser.getDisplayName());
                }
                jGcmData.put("data", jData);

                //notification
                jNotification.put("body", mQuestion.getQuestion());
                if(mQuestion.isAnonymous()) {
                    jNotification.put("title", "New Question from Anonymous");
                }
                else{
                    jNotification.put("title", "New Question from " + mFirebaseUser.getDisplayName());
                }
                jNotification.put("text", mQuestion.getQuestion());
                // This notification has no "tag" key, unlike the response, chat and like
                // notifications.
                jNotification.put("collapse_key", "Updates sendQuestion");


                // Where to send GCM message.
                URL url = null;
                try {
                    url = new URL(FCM_SEND_URL);
                } catch (MalformedURLException e) {
                    throw new RuntimeException("Error constructing URL for gcm", e);
                }

                // Same per-recipient loop as the response task: "to" is overwritten and a fresh
                // POST is made for each token.
                for (String recipient : mRecipients) {
                    Log.d(TAG, "Send Firebase message to " + recipient);
                    //for past messages.
                    jGcmData.put("to", recipient);

                    //now for incoming messages.
                    jGcmData.put("notification", jNotification);

                    // A failed token is logged and skipped, so the rest of the set is still sent.
                    try {
                        // Open connection to post data
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Authorization", "key=" + mContext.getString(R.string.google_server_api_key));
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);

                        // Send GCM message content.
                        OutputStream os = conn.getOutputStream();
                        os.write(jGcmData.toString().getBytes());
                        os.close();


                        // Read GCM response.
                        InputStream is = conn.getInputStream();
                        String resp = IOUtils.toString(is);
                        Log.d(TAG, "Response from GCM: " + resp);
                        is.close();
                        conn.disconnect();
                    } catch (IOException e) {
                        Log.e(TAG, "Unable to send GCM message: " + e.getLocalizedMessage(), e);
                    }
                }
                return null;
            } catch (JSONException je) {
                throw new RuntimeException(je);
            }
        }
    }

    //async task for sending a new Chat notification
    private static class ChatMessageSendingAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds both candidate users; only one of their tokens is used, chosen in doInBackground.
         */
        private Context mContext;
        private PrivateMessage mChatMessage;
        private Response mResponse;
        private User mOriginalQuestionUser;
        private User mRespondingUser;

        private ChatMessageSendingAsyncTask(Context context, PrivateMessage chatMessage, Response response, User originalQuestionUser, User respondingUser){
            super();
            this.mContext = context;
            this.mChatMessage = chatMessage;
            this.mResponse = response;
            this.mOriginalQuestionUser = originalQuestionUser;
            this.mRespondingUser = respondingUser;

        }

        @Override
        protected Void doInBackground(Void... params){
            try {

                // The signed-in user's uid decides the recipient below, and their display name
                // becomes the sender name.
                mFirebaseAuth = FirebaseAuth.getInstance();
                mFirebaseUser = mFirebaseAuth.getCurrentUser();

                // Prepare JSON to send to google server.
                final JSONObject jGcmData = new JSONObject();
                final JSONObject jData = new JSONObject();
                final JSONObject jNotification = new JSONObject();

                //data
                jData.put(MESSAGE_FIELD_MESSAGE_TYPE, MessageType.CHAT_MESSAGE);
                jData.put(MESSAGE_FIELD_MESSAGE, mChatMessage.getText());
                // The chat payload carries the response id under "response_id", together with the
                // question id and both uids, so the receiver can tell which conversation it
                // belongs to.
                jData.put(MESSAGE_FIELD_RESPONSE_ID, mResponse.getId());
                jData.put(MESSAGE_FIELD_ORIG_QUESTION_UID, mResponse.getOriginalQuestionUid());
                jData.put(MESSAGE_FIELD_UID, mResponse.getUid());
                jData.put(MESSAGE_FIELD_QID, mResponse.getqId());
                jData.put(MESSAGE_FIELD_UNAME, mFirebaseUser.getDisplayName());
                jGcmData.put("data", jData);

                // Built here and holds exactly one token, so the send loop below runs once.
                HashSet<String> chatTokens = new HashSet<String>();

                   //If the sender is not the original question poster, notify the poster
                if (!mFirebaseUser.getUid().equals(mOriginalQuestionUser.getUserId())) {
                    chatTokens.add(mOriginalQuestionUser.getToken());

                   //otherwise notify the responding user
                } else {
                    chatTokens.add(mRespondingUser.getToken());
                }

                //notification
                jNotification.put("body", mChatMessage.getText());
                jNotification.put("title", "Private Message from " + mFirebaseUser.getDisplayName());
                jNotification.put("text", mChatMessage.getText());
                jNotification.put("tag", "aayla");
                // As in the response task, collapse_key goes inside the notification object.
                jNotification.put("collapse_key", "Updates ChatMessage");

                // Where to send GCM message.
                URL url = null;
                try {
                    url = new URL(FCM_SEND_URL);
                } catch (MalformedURLException e) {
                    throw new RuntimeException("Error constructing URL for gcm", e);
                }

                // Runs once, over the single token chosen above.
                for (String recipient : chatTokens) {
                    Log.d(TAG, "Send Firebase message to " + recipient);

                    //for past messages.
                    jGcmData.put("to", recipient);

                    //now for incoming messages.
                    jGcmData.put("notification", jNotification);

                    // A send failure is only logged; the chat message itself is not affected by
                    // this notification step.
                    try {
                        // Open connection to post data
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Authorization", "key=" + mContext.getString(R.string.google_server_api_key));
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);

                        // Send GCM message content.
                        OutputStream os = conn.getOutputStream();
                        os.write(jGcmData.toString().getBytes());
                        os.close();


                        // Read GCM response.
                        InputStream is = conn.getInputStream();
                        String resp = IOUtils.toString(is);
                        Log.d(TAG, "Response from GCM: " + resp);
                        is.close();
                        conn.disconnect();
                    } catch (IOException e) {
                        Log.e(TAG, "Unable to send GCM message: " + e.getLocalizedMessage(), e);
                    }
                }
                return null;
            } catch (JSONException je) {
                throw new RuntimeException(je);
            }
        }
    }


    /**
     * Task behind sendResponseLikeMessage: its data object matches the response-message payload
     * except for the type, and the title reads "<name> liked your response!".
     */
    private static class LikeResponseSendingAsyncTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        Response mResponse;
        HashSet<String> mRecipients;

        private LikeResponseSendingAsyncTask(Context context, Response response, HashSet<String> gcmTokens) {
            super();
            this.mContext = context;
            this.mResponse = response;
            this.mRecipients = gcmTokens;

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Prepare JSON containing the GCM message content. What to send and where to send.
                final JSONObject jGcmData = new JSONObject();
                final JSONObject jData = new JSONObject();
                final JSONObject jNotification = new JSONObject();

                // Expects a signed-in user; their display name is the "liker" shown in the title.
                mFirebaseAuth = FirebaseAuth.getInstance();
                mFirebaseUser = mFirebaseAuth.getCurrentUser();

                //data
                jData.put(MESSAGE_FIELD_MESSAGE_TYPE, MessageType.RESPONSE_LIKE_MESSAGE);
                jData.put(MESSAGE_FIELD_MESSAGE, mResponse.getResponse());
                jData.put(MESSAGE_FIELD_UID, mResponse.getUid());
                jData.put(MESSAGE_FIELD_QID, mResponse.getqId());
                jData.put(MESSAGE_FIELD_RID, mResponse.getId());
                jData.put(MESSAGE_FIELD_UNAME, mFirebaseUser.getDisplayName());
                jGcmData.put("data", jData);

                //notification
                jNotification.put("body", mResponse.getResponse());
                jNotification.put("title", mFirebaseUser.getDisplayName() + " liked your response!");
                jNotification.put("text", mResponse.getResponse());
                // This notification object has no collapse_key; one is added to the request body
                // inside the loop instead.
                jNotification.put("tag", "aayla");


                // Where to send GCM message.
                URL url = null;
                try {
                    url = new URL(FCM_SEND_URL);
                } catch (MalformedURLException e) {
                    throw new RuntimeException("Error constructing URL for gcm", e);
                }

                for (String recipient : mRecipients) {
                    Log.d(TAG, "Send Firebase message to " + recipient);
                    //for past messages.
                    jGcmData.put("to", recipient);

                    //now for incoming messages.
                    jGcmData.put("notification", jNotification);

                    // This key is set at the top level of the request body, outside
                    // "notification", and has the same value on every iteration.
                    jGcmData.put("collapse_key", "Updates LikeResponse");

                    try {
                        // Open connection to post data
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // Same header, method and per-token error handling as the other tasks.
                        conn.setRequestProperty("Authorization", "key=" + mContext.getString(R.string.google_server_api_key));
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);

                        // Send GCM message content.
                        OutputStream os = conn.getOutputStream();
                        os.write(jGcmData.toString().getBytes());
                        os.close();


                        // Read GCM response.
                        InputStream is = conn.getInputStream();
                        String resp = IOUtils.toString(is);
                        Log.d(TAG, "Response from GCM: " + resp);
                        is.close();
                        conn.disconnect();
                    } catch (IOException e) {
                        Log.e(TAG, "Unable to send GCM message: " + e.getLocalizedMessage(), e);
                    }
                }
                return null;
            } catch (JSONException je) {
                throw new RuntimeException(je);
            }
        }
    }

    /**
     * Task behind sendQuestionLikeMessage: the data object carries the question text, uid and id
     * plus the liker's display name, with the type QUESTION_LIKE_MESSAGE.
     */
    private static class LikeMessageSendingAsyncTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        Question mQuestion;
        HashSet<String> mRecipients;

        private LikeMessageSendingAsyncTask(Context context, Question question, HashSet<String> gcmTokens) {
            super();
            this.mContext = context;
            this.mQuestion = question;
            this.mRecipients = gcmTokens;

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Prepare JSON containing the GCM message content. What to send and where to send.
                final JSONObject jGcmData = new JSONObject();
                final JSONObject jData = new JSONObject();
                final JSONObject jNotification = new JSONObject();

                // Expects a signed-in user, whose display name fills the title "<name> liked your
                // question!".
                mFirebaseAuth = FirebaseAuth.getInstance();
                mFirebaseUser = mFirebaseAuth.getCurrentUser();

                //data
                jData.put(MESSAGE_FIELD_MESSAGE_TYPE, MessageType.QUESTION_LIKE_MESSAGE);
                jData.put(MESSAGE_FIELD_MESSAGE, mQuestion.getQuestion());
                jData.put(MESSAGE_FIELD_UID, mQuestion.getUid());
                jData.put(MESSAGE_FIELD_QID, mQuestion.getId());
                jData.put(MESSAGE_FIELD_UNAME, mFirebaseUser.getDisplayName());
                jGcmData.put("data", jData);

                //notification
                jNotification.put("body", mQuestion.getQuestion());
                jNotification.put("title", mFirebaseUser.getDisplayName() + " liked your question!");
                jNotification.put("text", mQuestion.getQuestion());
                jNotification.put("tag", "aayla");


                // Where to send GCM message.
                URL url = null;
                try {
                    url = new URL(FCM_SEND_URL);
                } catch (MalformedURLException e) {
                    throw new RuntimeException("Error constructing URL for gcm", e);
                }

                for (String recipient : mRecipients) {
                    Log.d(TAG, "Send Firebase message to " + recipient);
                    //for past messages.
                    jGcmData.put("to", recipient);

                    //now for incoming messages.
                    jGcmData.put("notification", jNotification);

                    // A top-level collapse_key, as in the like-response task.
                    jGcmData.put("collapse_key", "Updates LikeMessage");

                    // This key is set after jNotification is already stored in jGcmData. org.json
                    // keeps the object reference, so the key still appears in the body serialized
                    // below, starting with the first recipient.
                    jNotification.put("collapse_key", "Updates Available");


                    // Each token gets its own POST; an IOException is logged and the loop moves
                    // on.
                    try {
                        // Open connection to post data
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Authorization", "key=" + mContext.getString(R.string.google_server_api_key));
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);

                        // Send GCM message content.
                        OutputStream os = conn.getOutputStream();
                        os.write(jGcmData.toString().getBytes());
                        os.close();


                        // Read GCM response.
                        InputStream is = conn.getInputStream();
                        String resp = IOUtils.toString(is);
                        Log.d(TAG, "Response from GCM: " + resp);
                        is.close();
                        conn.disconnect();
                    } catch (IOException e) {
                        Log.e(TAG, "Unable to send GCM message: " + e.getLocalizedMessage(), e);
                    }
                }
                return null;
            } catch (JSONException je) {
                throw new RuntimeException(je);
            }
        }
    }
}
