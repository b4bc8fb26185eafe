/*
 * Tests the notification path. FirebaseNotificationUtil sends each message type to the server
 * started by FcmServer, and the list of messages it received is read to check who each went to and
 * the data it carries. Those messages are then handed to MyFirebaseMessagingService, and its local
 * broadcast or the snackbar text is checked on the main, responses, respond and intro screens.
 * Other tests cover the main menu (invite share, about, help slides) and a token refresh that
 * writes the instance ID token into the signed-in user's record. Each test counts the messages
 * already received before it sends, so awaitMessages looks only at the new ones.
 */
package ralbelor.aayla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralbelor.aayla.Host.snackbar;
import static ralbelor.aayla.Host.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import fcm.FcmServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ralbelor.aayla.activities.AboutActivity;
import ralbelor.aayla.activities.AllResponsesActivity;
import ralbelor.aayla.activities.AppIntroActivity;
import ralbelor.aayla.activities.IntroActivity;
import ralbelor.aayla.activities.MainActivity;
import ralbelor.aayla.activities.MainResponseActivity;
import ralbelor.aayla.models.PrivateMessage;
import ralbelor.aayla.models.Question;
import ralbelor.aayla.models.Response;
import ralbelor.aayla.models.User;
import ralbelor.aayla.models.UserDao;
import ralbelor.aayla.services.MyFirebaseInstanceIdService;
import ralbelor.aayla.services.MyFirebaseMessagingService;
import ralbelor.aayla.util.FirebaseNotificationUtil;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    @Test
    public void menuInvitesOpensAboutAndHelpSlides() throws Exception {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.invite_menu);
        // Invite starts a share chooser with a fixed link as its text.
        assertEquals("https://example.com/aayla/invite", Host.shared(main));

        shadowOf(main).clickMenuItem(R.id.about);
        AboutActivity about = Host.next(main, AboutActivity.class);
        assertEquals("Aayla", Host.text(about, R.id.tvAppName));
        assertEquals("Version 1.0", Host.text(about, R.id.tvVersion));

        shadowOf(main).clickMenuItem(R.id.help_menu);
        AppIntroActivity intro = Host.next(main, AppIntroActivity.class);
        FragmentPagerAdapter slides = (FragmentPagerAdapter) ((ViewPager) intro.findViewById(R.id.view_pager)).getAdapter();
        // The help screen has three slides.
        assertEquals(3, slides.getCount());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // The first slide shows at start, and Next moves on to each later one.
            if (i > 0) intro.findViewById(R.id.next).performClick();
            Host.idle();
            // The first slide's title uses the id title; the later slides use
            // tvFearlessIntro1Title.
            int title = i == 0 ? R.id.title : R.id.tvFearlessIntro1Title;
            TextView shown = (TextView) slides.getItem(i).getView().findViewById(title);
            // Passes only when the slide's title view is shown after the page change.
            assertTrue(shown.isShown());
            titles.add(shown.getText().toString());
        }
        assertEquals(Arrays.asList("Ask AAYLA ?", "Ask locals for advice", "Share knowledge with others"), titles);
        intro.findViewById(R.id.done).performClick();
        // Done finishes the help screen.
        assertTrue(intro.isFinishing());
    }

    @Test
    public void aLikeSentToTheStandInShowsOnTheMainScreen() throws Exception {
        MainActivity main = main();
        // The messages received so far, so that awaitMessages skips those from earlier sends.
        int sent = FcmServer.start().received().size();
        // A question that is not anonymous, so the like text names its asker.
        FirebaseNotificationUtil.sendQuestionLikeMessage(RuntimeEnvironment.getApplication(), question(false), tokens("token-a"));
        JSONObject message = Host.awaitMessages(sent, 1).get(0);
        assertEquals("token-a", message.getString("to"));
        // The received JSON goes back into the service, as if FCM had delivered it.
        deliver(message);
        // snackbar() waits a second for it to appear.
        assertEquals("Bob liked your Question -- Best pizza?", snackbar(main));
    }

    @Test
    public void eachMessageTypeCarriesTheFieldsAndTextTheReceiverReads() throws Exception {
        // The sender is signed in as "b", and the like texts name that user.
        Host.signIn("b", "Bob", "http://example.com/b.png");
        // An anonymous question, so its notification names "Anonymous" instead of the asker.
        Question question = question(true);
        Response response = new Response("Bob", null, "b", "Margherita", "a", "q1", "true", 0L, 0L);
        response.setId("r1");
        User asker = new User(null, "Ann", null, "a", "token-a", null, 0L, null, 0L, 0L, 0L, 1f, 0L, 0, 0, null);
        User responder = new User(null, "Bob", null, "b", "token-b", null, 0L, null, 0L, 0L, 0L, 1f, 0L, 0, 0, null);
        int sent = FcmServer.start().received().size();
        Context context = RuntimeEnvironment.getApplication();
        FirebaseNotificationUtil.sendQuestionMessage(context, question, tokens("token-c", "token-d"));
        FirebaseNotificationUtil.sendResponseMessage(context, response, tokens("token-a"));
        FirebaseNotificationUtil.sendQuestionLikeMessage(context, question, tokens("token-a"));
        FirebaseNotificationUtil.sendResponseLikeMessage(context, response, tokens("token-b"));
        // A chat from the responder to the asker, so it goes to token-a.
        FirebaseNotificationUtil.sendChatMessage(context, new PrivateMessage("hi", "Bob", 0L), response, asker, responder);

        Map<String, JSONObject> byType = new HashMap<>();
        Set<String> recipients = new HashSet<>();
        // Five sends give six messages, because the question goes to each of its two tokens.
        for (JSONObject message : Host.awaitMessages(sent, 6)) {
            String type = message.getJSONObject("data").getString("fcm_message_type");
            // byType keeps one message per type; for the question it is whichever of the two came
            // last.
            byType.put(type, message);
            recipients.add(type + " " + message.getString("to"));
        }
        assertEquals(new HashSet<>(Arrays.asList("QUESTION_MESSAGE token-c", "QUESTION_MESSAGE token-d",
                "RESPONSE_MESSAGE token-a", "QUESTION_LIKE_MESSAGE token-a", "RESPONSE_LIKE_MESSAGE token-b",
                "CHAT_MESSAGE token-a")), recipients);
        assertEquals("You have a new Question from Anonymous-- Best pizza?", broadcast(byType.get("QUESTION_MESSAGE")));
        assertEquals("You have a new Response from Bob-- Margherita", broadcast(byType.get("RESPONSE_MESSAGE")));
        assertEquals("Bob liked your Question -- Best pizza?", broadcast(byType.get("QUESTION_LIKE_MESSAGE")));
        assertEquals("Bob liked your Response -- Margherita", broadcast(byType.get("RESPONSE_LIKE_MESSAGE")));
        assertEquals("You have a new Personal Message from Bob-- hi", broadcast(byType.get("CHAT_MESSAGE")));
        // The response and chat messages carry the question id, and the chat also carries the
        // response id; these are the extras a notification uses to open a screen.
        assertEquals("q1", byType.get("RESPONSE_MESSAGE").getJSONObject("data").getString("questionId"));
        JSONObject chat = byType.get("CHAT_MESSAGE").getJSONObject("data");
        assertEquals("q1", chat.getString("questionId"));
        assertEquals("r1", chat.getString("response_id"));
        // A message with no fcm_message_type gets the general "new Message from" text.
        assertEquals("You have a new Message from Ann-- hi", broadcast(new JSONObject().put("data",
                new JSONObject().put("userName", "Ann").put("message", "hi"))));
    }

    @Test
    public void incomingMessageShowsOnTheFeedResponsesRespondAndIntroScreens() throws Exception {
        MainActivity main = main();
        // Opens the feed tab before the message arrives.
        main.findViewById(R.id.action_feed).performClick();
        Host.idle();
        deliver("QUESTION_MESSAGE", "Where to eat?");
        assertEquals("You have a new Question from Ann-- Where to eat?", snackbar(main));

        // Each of these screens needs a question extra, wrapped by Parceler.
        Intent withQuestion = new Intent().putExtra("question", Parcels.wrap(question(false)));
        // Each screen is built in turn and must show the snackbar for the message delivered after
        // it.
        for (Class<? extends Activity> type : Arrays.asList(AllResponsesActivity.class, MainResponseActivity.class, IntroActivity.class)) {
            Activity screen = Robolectric.buildActivity(type, withQuestion).setup().get();
            Host.idle();
            deliver("QUESTION_MESSAGE", type.getSimpleName());
            assertEquals("You have a new Question from Ann-- " + type.getSimpleName(), snackbar(screen));
        }
    }

    @Test
    public void tokenRefreshStoresTheTokenOnlyForTheSignedInUser() throws Exception {
        // A record for "a" with an old token while no one is signed in.
        addUser("a", "Ann", "old-token");
        MyFirebaseInstanceIdService service = Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get();
        service.onTokenRefresh();
        Host.idle();
        // With no signed-in user, the refresh changes nothing.
        assertEquals("old-token", user("a").getToken());

        Host.signIn("a", "Ann", "http://example.com/a.png");
        service.onTokenRefresh();
        Host.idle();
        // After "a" signs in, the refresh writes the current instance token into that record and
        // leaves its name alone.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user("a").getToken());
        assertEquals("Ann", user("a").getName());
    }

    private static void addUser(String uid, String name, String token) {
        new UserDao(FirebaseDatabase.getInstance().getReference()).insert(new User("+15550100", name, null, uid, token,
                null, 0L, null, 0L, 0L, 0L, 1f, 0L, 0, 0, null), null);
        Host.idle();
    }

    /** The main screen of Bob, signed in with a user record. */
    private static MainActivity main() throws Exception {
        // The record is written before sign-in, so the main screen finds it.
        addUser("b", "Bob", "token-b");
        Host.signIn("b", "Bob", "http://example.com/b.png");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        return main;
    }

    /** Ann's question q1. */
    private static Question question(boolean anonymous) {
        // Empty target and active maps and a creation time of 0.
        Question question = new Question("Best pizza?", "Ann", null, "a", new HashMap<String, String>(), 0L,
                "Austin, TX", 0L, anonymous, new HashMap<String, String>());
        question.setId("q1");
        return question;
    }

    private static HashSet<String> tokens(String... tokens) {
        return new HashSet<>(Arrays.asList(tokens));
    }

    /** Hands the message to this device's messaging service, as FCM does on arrival. */
    private static void deliver(JSONObject message) {
        // A new service for each delivery; FcmServer.toRemoteMessage turns the JSON into the
        // RemoteMessage the service takes.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(FcmServer.toRemoteMessage(message));
        Host.idle();
    }

    private static void deliver(String type, String text) throws Exception {
        // Sent to token-b, the token of the user that main() signs in.
        deliver(new JSONObject().put("to", "token-b").put("data", new JSONObject()
                .put("fcm_message_type", type).put("userName", "Ann").put("message", text)));
    }

    /** The text the service broadcasts for the message. */
    private static String broadcast(JSONObject message) {
        // Final so that the receiver below can add to it.
        final List<String> texts = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                texts.add(intent.getStringExtra("message"));
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // Listens for the service's ACTION broadcast only while this one message is delivered.
        broadcasts.registerReceiver(receiver, new IntentFilter(MyFirebaseMessagingService.ACTION));
        deliver(message);
        // Unregistered so that later deliveries in the same test are not collected here.
        broadcasts.unregisterReceiver(receiver);
        // Each message must give exactly one broadcast.
        assertEquals(1, texts.size());
        return texts.get(0);
    }
}
