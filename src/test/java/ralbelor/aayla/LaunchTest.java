/*
 * Tests the launch path: the phone login on IntroActivity, the Google sign-in on SignInActivity
 * and the user record it writes, and how a notification that opens IntroActivity leads on to the
 * chat or responses screen. Each test builds its activities with Robolectric and drives them
 * through Host. It then checks the outcome in the preferences kept by RalbeLorSharedPrefs, in the
 * records under "User" in the database, or in the activity that was started next. The private
 * helpers set up the three ways the app reaches sign-in: pressing the Google button, a returning
 * user, or a notification.
 */
package ralbelor.aayla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import ralbelor.aayla.activities.AllResponsesActivity;
import ralbelor.aayla.activities.IntroActivity;
import ralbelor.aayla.activities.MainActivity;
import ralbelor.aayla.activities.PrivateMessageActivity;
import ralbelor.aayla.activities.SignInActivity;
import ralbelor.aayla.models.Question;
import ralbelor.aayla.models.Response;
import ralbelor.aayla.models.User;
import ralbelor.aayla.models.UserDao;
import ralbelor.aayla.util.RalbeLorSharedPrefs;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The application context that RalbeLorSharedPrefs reads and writes, so the test sees the same
     * preferences as the activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The database root, used to seed records before a screen loads them.
     */
    private final DatabaseReference db = FirebaseDatabase.getInstance().getReference();

    @Test
    public void firstStartSavesTheCleanedNumberAndLaterStartsSkipPhoneLogin() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The number is typed with spaces, brackets and a dash; the assertion below shows that
        // only its digits are saved, so "+1 (555) 010-2030" becomes "15550102030".
        Host.phoneLogin(intro, "+1 (555) 010-2030");

        assertEquals("15550102030", RalbeLorSharedPrefs.getUserPhoneNumber(app));
        assertFalse(RalbeLorSharedPrefs.isFirstStart(app));
        // Host.next throws unless the intro screen started SignInActivity after the login.
        Host.next(intro, SignInActivity.class);

        // A second launch, now that first start is off and a number is stored.
        IntroActivity later = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Exactly one activity is started, sign-in, so the phone login is not shown again.
        assertEquals(SignInActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(later).getNextStartedActivity());
        assertEquals("15550102030", RalbeLorSharedPrefs.getUserPhoneNumber(app));
    }

    @Test
    public void cancelledOrFailedPhoneLoginShowsItsToastAndGoesNoFurther() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        AccountKitActivity login = Host.next(intro, AccountKitActivity.class);
        ViewGroup form = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        // The fourth child of the login form is pressed instead of Next; the toast checked below
        // shows that it acts as cancel.
        form.getChildAt(3).performClick();
        Host.returnResult(intro, login);
        assertEquals("login cancelled", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(intro).getNextStartedActivity());

        IntroActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // A number with no digits, which the login screen reports as INVALID_PARAMETERS; the intro
        // screen shows that code in its error toast.
        Host.phoneLogin(again, "no digits");
        assertEquals("Error logging in: INVALID_PARAMETERS", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivity());
        // Neither failure may end first start or store a number.
        assertTrue(RalbeLorSharedPrefs.isFirstStart(app));
        assertNull(RalbeLorSharedPrefs.getUserPhoneNumber(app));
    }

    @Test
    public void firstSignInCreatesTheUserRecordThenOpensTheMainScreen() throws Exception {
        // The number an earlier phone login saved, which the new record must copy.
        RalbeLorSharedPrefs.setUserPhoneNumber(app, "15550102030");
        SignInActivity signIn = googleSignIn();

        // Host.only also asserts that sign-in left exactly one user record.
        User user = Host.only(Host.read("User"), User.class);
        assertEquals("u1", user.getUserId());
        assertEquals("Ann", user.getName());
        assertEquals("http://example.com/a.png", user.getProfileImageUri());
        assertEquals("15550102030", user.getPhoneNumber());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.getToken());
        // The record was created within the last minute, so createdAt is set at sign-in.
        assertTrue(user.getCreatedAt() > System.currentTimeMillis() - 60000);
        // Defaults of a new record: the placeholder "location", zero for every counter and a
        // rating of 1.
        assertEquals("location", user.getLocation());
        assertEquals(Long.valueOf(0), user.getLikes());
        assertEquals(Long.valueOf(0), user.getQuestions());
        assertEquals(Long.valueOf(0), user.getResponses());
        assertEquals(Long.valueOf(0), user.getReports());
        assertEquals(1f, user.getRating(), 0f);
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterSignInKeepsTheRecordAndRefreshesPhoneAndToken() throws Exception {
        // An existing record for u1, with a different phone and token and with counters, rating
        // and coordinates that are not the defaults.
        User old = new User("15550000000", "Ann", "http://example.com/a.png", "u1", "old-token", null, 1000L,
                "Austin, TX", 5L, 2L, 3L, 3.5f, 1L, 30.25, -97.75, null);
        // Written through UserDao, so its id and layout match what sign-in reads.
        new UserDao(db).insert(old, null);
        Host.idle();
        RalbeLorSharedPrefs.setUserPhoneNumber(app, "15550102030");
        SignInActivity signIn = googleSignIn();

        User user = Host.only(Host.read("User"), User.class);
        // The same id shows that sign-in updated the record in place and did not push a second
        // one.
        assertEquals(old.getId(), user.getId());
        assertEquals("15550102030", user.getPhoneNumber());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.getToken());
        // Once the two fields that should change are copied onto the old record, every other field
        // must match it.
        old.setPhoneNumber(user.getPhoneNumber());
        old.setToken(user.getToken());
        assertEquals(old.toMap(), user.toMap());
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chatNotificationOpensTheChatAboutItsResponse() throws Exception {
        signedInLaterStart();
        // A response under question q1 from u2 to u1; its push key is the id the notification
        // carries.
        DatabaseReference ref = db.child("response/q1").push();
        Map<String, Object> map = new Response("Bob", null, "u2", "Try the bakery", "u1", "q1", "true", 1000L, 0L).toMap();
        map.put("id", ref.getKey());
        ref.setValue(map);
        Host.idle();

        // IntroActivity has to pass the response id on to sign-in in its "response" extra.
        SignInActivity signIn = signInFrom(notification("CHAT_MESSAGE").putExtra("response_id", ref.getKey()), "response");
        PrivateMessageActivity chat = Host.next(signIn, PrivateMessageActivity.class);
        // The chat screen shows the loaded response as "name: text".
        assertEquals("Bob: Try the bakery", Host.text(chat, R.id.tvResponse));
    }

    @Test
    public void responseNotificationOpensTheResponsesToItsQuestion() throws Exception {
        signedInLaterStart();
        DatabaseReference ref = db.child("question").push();
        Question question = new Question("Best coffee?", "Bob", null, "u2", null, 1000L, "Austin, TX", 0L, false, null);
        question.setId(ref.getKey());
        ref.setValue(question.toMap());
        Host.idle();

        // The question id is the new push key; it overrides the "q1" that notification() puts in.
        SignInActivity signIn = signInFrom(notification("RESPONSE_MESSAGE").putExtra("questionId", ref.getKey())
                .putExtra("responseId", "r1"), "question");
        AllResponsesActivity responses = Host.next(signIn, AllResponsesActivity.class);
        // The responses screen heads itself with "question - location".
        assertEquals("Best coffee? - Austin, TX", Host.text(responses, R.id.tvResponse));
    }

    /** Opens sign-in as the app does, presses the Google button and hands back the account. */
    private SignInActivity googleSignIn() throws Exception {
        // Marks first start as done, as a completed phone login would.
        RalbeLorSharedPrefs.setFirstStart(app, false);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, SignInActivity.newIntent(app)).setup().get();
        ((ViewGroup) signIn.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        // Answers the Play services sign-in request that the click started.
        Host.googleSignIn(signIn, "u1", "Ann", "http://example.com/a.png");
        return signIn;
    }

    private void signedInLaterStart() throws Exception {
        // A returning user: phone login done and signed in to Firebase, so the screens the
        // notification opens find a current user.
        RalbeLorSharedPrefs.setFirstStart(app, false);
        RalbeLorSharedPrefs.setUserPhoneNumber(app, "15550102030");
        Host.signIn("u1", "Ann", "http://example.com/a.png");
    }

    private Intent notification(String type) {
        // Every notification names question q1, the question of the response seeded in the chat
        // test.
        return new Intent(app, IntroActivity.class).putExtra("fcm_message_type", type).putExtra("questionId", "q1");
    }

    /** Starts IntroActivity as the notification does and opens the one sign-in it hands `extra` to. */
    private SignInActivity signInFrom(Intent notification, String extra) {
        // Launched with the notification's intent, as tapping it would.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, notification).setup().get();
        Host.idle();
        Intent started = shadowOf(intro).getNextStartedActivity();
        // Exactly one activity may be started, and it must carry the extra.
        assertTrue(started.hasExtra(extra));
        assertNull(shadowOf(intro).getNextStartedActivity());
        // Built from that intent, so SignInActivity sees the same extras it was handed.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, started).setup().get();
        Host.idle();
        return signIn;
    }
}
