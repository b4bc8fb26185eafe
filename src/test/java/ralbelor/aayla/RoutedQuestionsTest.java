/*
 * Robolectric tests for the second tab of MainActivity, where an AllQuestionsFragment lists the
 * questions routed to the signed-in user. Before each test the FcmServer is started and user u1 is
 * signed in and stored. Each test then seeds users through user() and questions through Host.ask,
 * opens the list with openRoutedList, clicks row views and checks the rows, the database nodes
 * read back through Host.read, the activities started and the notifications the FcmServer
 * received. Writes and clicks are followed by Host.idle before anything is read, and the tests
 * move ShadowSystemClock forward before a like click so the like guard lets it through.
 */
package ralbelor.aayla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralbelor.aayla.Host.ask;
import static ralbelor.aayla.Host.assertNotified;
import static ralbelor.aayla.Host.holder;
import static ralbelor.aayla.Host.only;
import static ralbelor.aayla.Host.read;
import static ralbelor.aayla.Host.ref;
import static ralbelor.aayla.Host.refresh;
import static ralbelor.aayla.Host.resId;
import static ralbelor.aayla.Host.snackbars;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;

import fcm.FcmServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ralbelor.aayla.activities.AllResponsesActivity;
import ralbelor.aayla.activities.MainActivity;
import ralbelor.aayla.activities.MainResponseActivity;
import ralbelor.aayla.activities.ProfileActivity;
import ralbelor.aayla.fragments.AllQuestionsFragment;
import ralbelor.aayla.fragments.AllQuestionsFragment.MessageViewHolder;
import ralbelor.aayla.models.Question;
import ralbelor.aayla.models.QuestionLike;
import ralbelor.aayla.models.QuestionLikeDao;
import ralbelor.aayla.models.Response;
import ralbelor.aayla.models.Trending;
import ralbelor.aayla.models.User;
import ralbelor.aayla.models.UserDao;

@RunWith(RobolectricTestRunner.class)
public class RoutedQuestionsTest {
    /**
     * Set by openRoutedList; snackbars and started activities are read through it.
     */
    private MainActivity main;
    /**
     * The routed-questions page found by routedList; refresh and getView act on it.
     */
    private AllQuestionsFragment routed;
    /**
     * u1 as stored in signIn; one test edits its acknowledge list and writes it back.
     */
    private User me;

    @Before
    public void signIn() throws Exception {
        FcmServer.start();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // Robolectric's clock starts in 1970
        Host.signIn("u1", "Ann", "http://example.com/ann.png");
        me = user("u1", "Ann", 0);
    }

    @Test
    public void listShowsTheQuestionsRoutedToMe() throws Exception {
        // 600 likes give this asker the competent icon, and 0 likes give the next one the novice
        // icon, as checked below.
        user("u2", "Bob", 600);
        user("u3", "Cid", 0);
        String q = ask("u2", "Bob", "Best dosa?", false, 0);
        ask("u3", "Cid", "Any vet open?", true, 0);
        String other = ask("u2", "Bob", "Dismissed one", false, 0);
        // Writing the string "false" for u1 under usersTargeted marks this question dismissed, so
        // three asked questions leave two rows.
        ref().child("question/" + other + "/usersTargeted/u1").setValue("false");
        // One response stored under q makes its row show a count of 1.
        ref().child("response/" + q).push().setValue(
                new Response("Cid", null, "u3", "Vaishali", "u2", q, "false", 0L, 0L).toMap());
        // A clicked like by u1 on q turns the row's thumb to the clicked icon, while its likes
        // label still reads 0.
        new QuestionLikeDao(ref()).insert(new QuestionLike(q, "u1", q + "u1", "true"), null);
        Host.idle();
        RecyclerView list = openRoutedList();

        assertEquals(2, list.getAdapter().getItemCount());
        MessageViewHolder bob = holder(list, 0);
        assertEquals("Best dosa? - Pune, MH", bob.messageTextView.getText().toString());
        assertEquals("Bob", bob.messengerTextView.getText().toString());
        assertEquals("2h", bob.tvClock.getText().toString());
        assertEquals("0", bob.tvLikes.getText().toString());
        assertEquals("1", bob.noOfResponses.getText().toString());
        assertEquals(R.mipmap.ic_competent, resId(bob.mRatingBar));
        assertEquals(R.mipmap.ic_thumsup_clicked, resId(bob.ibLikes));
        // The question asked with the anonymous flag true shows neither the asker's name nor
        // photo.
        MessageViewHolder anonymous = holder(list, 1);
        assertEquals("Anonymous", anonymous.messengerTextView.getText().toString());
        assertEquals(R.mipmap.ic_anon_user, resId(anonymous.messengerImageView));
        assertEquals(R.mipmap.ic_novice, resId(anonymous.mRatingBar));
        assertEquals(R.mipmap.ic_thumsup, resId(anonymous.ibLikes));

        // Refresh must build a new adapter rather than reuse this one, and the new adapter must
        // still put u2's question first.
        RecyclerView.Adapter before = list.getAdapter();
        refresh(routed.getView());
        assertNotSame(before, list.getAdapter());
        assertEquals("Best dosa? - Pune, MH", Host.<MessageViewHolder>holder(list, 0).messageTextView.getText().toString());
    }

