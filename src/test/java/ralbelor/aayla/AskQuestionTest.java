/*
 * Robolectric tests of asking a question from MainActivity's ask box, checked against the database
 * reached through Host and the fake FcmServer. Each test seeds user records with seed, signs in
 * and builds MainActivity with open, then types and presses Done with ask. Afterwards it reads
 * back the "question", "trending" and user records. Each helper calls Host.idle after it writes or
 * acts, so the assertions read state taken after that step. The tests cover routing by distance
 * and the user limit, notifications, the feed entry, anonymity, validation, and the "my questions"
 * list with its delete dialog.
 */
package ralbelor.aayla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralbelor.aayla.Host.read;
import static ralbelor.aayla.Host.snackbar;
import static ralbelor.aayla.Host.text;
import static ralbelor.aayla.Host.user;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import fcm.FcmServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.parceler.Parcels;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ralbelor.aayla.activities.AllResponsesActivity;
import ralbelor.aayla.activities.MainActivity;
import ralbelor.aayla.models.Question;
import ralbelor.aayla.models.QuestionDao;
import ralbelor.aayla.models.Response;
import ralbelor.aayla.models.Trending;
import ralbelor.aayla.models.User;
import ralbelor.aayla.models.UserDao;

@RunWith(RobolectricTestRunner.class)
public class AskQuestionTest {
    // Springfield, IL; (-LAT, LNG + 180) is the far side of the earth from it.
    private static final double LAT = 39.78, LNG = -89.65;
    /**
     * The place string given to nearby seeded users; a routed question is expected to carry it as
     * its location.
     */
    private static final String HOME = "Springfield, IL";

    @Test
    public void askingRoutesWritesNotifiesAndCounts() throws Exception {
        // The count of messages FcmServer has received before asking. It is passed to
        // awaitMessages with the 3 expected, so messages from before this point are left out.
        int sent = FcmServer.start().received().size();
        seed("me", "t-me", HOME, LAT, LNG);
        // Seeded at 0,0 with the unset place string "location", yet expected among the targets: a
        // universal user is routed whatever the distance.
        seed("universal-user-1", "t-univ", "location", 0, 0);
        seed("near", "t-near", HOME, LAT, LNG);
        seed("far", "t-far", "Dallas, TX", 32.78, -96.80);
        MainActivity main = open("me");

        ask(main, "Best pizza?");

        Question question = Host.only(read("question"), Question.class);
        assertEquals("Best pizza?", question.getQuestion());
        assertEquals("Ann", question.getName());
        assertEquals(HOME, question.getLocation());
        // "far" (1000 km) too: under maximum_users the radius doubles each pass until it reaches it.
        assertEquals(routed("universal-user-1", "near", "far"), question.getUsersTargeted());
        // The asker goes into active with "true", not into usersTargeted.
        assertEquals(routed("me"), question.getActive());
        Set<String> to = new HashSet<>();
        // Collected into a set of tokens so the check does not depend on the order the three sends
        // arrive in.
        for (JSONObject message : Host.awaitMessages(sent, 3)) to.add(message.getString("to"));
        assertEquals(new HashSet<>(Arrays.asList("t-univ", "t-near", "t-far")), to);
        Trending trend = Host.only(read("trending"), Trending.class);
        assertEquals("asked", trend.getTrend());
        assertEquals("Ann", trend.getName());
        // The feed entry points back to the question through qId.
        assertEquals(question.getId(), trend.getqId());
        User me = user("me");
        // One successful ask leaves the asker's question count at 1. The stored location is still
        // the seeded one.
        assertEquals(1L, (long) me.getQuestions());
        assertEquals(HOME, me.getLocation());
        // The box is cleared only after a successful ask. In the no-location case below the text
        // stays.
        assertEquals("", ((EditText) main.findViewById(R.id.etAskQuestion)).getText().toString());
    }

