/*
 * Robolectric tests of the feed and profile tabs of MainActivity and of ProfileActivity, against
 * the database reached through Host. Before each test the fake FcmServer is started, Robolectric's
 * clock is set to real time, and Ann (u1) is signed in. Before each test Ann, Bob (u2) and Dee
 * (u4) are also stored with known likes, ratings and places. seedFeed writes Bob's question and
 * Dee's response, each with a feed entry whose own points are 0L. The tests then check that rows
 * show the figures of the linked question or response, and that likes, shares and avatar taps act
 * on those records.
 */
package ralbelor.aayla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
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
import static ralbelor.aayla.Host.text;

import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import fcm.FcmServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Map;

import ralbelor.aayla.activities.AllResponsesActivity;
import ralbelor.aayla.activities.MainActivity;
import ralbelor.aayla.activities.ProfileActivity;
import ralbelor.aayla.fragments.TrendingFragment.MessageViewHolder;
import ralbelor.aayla.models.Question;
import ralbelor.aayla.models.QuestionLike;
import ralbelor.aayla.models.QuestionLikeDao;
import ralbelor.aayla.models.Response;
import ralbelor.aayla.models.ResponseLike;
import ralbelor.aayla.models.Trending;
import ralbelor.aayla.models.TrendingDao;
import ralbelor.aayla.models.User;
import ralbelor.aayla.models.UserDao;

@RunWith(RobolectricTestRunner.class)
public class FeedProfileTest {
    private MainActivity main;
    private User me;
    private User bob;
    private User dee;
    /**
     * Id of Bob's seeded question; response holds the push key of Dee's response to it.
     */
    private String question;
    private String response;

    @Before
    public void signIn() throws Exception {
        FcmServer.start();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // Robolectric's clock starts in 1970
        Host.signIn("u1", "Ann", "http://example.com/ann.png");
        // Ann and Bob have rating 2.5, which shows the expert icons. Dee has rating 1 and no
        // location.
        me = user("u1", "Ann", 1700, 2.5f, "Pune, MH");
        bob = user("u2", "Bob", 1600, 2.5f, "Pune, MH");
        dee = user("u4", "Dee", 0, 1, null);
    }

    @Test
    public void feedShowsEachEntryWithTheFiguresOfItsQuestionOrResponse() throws Exception {
        seedFeed(3, 2);
        // Cid's anonymous question becomes the third row.
        askWithFeedEntry("u3", "Cid", "Any vet open?", true, 0);
        // Ann has already liked Bob's question, so its row shows the clicked thumb when the feed
        // opens.
        new QuestionLikeDao(ref()).insert(new QuestionLike(question, "u1", question + "u1", "true"), null);
        Host.idle();
        RecyclerView list = openFeed();

        assertEquals(3, list.getAdapter().getItemCount());
        MessageViewHolder asked = holder(list, 0);
        // The heading is the entry's name, a space, then its trend: "Bob" + " " + "asked".
        assertEquals("Bob asked", asked.messengerTextView.getText().toString());
        assertEquals("Best dosa? - Pune, MH", asked.tvDetails.getText().toString());
        // "0m" because the entry was just written and the Robolectric clock was set to real time
        // in signIn.
        assertEquals("0m", asked.tvClock.getText().toString());
        // The entry was stored with 0 points, yet the row shows 3, the question's points; the
        // response row below shows the response's 2.
        assertEquals("3", asked.tvPoints.getText().toString());
        assertEquals(R.mipmap.ic_expert, resId(asked.mRatingBar));
        assertEquals(R.mipmap.ic_thumsup_clicked, resId(asked.iLikes));
        MessageViewHolder responded = holder(list, 1);
        assertEquals("Dee responded to - Best dosa? - Pune, MH", responded.messengerTextView.getText().toString());
        assertEquals("Try Vaishali", responded.tvDetails.getText().toString());
        assertEquals("2", responded.tvPoints.getText().toString());
        assertEquals(R.mipmap.ic_novice, resId(responded.mRatingBar));
        assertEquals(R.mipmap.ic_thumsup, resId(responded.iLikes));
        MessageViewHolder anonymous = holder(list, 2);
        assertEquals("Anonymous asked", anonymous.messengerTextView.getText().toString());
        assertEquals(R.mipmap.ic_anon_user, resId(anonymous.messengerImageView));

        RecyclerView.Adapter before = list.getAdapter();
        // Refreshing installs a new adapter that shows the same first row.
        refresh(main.getWindow().getDecorView());
        assertNotSame(before, list.getAdapter());
        assertEquals("Bob asked", Host.<MessageViewHolder>holder(list, 0).messengerTextView.getText().toString());
    }