    @Test
    public void anEmptyListAsksToHangOn() {
        openRoutedList();
        // With nothing routed there is no row, and a snackbar says so.
        assertTrue(snackbars(main.getWindow().getDecorView()).contains(
                "Hang on, A question will be routed for your expertise soon !"));
    }

    @Test
    public void likeThenUnlikeReturnsEveryFigureAndTheGuardIgnoresQuickClicks() throws Exception {
        User bob = user("u2", "Bob", 500);
        String q = ask("u2", "Bob", "Best dosa?", false, 0);
        RecyclerView list = openRoutedList();
        // Messages the server already holds are counted, so assertNotified looks only at those
        // sent after this point.
        int sent = FcmServer.start().received().size();

        assertEquals(R.mipmap.ic_novice, resId(Host.<MessageViewHolder>holder(list, 0).mRatingBar));
        // The clock moves 3 seconds before the first click so the like guard does not drop it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        Host.<MessageViewHolder>holder(list, 0).ibLikes.performClick();
        Host.idle();
        // Exactly one like record is stored, keyed by the question id plus u1.
        QuestionLike like = only(read("questionlike"), QuestionLike.class);
        assertEquals(q + "u1", like.getMergeId());
        assertEquals("u1", like.getuId());
        assertEquals("true", like.getClicked());
        assertEquals(Long.valueOf(1), read("question/" + q).getValue(Question.class).getPoints());
        User asker = read("User/" + bob.getId()).getValue(User.class);
        // Worked: the asker's 500 likes become 501 and the rating 1.5 after one like.
        assertEquals(Long.valueOf(501), asker.getLikes());
        assertEquals(1.5f, asker.getRating(), 0f);
        assertNotified(sent, "tok-u2", "QUESTION_LIKE_MESSAGE");
        assertEquals(R.mipmap.ic_thumsup_clicked, resId(Host.<MessageViewHolder>holder(list, 0).ibLikes));

        // Only 1.5 seconds after the like, this click is ignored and points stay 1.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        Host.<MessageViewHolder>holder(list, 0).ibLikes.performClick();
        Host.idle();
        assertEquals(Long.valueOf(1), read("question/" + q).getValue(Question.class).getPoints());

        // Four seconds after the like, this click goes through and undoes it: the record turns
        // "false", points drop to 0, and the asker is back to 500 likes and rating 1.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        Host.<MessageViewHolder>holder(list, 0).ibLikes.performClick();
        Host.idle();
        assertEquals("false", only(read("questionlike"), QuestionLike.class).getClicked());
        assertEquals(Long.valueOf(0), read("question/" + q).getValue(Question.class).getPoints());
        asker = read("User/" + bob.getId()).getValue(User.class);
        assertEquals(Long.valueOf(500), asker.getLikes());
        assertEquals(1f, asker.getRating(), 0f);
        assertEquals(R.mipmap.ic_thumsup, resId(Host.<MessageViewHolder>holder(list, 0).ibLikes));
    }

