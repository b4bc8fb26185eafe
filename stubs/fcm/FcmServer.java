/*
 * Stand-in for the FCM legacy HTTP send endpoint (https://fcm.googleapis.com/fcm/send, not
 * served): a small HTTP server on this machine at the URL of the system property "fcm.send.url"
 * (default http://localhost:8765/fcm/send). It takes POSTs of {to, data, notification, ...} with an
 * "Authorization: key=..." header, answers as FCM does (200 with the legacy JSON answer), and keeps
 * each message.
 * toRemoteMessage turns a kept message into what the receiving device's FirebaseMessagingService
 * gets; handing it over is the run's part.
 */
package fcm;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FcmServer implements HttpHandler {
    private static FcmServer sInstance;
    private final List<JSONObject> mMessages = new ArrayList<>();

    /** Starts the server once per JVM and returns it; later calls return the running one. */
    public static synchronized FcmServer start() throws IOException {
        if (sInstance == null) {
            URL url = new URL(System.getProperty("fcm.send.url", "http://localhost:8765/fcm/send"));
            HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
            sInstance = new FcmServer();
            server.createContext(url.getPath(), sInstance);
            server.start();
        }
        return sInstance;
    }

    /** The accepted messages, in arrival order. */
    public synchronized List<JSONObject> received() {
        return new ArrayList<>(mMessages);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject message;
        try {
            message = new JSONObject(IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        int id;
        synchronized (this) {
            mMessages.add(message);
            id = mMessages.size();
        }
        String answer = "{\"multicast_id\":" + id + ",\"success\":1,\"failure\":0,\"canonical_ids\":0,"
                + "\"results\":[{\"message_id\":\"0:" + id + "\"}]}";
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The message as the device it was sent to receives it: data fields and notification. */
    public static RemoteMessage toRemoteMessage(JSONObject message) {
        Bundle bundle = new Bundle();
        JSONObject data = message.optJSONObject("data");
        if (data != null) {
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                bundle.putString(key, data.optString(key));
            }
        }
        JSONObject notification = message.optJSONObject("notification");
        if (notification != null) {
            bundle.putString("gcm.notification.title", notification.optString("title"));
            bundle.putString("gcm.notification.body", notification.optString("body"));
        }
        return new RemoteMessage(bundle);
    }
}