    @Test
    public void feedEntriesOpenTheirQuestionAndShareTheirText() {
        seedFeed(0, 0);
        RecyclerView list = openFeed();

        holder(list, 0).itemView.performClick();
        AllResponsesActivity responses = Host.next(main, AllResponsesActivity.class);
        assertEquals(question, ((Question) Parcels.unwrap(responses.getIntent().getParcelableExtra("question"))).getId());
        // Back finishes the responses screen without starting another.
        responses.onBackPressed();
        assertTrue(responses.isFinishing());
        assertNull(shadowOf(responses).getNextStartedActivity());

        // An "asked" entry shares "Answer question - " plus its details, then " ON " and the link.
        // A response entry shares its heading, then ". Download aayla for more details - " and the
        // link.
        assertEquals("Answer question - Best dosa? - Pune, MH ON https://example.com/aayla/download", share(list, 0));
        assertEquals("Dee responded to - Best dosa? - Pune, MH. Download aayla for more details - "
                + "https://example.com/aayla/download", share(list, 1));
    }

    @Test
    public void likeThenUnlikeMovesTheEntryWithItsQuestionOrResponse() throws Exception {
        seedFeed(0, 0);
        RecyclerView list = openFeed();
        // The FcmServer count before liking, the starting point for assertNotified.
        int sent = FcmServer.start().received().size();

        // One like each on the question row and the response row. Each like record's merge id is
        // the liked id followed by "u1".
        like(list, 0);
        like(list, 1);
        QuestionLike questionLike = only(read("questionlike"), QuestionLike.class);
        assertEquals(question + "u1", questionLike.getMergeId());
        assertEquals("true", questionLike.getClicked());
        ResponseLike responseLike = only(read("responselike"), ResponseLike.class);
        assertEquals(response + "u1", responseLike.getMergeId());
        assertEquals("true", responseLike.getClicked());
        // A like raises the question's and response's points, their authors' likes (Bob 1600 to
        // 1601, Dee 0 to 1) and every feed entry's points by one.
        assertFigures(1);
        assertEquals(R.mipmap.ic_thumsup_clicked, resId(Host.<MessageViewHolder>holder(list, 0).iLikes));
        assertEquals(R.mipmap.ic_thumsup_clicked, resId(Host.<MessageViewHolder>holder(list, 1).iLikes));
        // Each author is notified through their own token: Bob for the question, Dee for the
        // response.
        assertNotified(sent, "tok-u2", "QUESTION_LIKE_MESSAGE");
        assertNotified(sent, "tok-u4", "RESPONSE_LIKE_MESSAGE");

        // A second tap toggles the like off: the same record stays, with clicked "false", and
        // every figure drops back.
        like(list, 0);
        like(list, 1);
        assertEquals("false", only(read("questionlike"), QuestionLike.class).getClicked());
        assertEquals("false", only(read("responselike"), ResponseLike.class).getClicked());
        assertFigures(0);
        assertEquals(R.mipmap.ic_thumsup, resId(Host.<MessageViewHolder>holder(list, 0).iLikes));
        assertEquals(R.mipmap.ic_thumsup, resId(Host.<MessageViewHolder>holder(list, 1).iLikes));
    }