    @Test
    public void routingTakesUniversalUsersLeavesOutTheAskerAndStopsPastTheMaximum() throws Exception {
        seed("me", "t-me", HOME, LAT, LNG);
        seed("universal-user-1", "t-univ", HOME, LAT, LNG);
        Map<String, String> expected = routed("universal-user-1");
        // Ten users at the asker's own spot plus the universal user make eleven expected targets,
        // more than the maximum, already on the first pass.
        for (int i = 0; i < 10; i++) {
            seed("n" + i, "t-n" + i, HOME, LAT, LNG);
            expected.put("n" + i, "true");
        }
        // 11 routed after the first pass (maximum_users is 10): no further pass reaches "far" or the
        // users 50 km off.
        seed("far", "t-far", "Perth, WA", -LAT, LNG + 180);
        for (int i = 0; i < 4; i++) seed("m" + i, "t-m" + i, "Bloomington, IL", LAT + 0.45, LNG);

        // The second ask comes from the universal user. Its targets must include the ordinary
        // asker and leave out the universal user itself.
        ask(open("me"), "From me?");
        ask(open("universal-user-1"), "From the universal user?");

        Map<String, Question> questions = new HashMap<>();
        // Keyed by question text because the record keys are generated.
        for (DataSnapshot child : read("question").getChildren()) {
            Question question = child.getValue(Question.class);
            questions.put(question.getQuestion(), question);
        }
        assertEquals(expected, questions.get("From me?").getUsersTargeted());
        Map<String, String> targeted = questions.get("From the universal user?").getUsersTargeted();
        assertTrue(targeted.containsKey("me"));
        assertFalse(targeted.containsKey("universal-user-1"));
    }

    @Test
    public void doneNeedsALocationAndAQuestion() throws Exception {
        // "me" is seeded with the unset place, so Done shows the snackbar and writes nothing.
        seed("me", "t-me", "location", 0, 0);
        seed("you", "t-you", HOME, LAT, LNG);
        MainActivity main = open("me");

        ask(main, "Best pizza?");
        assertEquals("Location is not set. Please click on GPS icon to set it before asking the question",
                snackbar(main));
        assertEquals("Best pizza?", ((EditText) main.findViewById(R.id.etAskQuestion)).getText().toString());

        // "you" has a place but the text is empty. Nothing is written to question or trending, and
        // the question count stays 0.
        ask(open("you"), "");
        assertEquals(0, read("question").getChildrenCount());
        assertEquals(0, read("trending").getChildrenCount());
        assertEquals(0L, (long) user("you").getQuestions());
    }

    @Test
    public void theAnonymousBoxHidesTheAskerInTheFeed() throws Exception {
        seed("me", "t-me", HOME, LAT, LNG);
        MainActivity main = open("me");

        // The box is ticked before typing, so the ask reads it as set.
        main.findViewById(R.id.cbAnonymous).performClick();
        ask(main, "Secret?");

        Question question = Host.only(read("question"), Question.class);
        assertTrue(question.isAnonymous());
        // The question keeps the real name; only the feed entry shows "Anonymous".
        assertEquals("Ann", question.getName());
        Trending trend = Host.only(read("trending"), Trending.class);
        assertTrue(trend.isAnonymous());
        assertEquals("Anonymous", trend.getName());
    }

