/*
 * Drives `AllResponsesActivity`, and the chat screen it opens, under Robolectric against the
 * Firebase database and a local `FcmServer` that records push messages. Helpers write users,
 * questions and responses straight into the database, sign a user in through `Host`, then open the
 * screen with an intent extra naming the list it came from. Tests then tap views the way a user
 * would and check both the widgets and the records read back from the database. Calls to
 * `Host.idle` after each write or tap let listeners and writes settle before assertions. Push
 * messages are counted before an action and then awaited past that count.
 */
package ralbelor.aayla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralbelor.aayla.Host.ref;
import static ralbelor.aayla.Host.shared;
import static ralbelor.aayla.Host.text;
import static ralbelor.aayla.Host.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.firebase.database.DatabaseReference;

import fcm.FcmServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ralbelor.aayla.activities.AboutActivity;
import ralbelor.aayla.activities.AllResponsesActivity;
import ralbelor.aayla.activities.MainActivity;
import ralbelor.aayla.activities.PrivateMessageActivity;
import ralbelor.aayla.activities.SignInActivity;
import ralbelor.aayla.models.Question;
import ralbelor.aayla.models.Response;
import ralbelor.aayla.models.ResponseLike;
import ralbelor.aayla.models.ResponseLikeDao;
import ralbelor.aayla.models.User;
import ralbelor.aayla.models.UserDao;

@RunWith(RobolectricTestRunner.class)
public class ResponsesTest {
    @Test
    public void screenShowsTheQuestionAndItsResponses() throws Exception {
        // Cal's response already carries a like by Bob (merge id is the response id plus "b"),
        // written directly so the response's points stay 0.
        Question q = question("a", "Ann", false);
        addUser("c", "Cal", 600L);
        String r = respond(q, "c", "Cal", "false");
        new ResponseLikeDao(ref()).insert(new ResponseLike(r, "b", r + "b", "true"), null);
        Host.signIn("b", "Bob", "http://example.com/b.png");

        AllResponsesActivity screen = open(q, "allQuestions");
        assertEquals("Best pizza? - Austin, TX", text(screen, R.id.tvResponse));
        assertEquals("Ann", text(screen, R.id.tvName));
        // The signed-in user is not the asker, so the answer box is shown.
        assertTrue(screen.findViewById(R.id.messageEditText).isShown());
        View item = item(screen, 0);
        assertEquals("Cal", text(item, R.id.messengerTextView));
        assertEquals("Try Cal's", text(item, R.id.messageTextView));
        // The count comes from the response's points, which the direct like insert left at 0.
        assertEquals("0", text(item, R.id.tvLikes));
        assertFalse(text(item, R.id.tvClock).isEmpty());
        // The response has no photo URL, so the default account icon is expected.
        assertEquals(R.drawable.ic_account_circle_black_36dp, image(item, R.id.messengerImageView));
        // With Cal at 600 likes, the expected rating icon is `ic_competent`.
        assertEquals(R.mipmap.ic_competent, image(item, R.id.ratingBar));
        // The thumbs-up shows as clicked because Bob's like record exists, even though points read
        // 0.
        assertEquals(R.mipmap.ic_thumsup_clicked, image(item, R.id.iLikes));
    }