    @Test
    public void myOwnQuestionWithUnsetPointsOpensTheProfileTakesALikeAndARecycledRowShowsItsButtons() {
        // My own question with its points node removed and already in my acknowledge list shows no
        // likes count until a like sets points.
        String mine = ask("u1", "Ann", "Mine?", false, 0);
        ref().child("question/" + mine + "/points").removeValue();
        me.setAcknowledge(Collections.singletonList(mine));
        ref().child("User/" + me.getId()).setValue(me);
        user("u2", "Bob", 0);
        ask("u2", "Bob", "Best dosa?", false, 0);
        RecyclerView list = openRoutedList();
        MessageViewHolder row = holder(list, 0);
        assertEquals(View.INVISIBLE, row.tvLikes.getVisibility());

        // Even on my own question, the photo opens ProfileActivity.
        row.messengerImageView.performClick();
        Host.idle();
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // Liking a question whose points are unset stores 1.
        row.ibLikes.performClick();
        Host.idle();
        assertEquals(Long.valueOf(1), read("question/" + mine).getValue(Question.class).getPoints());
        // Read again after the like: the count now shows, and the respond button stays hidden on
        // my acknowledged question.
        row = holder(list, 0);
        assertEquals(View.VISIBLE, row.tvLikes.getVisibility());
        assertEquals(View.GONE, row.ibRespond.getVisibility());

        // Binding the holder that showed my own question to u2's question must bring back the
        // reply and respond buttons that my question hid.
        list.getAdapter().bindViewHolder(row, 1); // the row recycled for Bob's question
        Host.idle();
        assertEquals(View.VISIBLE, row.mBtnReply.getVisibility());
        assertTrue(row.mBtnReply.isClickable());
        assertEquals(View.VISIBLE, row.ibRespond.getVisibility());
    }