    @Test
    public void entriesWithoutPointsCanBeLikedAndUnliked() {
        seedFeed(0, 0);
        for (DataSnapshot trend : read("trending").getChildren()) {
            // Only the feed entries lose points; the question and response keep their seeded 0.
            // Liking then moves them to 1 and unliking back to 0, as the loop checks.
            ref().child("trending/" + trend.getKey() + "/points").removeValue();
        }
        RecyclerView list = openFeed();
        for (long points = 1; points >= 0; points--) {
            like(list, 0);
            like(list, 1);
            assertEquals(Long.valueOf(points), read("question/" + question).getValue(Question.class).getPoints());
            assertEquals(Long.valueOf(points), only(read("response/" + question), Response.class).getPoints());
        }
    }

    @Test
    public void leftScreensStopListeningAndIgnoreLateResults() {
        seedFeed(0, 0);
        RecyclerView.Adapter left = openFeed().getAdapter();
        // Leaving the feed for the profile tab: the new question written next must not reach the
        // old adapter, which stays at 2 rows.
        Host.tab(main, R.id.action_user);
        askWithFeedEntry("u3", "Cid", "Any vet open?", false, 0);
        assertEquals(2, left.getItemCount());
        Host.tab(main, R.id.action_feed);
        // Returning to the feed builds a list holding all 3 entries.
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.messageRecyclerView)).getAdapter().getItemCount());

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        ((BottomNavigationView) screen.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_user);
        screen.get().getSupportFragmentManager().executePendingTransactions();
        screen.pause().stop().destroy();
        Host.idle(); // the profile's lookup answers after the screen is gone
    }

    @Test
    public void profileTabShowsMyFigures() {
        openProfile();
        assertEquals("Ann", text(main, R.id.tvName));
        // 4 responses, 2 questions and 1700 likes are the values user() stored for Ann.
        assertEquals("4", text(main, R.id.tvResponsecount));
        assertEquals("2", text(main, R.id.tvQuestioncount));
        assertEquals("1700", text(main, R.id.tvLikes));
        assertEquals("Pune, MH", text(main, R.id.tvLocation));
        assertEquals(R.mipmap.ic_profile_expert, resId((ImageView) main.findViewById(R.id.ratingBar)));
        assertFalse(snackbars(main.getWindow().getDecorView()).toString().contains("Location is not set"));
    }

    @Test
    public void profileTabAsksForALocationWhileNoneIsSet() {
        me.setLocation(null);
        me.setRating(1.5f);
        // Overwrites Ann's stored record with no location and rating 1.5.
        ref().child("User/" + me.getId()).setValue(me.toMap());
        openProfile();
        // With no location the place text reads "location", rating 1.5 shows the competent icon,
        // and the snackbar asks for a location.
        assertEquals("location", text(main, R.id.tvLocation));
        assertEquals(R.mipmap.ic_profile_competent, resId((ImageView) main.findViewById(R.id.ratingBar)));
        assertTrue(snackbars(main.getWindow().getDecorView()).contains(
                "Location is not set. Please click on GPS icon to set it"));
    }

    @Test
    public void avatarsOpenTheAuthorsProfileAndAnAnonymousAskerStaysHidden() {
        seedFeed(0, 0);
        // Dee's anonymous question becomes the third row.
        askWithFeedEntry("u4", "Dee", "Any vet open?", true, 0);
        RecyclerView list = openFeed();

        Host.<MessageViewHolder>holder(list, 0).messengerImageView.performClick();
        ProfileActivity profile = Host.next(main, ProfileActivity.class);
        assertEquals("Bob", text(profile, R.id.tvName));
        assertEquals("1600", text(profile, R.id.tvLikes));
        assertEquals("4", text(profile, R.id.tvResponsecount));
        assertEquals("Pune, MH", text(profile, R.id.tvLocation));
        assertEquals(R.mipmap.ic_profile_expert, resId((ImageView) profile.findViewById(R.id.ratingBar)));
        // Another user's profile hides the GPS button.
        assertEquals(View.GONE, profile.findViewById(R.id.ibGps).getVisibility());

        Host.<MessageViewHolder>holder(list, 2).messengerImageView.performClick();
        profile = Host.next(main, ProfileActivity.class);
        // Tapping the anonymous asker's avatar shows "Anonymous" and the anonymous picture instead
        // of Dee.
        assertEquals("Anonymous", text(profile, R.id.tvName));
        assertEquals(R.mipmap.ic_anon_user, resId((ImageView) profile.findViewById(R.id.ivIndividualPic)));
        assertEquals("0", text(profile, R.id.tvLikes));
    }

    /** Bob's question with its "asked" entry, then Dee's response with its entry. */
    private void seedFeed(long questionPoints, long responsePoints) {
        question = askWithFeedEntry("u2", "Bob", "Best dosa?", false, questionPoints);
        // The push key becomes the response id and is also written into the record.
        DatabaseReference ref = ref().child("response/" + question).push();
        response = ref.getKey();
        Map<String, Object> map = new Response("Dee", "http://example.com/u4.png", "u4", "Try Vaishali", "u2",
                question, "false", 0L, responsePoints).toMap();
        map.put("id", response);
        ref.setValue(map);
        // A "responded to" entry carries Dee's text as details and both the question id and the
        // response key.
        new TrendingDao(ref()).insert(new Trending("responded to - Best dosa? - Pune, MH", "Dee",
                "http://example.com/u4.png", "Try Vaishali", 0L, "u4", false, question, response), null);
        Host.idle();
    }

    private void assertFigures(long points) {
        assertEquals(Long.valueOf(points), read("question/" + question).getValue(Question.class).getPoints());
        // One like on each adds to Bob's seeded 1600 likes and Dee's seeded 0.
        assertEquals(Long.valueOf(1600 + points), read("User/" + bob.getId()).getValue(User.class).getLikes());
        assertEquals(Long.valueOf(points), only(read("response/" + question), Response.class).getPoints());
        assertEquals(Long.valueOf(points), read("User/" + dee.getId()).getValue(User.class).getLikes());
        // Every feed entry must carry the same points as the records they point to.
        for (DataSnapshot trend : read("trending").getChildren()) {
            assertEquals(Long.valueOf(points), trend.getValue(Trending.class).getPoints());
        }
    }

    private void like(RecyclerView list, int position) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Host.<MessageViewHolder>holder(list, position).iLikes.performClick();
        Host.idle();
    }

    private String share(RecyclerView list, int position) {
        Host.<MessageViewHolder>holder(list, position).ibShare.performClick();
        return Host.shared(main);
    }

    private RecyclerView openFeed() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        Host.tab(main, R.id.action_feed);
        return (RecyclerView) main.findViewById(R.id.messageRecyclerView);
    }

    private void openProfile() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        Host.tab(main, R.id.action_user);
    }

    private static User user(String uid, String name, long likes, float rating, String location) {
        User user = new User("5550100", name, "http://example.com/" + uid + ".png", uid, "tok-" + uid,
                location, 0L, location, likes, 2L, 4L, rating, 0L, 0, 0, null);
        new UserDao(ref()).insert(user, null);
        Host.idle();
        return user;
    }

    /** A question and its "asked" feed entry, written as AskQuestionFragment writes them. */
    private static String askWithFeedEntry(String uid, String name, String text, boolean anonymous, long points) {
        String question = ask(uid, name, text, anonymous, points);
        // An anonymous entry is named "Anonymous". Every entry's details end with " - Pune, MH",
        // the seeded place.
        new TrendingDao(ref()).insert(new Trending("asked", anonymous ? "Anonymous" : name, "http://example.com/" + uid + ".png",
                text + " - Pune, MH", 0L, uid, anonymous, question, null), null);
        Host.idle();
        return question;
    }
}