    @Test
    public void anAccountWithoutAPhotoAsksToo() throws Exception {
        seed("me", "t-me", HOME, LAT, LNG);
        // Signs in with a null photo URL, which open never does, so the activity is built here
        // directly.
        Host.signIn("me", "Ann", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();

        ask(main, "Best pizza?");
        assertNull(Host.only(read("question"), Question.class).getPhotoUrl());
    }

    @Test
    public void myQuestionsListsTheActiveOnesAndOpensTheirResponses() throws Exception {
        seed("me", "t-me", HOME, LAT, LNG);
        // Only the first of the three questions belongs to "me" with active "true". "Deleted?" has
        // active "false" and "Theirs?" belongs to "you", so the list holds one row.
        String mine = question("Mine?", "me", "true", 2);
        question("Deleted?", "me", "false", 0);
        question("Theirs?", "you", "true", 0);
        MainActivity main = open("me");

        RecyclerView list = (RecyclerView) main.findViewById(R.id.messageRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        View item = list.getChildAt(0);
        // The row text is the question, then " - ", then its location.
        assertEquals("Mine? - " + HOME, text(item, R.id.messageTextView));
        assertEquals("2", text(item, R.id.tvNoOfResponses));
        // "5m" comes from question() setting createdAt five minutes before Robolectric's clock.
        assertEquals("5m", text(item, R.id.tvClock));

        // Both the row and its reply button start AllResponsesActivity with the same question id.
        item.performClick();
        assertEquals(mine, opened(main).getId());
        item.findViewById(R.id.ibReply).performClick();
        assertEquals(mine, opened(main).getId());
    }

    @Test
    public void deletingAsksFirstThenHidesTheQuestionFromMyList() throws Exception {
        seed("me", "t-me", HOME, LAT, LNG);
        String mine = question("Mine?", "me", "true", 0);
        MainActivity main = open("me");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.messageRecyclerView);

        list.getChildAt(0).findViewById(R.id.ibDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete the question and its responses?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button leaves the question listed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(1, list.getAdapter().getItemCount());

        list.getChildAt(0).findViewById(R.id.ibDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(0, list.getAdapter().getItemCount());
        // Confirming does not remove the record: it sets the asker's entry in active to "false",
        // and the list drops the row.
        assertEquals("false", read("question/" + mine).getValue(Question.class).getActive().get("me"));
    }

    /** The map the app writes for usersTargeted and active: each uid -> "true". */
    private static Map<String, String> routed(String... uids) {
        Map<String, String> map = new HashMap<>();
        for (String uid : uids) map.put(uid, "true");
        return map;
    }

    /**
     * A question as the app writes it, with `responses` responses, created 5 minutes ago by the
     * clock the framework's relative times read (Robolectric's, not the JVM's).
     */
    private static String question(String text, String uid, String active, int responses) {
        Map<String, String> activeMap = new HashMap<>();
        activeMap.put(uid, active);
        Question question = new Question(text, uid, "http://example.com/" + uid + ".png", uid, routed("you"),
                ShadowSystem.currentTimeMillis() - 5 * 60 * 1000, HOME, 0L, false, activeMap);
        question.setId("new");
        new QuestionDao(Host.ref()).insert(question, null);
        for (int i = 0; i < responses; i++) {
            // Each response goes under response/<question id> at a new push key. That key is then
            // copied into the record's own "id".
            DatabaseReference ref = Host.ref().child("response/" + question.getId()).push();
            Map<String, Object> response = new Response("you", null, "you", "Answer " + i, uid, question.getId(),
                    "false", System.currentTimeMillis(), 0L).toMap();
            response.put("id", ref.getKey());
            ref.setValue(response);
        }
        Host.idle();
        return question.getId();
    }

    /** The question handed to the responses screen the given one started. */
    private static Question opened(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(AllResponsesActivity.class.getName(), intent.getComponent().getClassName());
        // The question comes back from the "question" extra through Parceler.
        return Parcels.unwrap(intent.getParcelableExtra("question"));
    }

    /** A user record as the app writes it, at the given place ("location" when not set). */
    private static void seed(String uid, String token, String location, double lat, double lng) {
        // "me" is named "Ann", matching the name open signs in with; every other user is named by
        // its uid.
        User user = new User(null, uid.equals("me") ? "Ann" : uid, "http://example.com/" + uid + ".png",
                uid, token, null, 1L, location, 0L, 0L, 0L, 1f, 0L, lat, lng, null);
        new UserDao(Host.ref()).insert(user, null);
        Host.idle();
    }

    private static MainActivity open(String uid) throws Exception {
        Host.signIn(uid, uid.equals("me") ? "Ann" : uid, "http://example.com/" + uid + ".png");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        return main;
    }

    /** Types the question into the box and presses Done on the keyboard. */
    private static void ask(Activity main, String question) {
        EditText box = (EditText) main.findViewById(R.id.etAskQuestion);
        box.requestFocus();
        shadowOf(main).setCurrentFocus(box); // Robolectric keeps the activity's focus apart
        box.setText(question);
        // Sends the Done action the keyboard would, which runs the app's submit path.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idle();
    }
}