    @Test
    public void theListsLetGoOfTheDatabaseWhenTheTabIsLeftAndListAgainOnReturn() {
        String mine = ask("u1", "Ann", "Mine?", false, 0);
        openRoutedList();
        // While the user tab is open the question is removed; after returning, one new question is
        // asked, and both lists must count exactly one, neither keeping the removed entry nor
        // doubling the new one.
        Host.tab(main, R.id.action_user);
        ref().child("question/" + mine).removeValue();
        Host.idle();

        Host.tab(main, R.id.action_all_question);
        ask("u1", "Ann", "Again?", false, 0);
        // This lookup on the activity takes the first RecyclerView with this id; the routed list
        // is checked separately below.
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.messageRecyclerView)).getAdapter().getItemCount());
        // routedList selects tab 1 again on the same activity without building a new one.
        assertEquals(1, routedList().getAdapter().getItemCount());
    }

    @Test
    public void ratingFollowsTheAskersLikes() {
        // Worked pairs: 1000, 1500 and 2000 likes, each raised by one like, give ratings 2, 2.5
        // and 3; only at 1500 does the icon change, from competent to expert, once the count
        // reaches 1501.
        int[] likes = {1000, 1500, 2000};
        float[] ratings = {2f, 2.5f, 3f};
        int[] icons = {R.mipmap.ic_competent, R.mipmap.ic_competent, R.mipmap.ic_expert};
        int[] iconsAfter = {R.mipmap.ic_competent, R.mipmap.ic_expert, R.mipmap.ic_expert};
        List<User> askers = new ArrayList<>();
        for (int i = 0; i < likes.length; i++) {
            askers.add(user("a" + i, "Asker" + i, likes[i]));
            // The loop below relies on row i belonging to asker i, in asking order.
            ask("a" + i, "Asker" + i, "Question " + i, false, 0);
        }
        RecyclerView list = openRoutedList();
        for (int i = 0; i < likes.length; i++) {
            assertEquals(icons[i], resId(Host.<MessageViewHolder>holder(list, i).mRatingBar));
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
            Host.<MessageViewHolder>holder(list, i).ibLikes.performClick();
            Host.idle();
            assertEquals(ratings[i], read("User/" + askers.get(i).getId()).getValue(User.class).getRating(), 0f);
            assertEquals(iconsAfter[i], resId(Host.<MessageViewHolder>holder(list, i).mRatingBar));
        }
    }

    @Test
    public void dismissTakesTheQuestionOffMyList() {
        user("u2", "Bob", 0);
        String q = ask("u2", "Bob", "Best dosa?", false, 0);
        RecyclerView list = openRoutedList();

        // Dismiss writes "false" for u1 under usersTargeted, and the row leaves the list at once.
        Host.<MessageViewHolder>holder(list, 0).ibDelete.performClick();
        Host.idle();
        assertEquals("false", read("question/" + q + "/usersTargeted/u1").getValue(String.class));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void openingAQuestionShowsItsResponsesAndAcknowledgesIt() {
        User cid = user("u3", "Cid", 0);
        String q = ask("u3", "Cid", "Any vet open?", true, 0);
        RecyclerView list = openRoutedList();
        assertEquals(View.VISIBLE, Host.<MessageViewHolder>holder(list, 0).ibRespond.getVisibility());

        // Opening the row starts AllResponsesActivity with the question parcelled under "question"
        // and stores q in my acknowledge list, which hides the respond button.
        holder(list, 0).itemView.performClick();
        AllResponsesActivity responses = Host.next(main, AllResponsesActivity.class);
        assertEquals(q, question(responses.getIntent()).getId());
        assertEquals(Collections.singletonList(q), read("User/" + me.getId()).getValue(User.class).getAcknowledge());
        assertEquals(View.GONE, Host.<MessageViewHolder>holder(list, 0).ibRespond.getVisibility());

        Host.<MessageViewHolder>holder(list, 0).mBtnReply.performClick();
        Intent reply = shadowOf(main).getNextStartedActivity();
        assertEquals(AllResponsesActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals(q, question(reply).getId());

        // The question is anonymous, yet the photo still opens the asker's profile, passing "true"
        // under "Anonymous" and the asker's User parcelled under "User".
        Host.<MessageViewHolder>holder(list, 0).messengerImageView.performClick();
        Host.idle();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("true", profile.getStringExtra("Anonymous"));
        assertEquals(cid.getId(), ((User) Parcels.unwrap(profile.getParcelableExtra("User"))).getId());
    }

    @Test
    public void respondingWritesTheResponseNotifiesTheAskerAndOpensTheResponses() throws Exception {
        user("u2", "Bob", 0);
        String q = ask("u2", "Bob", "Best dosa?", false, 0);
        RecyclerView list = openRoutedList();
        int sent = FcmServer.start().received().size();

        // Respond opens MainResponseActivity with the question under the same "question" extra.
        Host.<MessageViewHolder>holder(list, 0).ibRespond.performClick();
        MainResponseActivity respond = Host.next(main, MainResponseActivity.class);
        assertEquals(q, question(respond.getIntent()).getId());
        EditText text = (EditText) respond.findViewById(R.id.etResponse);
        Button send = (Button) respond.findViewById(R.id.btnSubmit);
        // Send stays disabled for empty text and for blank text.
        assertFalse(send.isEnabled());
        text.setText("   ");
        assertFalse(send.isEnabled());
        // Two hundred '\0' chars turned into 'a' are cut to 150, the field's length limit.
        text.setText(new String(new char[200]).replace('\0', 'a'));
        assertEquals(150, text.length());
        text.setText("Try Vaishali");
        assertTrue(send.isEnabled());

        send.performClick();
        Host.idle();
        // The response is stored under a pushed key that is also written as its id, and the
        // trending entry points back to both the question and that key.
        DataSnapshot stored = read("response/" + q).getChildren().iterator().next();
        Response response = stored.getValue(Response.class);
        assertEquals("Try Vaishali", response.getResponse());
        assertEquals("u1", response.getUid());
        assertEquals(stored.getKey(), response.getId());
        Trending trend = only(read("trending"), Trending.class);
        assertEquals("Ann", trend.getName());
        assertEquals("Try Vaishali", trend.getDetails());
        assertEquals(q, trend.getqId());
        assertEquals(stored.getKey(), trend.getrId());
        // Sending raises my responses count from 0 to 1 and notifies u2's token;
        // AllResponsesActivity then starts from the response screen.
        assertEquals(Long.valueOf(1), read("User/" + me.getId()).getValue(User.class).getResponses());
        assertNotified(sent, "tok-u2", "RESPONSE_MESSAGE");
        Host.next(respond, AllResponsesActivity.class);
    }

    /**
     * Builds a new MainActivity through setup, which runs it up to resumed, and keeps it in main;
     * every test that touches rows calls this first.
     */
    private RecyclerView openRoutedList() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return routedList();
    }

    /**
     * Selects tab index 1, idling before and after, then takes the AllQuestionsFragment from the
     * child fragments of the fragment in flContainer; the last match wins.
     */
    private RecyclerView routedList() {
        Host.idle();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        Host.idle();
        Fragment questions = main.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        for (Fragment page : questions.getChildFragmentManager().getFragments()) {
            if (page instanceof AllQuestionsFragment) routed = (AllQuestionsFragment) page;
        }
        return (RecyclerView) routed.getView().findViewById(R.id.messageRecyclerView);
    }

    /**
     * Questions travel as Parcels under "question", and unwrap returns a Question.
     */
    private static Question question(Intent intent) {
        return Parcels.unwrap(intent.getParcelableExtra("question"));
    }

    /**
     * Stores a user with the given likes whose token is "tok-" plus the uid, the token that
     * assertNotified checks; idling lets the write be read before the caller goes on.
     */
    private static User user(String uid, String name, long likes) {
        User user = new User("5550100", name, "http://example.com/" + uid + ".png", uid, "tok-" + uid,
                null, 0L, null, likes, 0L, 0L, 1, 0L, 0, 0, null);
        new UserDao(ref()).insert(user, null);
        Host.idle();
        return user;
    }

}