    @Test
    public void sendingAResponseStoresItNotifiesTheAskerAndReopens() throws Exception {
        Question q = question("a", "Ann", false);
        addUser("b", "Bob", 0L);
        Host.signIn("b", "Bob", null);
        AllResponsesActivity screen = open(q, "allQuestions");
        // Messages already received are skipped; `awaitMessages` waits for new ones past this
        // index.
        int sent = FcmServer.start().received().size();

        ((EditText) screen.findViewById(R.id.messageEditText)).setText("Margherita");
        click(screen.findViewById(android.R.id.content), R.id.sendButton);

        // Exactly one response appears under "response/<questionId>", keyed by a push key that is
        // also stored as its `id` field.
        Map<String, Object> responses = map(read("response/" + q.getId()));
        assertEquals(1, responses.size());
        String r = responses.keySet().iterator().next();
        Map<String, Object> response = map(responses.get(r));
        assertEquals(r, response.get("id"));
        assertEquals("Margherita", response.get("response"));
        assertEquals("b", response.get("uid"));
        // Bob signed in with a null photo, so the response stores no photo URL.
        assertNull(response.get("photoUrl"));
        // The box is cleared after sending.
        assertEquals("", text(screen, R.id.messageEditText));
        // The send also writes a trending entry that joins "responded to", the question and the
        // location, and points at both the question and the new response.
        Map<String, Object> trend = map(map(read("trending")).values().iterator().next());
        assertEquals("responded to - Best pizza? - Austin, TX", trend.get("trend"));
        assertEquals(q.getId(), trend.get("qId"));
        assertEquals(r, trend.get("rId"));
        // Bob's responses counter went from 0 to 1.
        assertEquals(1L, (long) user("b").getResponses());
        JSONObject message = Host.awaitMessages(sent, 1).get(0);
        // Sent to the asker's token, which `addUser` built as "token-a".
        assertEquals("token-a", message.getString("to"));
        assertEquals("RESPONSE_MESSAGE", message.getJSONObject("data").getString("fcm_message_type"));
        assertEquals(q.getId(), message.getJSONObject("data").getString("questionId"));
        // After sending, the screen starts itself again with the same question.
        Intent reopened = shadowOf(screen).getNextStartedActivity();
        assertEquals(AllResponsesActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(q.getId(), ((Question) Parcels.unwrap(reopened.getParcelableExtra("question"))).getId());
    }

    @Test
    public void likeThenUnlikeRestoresEveryFigure() throws Exception {
        Question q = question("a", "Ann", false);
        addUser("c", "Cal", 500L);
        String r = respond(q, "c", "Cal", "false");
        Host.signIn("b", "Bob", "http://example.com/b.png");
        AllResponsesActivity screen = open(q, "allQuestions");
        int sent = FcmServer.start().received().size();

        // Liking creates one record keyed by merge id (response id plus "b") with clicked "true".
        click(item(screen, 0), R.id.iLikes);
        assertEquals(1, map(read("responselike")).size());
        ResponseLike like = find("responselike", "mergeId", r + "b", ResponseLike.class);
        assertEquals("b", like.getuId());
        assertEquals("true", like.getClicked());
        // Points go from 0 to 1; Cal's likes go from 500 to 501, and the rating from the stored
        // 1.0 to 1.5.
        assertEquals(1L, (long) response(q, r).getPoints());
        assertEquals(501L, (long) user("c").getLikes());
        assertEquals(1.5f, user("c").getRating(), 0f);
        assertEquals("1", text(item(screen, 0), R.id.tvLikes));
        assertEquals(R.mipmap.ic_thumsup_clicked, image(item(screen, 0), R.id.iLikes));

        // Unliking flips the same record to "false" rather than adding a second one, and every
        // figure returns to its starting value: points 0, likes 500, rating 1.0.
        click(item(screen, 0), R.id.iLikes);
        assertEquals(1, map(read("responselike")).size());
        assertEquals("false", find("responselike", "mergeId", r + "b", ResponseLike.class).getClicked());
        assertEquals(0L, (long) response(q, r).getPoints());
        assertEquals(500L, (long) user("c").getLikes());
        assertEquals(1.0f, user("c").getRating(), 0f);
        assertEquals(R.mipmap.ic_thumsup, image(item(screen, 0), R.id.iLikes));
        List<JSONObject> messages = Host.awaitMessages(sent, 1);
        assertEquals(1, messages.size());
        // Only the like notification to Cal's token is expected.
        assertEquals("token-c", messages.get(0).getString("to"));
        assertEquals("RESPONSE_LIKE_MESSAGE", messages.get(0).getJSONObject("data").getString("fcm_message_type"));
    }

    @Test
    public void deleteShowsForTheAskerOnlyAndRemovesTheResponse() throws Exception {
        Question q = question("a", "Ann", false);
        addUser("c", "Cal", 0L);
        // The asker's own response is item 0 and Cal's is item 1.
        String byAsker = respond(q, "a", "Ann", "false");
        String byOther = respond(q, "c", "Cal", "false");
        Host.signIn("c", "Cal", "http://example.com/c.png");
        // Cal, not the asker, sees his own item's delete button invisible.
        assertEquals(View.INVISIBLE, item(open(q, "allQuestions"), 1).findViewById(R.id.ibDelete).getVisibility());
        Host.signIn("a", "Ann", "http://example.com/a.png");
        AllResponsesActivity screen = open(q, null);

        View item = item(screen, 1);
        // The asker sees delete on someone else's response, and tapping it removes only that
        // response.
        assertEquals(View.VISIBLE, item.findViewById(R.id.ibDelete).getVisibility());
        click(item, R.id.ibDelete);
        assertNull(read("response/" + q.getId() + "/" + byOther));
        assertNotNull(read("response/" + q.getId() + "/" + byAsker));
        // The list drops from two items to one.
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.messageRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void aClosedScreenStopsListeningAndReopeningListsTheResponses() throws Exception {
        Question q = question("a", "Ann", false);
        Host.signIn("b", "Bob", "http://example.com/b.png");
        // Opened without a list extra; the adapter is kept to check it after the activity is
        // destroyed.
        ActivityController<AllResponsesActivity> closed = Robolectric.buildActivity(AllResponsesActivity.class,
                new Intent().putExtra("question", Parcels.wrap(q))).setup();
        RecyclerView.Adapter<?> adapter = ((RecyclerView) closed.get().findViewById(R.id.messageRecyclerView)).getAdapter();
        closed.pause().stop().destroy();
        respond(q, "c", "Cal", "false");
        // A response written after destroy must not reach the old adapter.
        assertEquals(0, adapter.getItemCount());
        assertEquals("Cal", text(item(open(q, "allQuestions"), 0), R.id.messengerTextView));
    }

    @Test
    public void privateChatIsStartedByTheAskerAndAnsweredByTheResponder() throws Exception {
        Question q = question("a", "Ann", false);
        addUser("b", "Bob", 0L);
        String r = respond(q, "b", "Bob", "false");
        int sent = FcmServer.start().received().size();

        Host.signIn("a", "Ann", "http://example.com/a.png");
        // The asker opens the chat through the reply button of the only response.
        PrivateMessageActivity chat = chat(open(q, null));
        say(chat, "Which one?");
        // The first chat message sets the response's `showReply` to "true".
        assertEquals("true", response(q, r).getShowReply());
        assertEquals("Which one?", text(item(chat, 0), R.id.messageTextView));
        // The push carries the text and the ids the responder needs to open the same chat.
        JSONObject toResponder = Host.awaitMessages(sent, 1).get(0);
        assertEquals("token-b", toResponder.getString("to"));
        JSONObject data = toResponder.getJSONObject("data");
        assertEquals("CHAT_MESSAGE", data.getString("fcm_message_type"));
        assertEquals("Which one?", data.getString("message"));
        assertEquals(r, data.getString("response_id"));
        assertEquals(q.getId(), data.getString("questionId"));
        assertEquals("a", data.getString("origUserId"));
        assertEquals("Ann", data.getString("userName"));

        Host.signIn("b", "Bob", "http://example.com/b.png");
        // Opened from the routed list, the responder sees the asker's message.
        chat = chat(open(q, "allQuestions"));
        assertEquals("Which one?", text(item(chat, 0), R.id.messageTextView));
        say(chat, "The Napoli");
        // Both messages are stored under "messages/<responseId>".
        assertEquals(2, map(read("messages/" + r)).size());
        // The second push goes to the asker's token under the responder's name.
        JSONObject toAsker = Host.awaitMessages(sent, 2).get(1);
        assertEquals("token-a", toAsker.getString("to"));
        assertEquals("Bob", toAsker.getJSONObject("data").getString("userName"));
    }

    @Test
    public void replyShowsForTheAskerAndForTheResponderOnceTheChatHasStarted() throws Exception {
        Question q = question("a", "Ann", false);
        addUser("b", "Bob", 0L);
        addUser("c", "Cal", 0L);
        // Bob's response has `showReply` "false" and Cal's has "true".
        respond(q, "b", "Bob", "false");
        respond(q, "c", "Cal", "true");

        Host.signIn("a", "Ann", "http://example.com/a.png");
        AllResponsesActivity screen = open(q, null);
        // The asker gets reply on every response.
        assertTrue(item(screen, 0).findViewById(R.id.ibReply).isShown());
        assertTrue(item(screen, 1).findViewById(R.id.ibReply).isShown());
        Host.signIn("b", "Bob", "http://example.com/b.png");
        screen = open(q, "allQuestions");
        // Bob sees no reply, on his own item or on Cal's.
        assertFalse(item(screen, 0).findViewById(R.id.ibReply).isShown());
        assertFalse(item(screen, 1).findViewById(R.id.ibReply).isShown());
        Host.signIn("c", "Cal", "http://example.com/c.png");
        screen = open(q, "allQuestions");
        // Cal sees reply on his own item because its `showReply` is "true".
        assertTrue(item(screen, 1).findViewById(R.id.ibReply).isShown());
    }

    @Test
    public void myAnonymousQuestionHidesTheAnswerBoxAndMyName() throws Exception {
        // The last flag makes the question anonymous, and the asker opens it from their own list.
        Question q = question("a", "Ann", true);
        Host.signIn("a", "Ann", "http://example.com/a.png");
        AllResponsesActivity screen = open(q, null);
        assertEquals(View.GONE, screen.findViewById(R.id.messageEditText).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.sendButton).getVisibility());
        assertEquals("Anonymous", text(screen, R.id.tvName));
        // The avatar falls back to the default icon instead of the asker's photo URL.
        assertEquals(R.drawable.ic_account_circle_black_36dp, image(screen.findViewById(android.R.id.content), R.id.circleImageView));
    }

    @Test
    public void signedOutUserIsSentToSignIn() throws Exception {
        // No `Host.signIn` here, so the screen sends the user to sign in and finishes.
        AllResponsesActivity screen = open(question("a", "Ann", false), null);
        assertEquals(SignInActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shareInviteAndAboutLeaveFromTheScreen() throws Exception {
        Host.signIn("b", "Bob", "http://example.com/b.png");
        AllResponsesActivity screen = open(question("a", "Ann", false), "allQuestions");
        screen.findViewById(R.id.ibShare).performClick();
        // The shared text uses the signed-in user's name and the question text, followed by a
        // download link.
        assertEquals("Bob asked - Best pizza? to respond, download - https://example.com/aayla/download", shared(screen));
        shadowOf(screen).clickMenuItem(R.id.invite_menu);
        assertEquals("https://example.com/aayla/invite", shared(screen));
        shadowOf(screen).clickMenuItem(R.id.about);
        assertEquals(AboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backGoesToMainUnlessOpenedFromTheRoutedList() throws Exception {
        Host.signIn("b", "Bob", "http://example.com/b.png");
        Question q = question("a", "Ann", false);
        AllResponsesActivity screen = open(q, null);
        // Opened from the asker's list (no extra), home goes to `MainActivity` and finishes.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        screen = open(q, "allQuestions");
        // Opened from the routed list, back only finishes, with no activity started.
        screen.onBackPressed();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }

    private static void addUser(String uid, String name, long likes) {
        // Every user gets rating 1 and the token "token-" plus uid, which the push assertions
        // depend on.
        new UserDao(ref()).insert(new User("+15550100", name, null, uid, "token-" + uid, null, 0L, null,
                likes, 0L, 0L, 1f, 0L, 0, 0, null), null);
        // Lets the write land before a screen or a later step reads the user.
        Host.idle();
    }

    /** A question of the given asker, written as AskQuestionFragment writes it. */
    private static Question question(String uid, String name, boolean anonymous) {
        // The asker is the one active user; no user is targeted.
        Map<String, String> active = new HashMap<>();
        active.put(uid, "true");
        Question question = new Question("Best pizza?", name, "http://example.com/" + uid + ".png", uid,
                new HashMap<String, String>(), System.currentTimeMillis(), "Austin, TX", 0L, anonymous, active);
        // The push key is both the object's id and the stored `id` field, so the parcelled
        // question and the database agree.
        DatabaseReference ref = ref().child("question").push();
        question.setId(ref.getKey());
        Map<String, Object> map = question.toMap();
        map.put("id", ref.getKey());
        ref.setValue(map);
        // Also stores the asker as a user; its `Host.idle` lets both writes land.
        addUser(uid, name, 0L);
        return question;
    }

    /** A response without a photo, written as AllResponsesActivity writes it; returns its id. */
    private static String respond(Question q, String uid, String name, String showReply) {
        // Text is "Try <name>'s", the asker uid is copied from the question, and points start at
        // 0.
        Response response = new Response(name, null, uid, "Try " + name + "'s", q.getUid(), q.getId(),
                showReply, System.currentTimeMillis(), 0L);
        // Stored at "response/<questionId>/<pushKey>", the layout the screen reads and the
        // `response` helper below expects.
        DatabaseReference ref = ref().child("response/" + q.getId()).push();
        Map<String, Object> map = response.toMap();
        map.put("id", ref.getKey());
        ref.setValue(map);
        Host.idle();
        return ref.getKey();
    }

    /** The responses screen as the routed list ("allQuestions"), the feed ("trendId") or my questions (null) open it. */
    private static AllResponsesActivity open(Question q, String from) {
        // The question travels as a Parceler-wrapped extra under "question".
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("question", Parcels.wrap(q));
        // The extra's key marks where the screen was opened from; null adds none.
        if (from != null) intent.putExtra(from, Parcels.wrap("x"));
        // `setup` runs the activity through create, start and resume; the idle that follows lets
        // database listeners fill the list.
        AllResponsesActivity screen = Robolectric.buildActivity(AllResponsesActivity.class, intent).setup().get();
        Host.idle();
        return screen;
    }

    /** Opens the chat of the first response through its reply button. */
    private static PrivateMessageActivity chat(AllResponsesActivity screen) {
        click(item(screen, 0), R.id.ibReply);
        // Returns the activity the reply tap started.
        return Host.next(screen, PrivateMessageActivity.class);
    }

    private static void say(PrivateMessageActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageEditText)).setText(text);
        click(chat.findViewById(android.R.id.content), R.id.sendButton);
    }

    /** Taps the view as a user can: shown, enabled and clickable; a while after the last tap. */
    private static void click(View parent, int id) {
        // Advances the main looper clock by two seconds before every tap, which also runs any
        // delayed work already posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View view = parent.findViewById(id);
        // Fails rather than clicking a view a user could not reach.
        assertTrue(view.isShown() && view.isEnabled() && view.isClickable());
        view.performClick();
        Host.idle();
    }

    /** The bound view of the list item at the adapter position. */
    private static View item(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.messageRecyclerView);
        // `RecyclerView` only creates view holders after measure and layout, so a fixed 1080 by
        // 1920 pixel size is forced.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        Host.idle();
        // A position that was not laid out has no holder, and this line then throws a
        // `NullPointerException`.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int image(View parent, int id) {
        return Host.resId((ImageView) parent.findViewById(id));
    }

    private static Object read(String path) {
        // With `Object.class`, nodes come back as nested maps and plain values, and a missing path
        // returns null.
        return read(path, Object.class);
    }

    private static <T> T read(String path, Class<T> type) {
        return Host.read(path).getValue(type);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    /** The record under the path whose field has the value. */
    private static <T> T find(String path, String field, String value, Class<T> type) {
        // Scans the children in turn; a record lacking the field never matches, and the match is
        // read again as the requested type.
        for (Map.Entry<String, Object> record : map(read(path)).entrySet()) {
            if (value.equals(map(record.getValue()).get(field))) return read(path + "/" + record.getKey(), type);
        }
        // No child carries that value.
        return null;
    }

    private static Response response(Question q, String id) {
        // Reads one response at "response/<questionId>/<id>", as `respond` stores it.
        return read("response/" + q.getId() + "/" + id, Response.class);
    }
}
