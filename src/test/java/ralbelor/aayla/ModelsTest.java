/*
 * Checks the model classes and their DAOs against the Firebase Realtime Database, with Robolectric
 * supplying the Android runtime. Model tests push a model through JSON or a Parcel and compare
 * `toMap` before and after. DAO tests write through a DAO, run `Host.idle` so pending writes and
 * callbacks finish, then read raw nodes back through `Host.read` or count their children. `Result`
 * collects a DAO's callbacks, so assertions on it are only meaningful after `Host.idle` has run.
 */
package ralbelor.aayla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ralbelor.aayla.Host.read;

import android.os.Parcel;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ralbelor.aayla.models.Dao;
import ralbelor.aayla.models.Model;
import ralbelor.aayla.models.Question;
import ralbelor.aayla.models.QuestionDao;
import ralbelor.aayla.models.QuestionLike;
import ralbelor.aayla.models.QuestionLikeDao;
import ralbelor.aayla.models.Response;
import ralbelor.aayla.models.ResponseDao;
import ralbelor.aayla.models.ResponseLike;
import ralbelor.aayla.models.ResponseLikeDao;
import ralbelor.aayla.models.Trending;
import ralbelor.aayla.models.TrendingDao;
import ralbelor.aayla.models.User;
import ralbelor.aayla.models.UserDao;

/**
 * Robolectric provides a working `Parcel` and the Android classes the Firebase client needs on the
 * JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    /**
     * Root reference shared by every DAO built in this test, so paths such as "User" or "question"
     * are top-level children of the database.
     */
    private final DatabaseReference db = FirebaseDatabase.getInstance().getReference();

    @Test
    public void userJsonRoundTripKeepsEveryFieldAndToNamesKeepsOrderAndNulls() {
        // Setting the id makes the round trip carry it along with the constructor fields; equality
        // is judged on `toMap`, not on object identity.
        User user = user("u1", "Ann");
        user.setId("k1");
        assertEquals(user.toMap(), User.fromJson(user.toJson()).toMap());

        // Three users give three names in input order, and the user with a null name yields a null
        // entry rather than being skipped.
        assertEquals(Arrays.asList("Ann", null, "Bob"),
                User.toNames(Arrays.asList(user("u1", "Ann"), user("u2", null), user("u3", "Bob"))));
    }

    @Test
    public void parcelRoundTripKeepsEveryFieldNullsIncluded() {
        User user = user("u1", "Ann");
        user.setId("k1");
        assertEquals(user.toMap(), parcelled(user).toMap());
        // Only `userId` "u2" is set; every other object field is null and the numeric fields are
        // zero, so the parcel must carry nulls without turning them into defaults.
        User bare = new User(null, null, null, "u2", null, null, null, null, null, null, null, 0f, null, 0, 0, null);
        assertEquals(bare.toMap(), parcelled(bare).toMap());

        Response response = new Response("Bob", "http://example.com/b.png", "u2", "Try the bakery", "u1", "q1", "true", 1000L, 4L);
        response.setId("r1");
        assertEquals(response.toMap(), parcelled(response).toMap());
        // An all-null response checks that each boxed field, including the `Long` time and points,
        // survives the parcel as null.
        Response bareResponse = new Response(null, null, null, null, null, null, null, null, null);
        assertEquals(bareResponse.toMap(), parcelled(bareResponse).toMap());

        Question question = question("q1");
        question.setId("k1");
        assertEquals(question.toMap(), parcelled(question).toMap());
        // Every object field is null and the anonymous flag is false, covering the question's null
        // maps as well as its null strings.
        Question bareQuestion = new Question(null, null, null, null, null, null, null, null, false, null);
        assertEquals(bareQuestion.toMap(), parcelled(bareQuestion).toMap());
    }

    @Test
    public void userDaoInsertsUnderAPushKeyFindsByUserIdAndRefusesNoUserId() {
        UserDao dao = new UserDao(db);
        User ann = user("u1", "Ann");
        Result<User> inserted = new Result<>();
        // Insert assigns the push key to `ann`'s id, which is why the read below can build its
        // path from `getId()`.
        dao.insert(ann, inserted);
        // A null listener must be accepted; this user only serves as a second record for the
        // lookup and the count.
        dao.insert(user("u2", "Bob"), null);
        Host.idle();
        // `completed` only turns true in `onCompletion`, which runs during `Host.idle`, not inside
        // `insert`.
        assertTrue(inserted.completed);
        assertEquals(ann.toMap(), read("User/" + ann.getId()).getValue(User.class).toMap());

        Result<User> found = new Result<>();
        // Of the two stored users, only the one whose `uid` is "u1" must come back.
        dao.findUser("u1", found);
        Host.idle();
        assertEquals(1, found.models.size());
        assertEquals(ann.toMap(), found.models.get(0).toMap());

        try {
            // The refusal is synchronous: the `NullPointerException` escapes `insert` itself,
            // before anything reaches the database.
            dao.insert(new User(), null);
            fail("a user without userId was inserted");
        } catch (NullPointerException expected) {
        }
        Host.idle();
        // Ann and Bob only; the refused user added no child.
        assertEquals(2, count("User"));
    }

    @Test
    public void userDaoUpsertInsertsAUserItCannotFindWithOrWithoutListenerAndUpdatesOneItFinds() {
        UserDao dao = new UserDao(db);
        User stored = user("u1", "Ann");
        // The user is written straight to "User/u1" without the DAO, so `upsert` has to locate it
        // by `userId` rather than rely on an earlier insert.
        stored.setId("u1");
        db.child("User/u1").setValue(stored);
        Host.idle();

        stored.setName("Ann Lee");
        // Taken before the upsert so that the stored `updatedAt` can be checked as a time stamped
        // during the call.
        long before = System.currentTimeMillis();
        Result<User> updated = new Result<>();
        dao.upsert(stored, updated);
        Host.idle();
        assertTrue(updated.completed);
        assertEquals("Ann Lee", read("User/u1").getValue(User.class).getName());
        assertTrue(read("User/u1/updatedAt").getValue(Long.class) >= before);
        // The match was updated in place, so no second child appeared.
        assertEquals(1, count("User"));

        User unknown = user("u2", "Bob");
        Result<User> inserted = new Result<>();
        // "u2" is not stored, so `upsert` falls back to an insert under a new push key that it
        // writes into `unknown`'s id; the count grows to 2.
        dao.upsert(unknown, inserted);
        Host.idle();
        assertTrue(inserted.completed);
        assertEquals(unknown.toMap(), read("User/" + unknown.getId()).getValue(User.class).toMap());
        assertEquals(2, count("User"));

        User noListener = user("u3", "Cy");
        // The same insert fallback without a listener must still write the user.
        dao.upsert(noListener, null);
        Host.idle();
        assertEquals(noListener.toMap(), read("User/" + noListener.getId()).getValue(User.class).toMap());
    }

    @Test
    public void questionDaoInsertsUnderAPushKeyWithServerTimeFindsByIdAndRefusesNoId() {
        QuestionDao dao = new QuestionDao(db);
        // The placeholder id must be replaced by the push key, which the `assertNotEquals` below
        // confirms.
        Question question = question("placeholder");
        long before = System.currentTimeMillis();
        Result<Question> inserted = new Result<>();
        dao.insert(question, inserted);
        Host.idle();
        assertTrue(inserted.completed);
        assertNotEquals("placeholder", question.getId());
        // `updatedAt` is stamped at insert time, so it cannot be earlier than `before`.
        assertTrue(read("question/" + question.getId() + "/updatedAt").getValue(Long.class) >= before);

        Result<Question> found = new Result<>();
        dao.findQuestion(question.getId(), found);
        Host.idle();
        assertEquals(1, found.models.size());
        assertEquals(question.toMap(), found.models.get(0).toMap());

        try {
            // A question whose id is null is refused with a `NullPointerException` even though
            // insert would overwrite the id.
            dao.insert(question(null), null);
            fail("a question without id was inserted");
        } catch (NullPointerException expected) {
        }
        Host.idle();
        // Only the first question was stored.
        assertEquals(1, count("question"));
    }

    @Test
    public void responseDaoInsertsUnderAPushKeyAndFindsAResponseUnderItsQuestion() {
        ResponseDao dao = new ResponseDao(db);
        Response response = new Response("Bob", null, "u2", "Try the bakery", "u1", "q1", "false", 1000L, 0L);
        Result<Response> inserted = new Result<>();
        // `ResponseDao.insert` puts the record at "response/<pushKey>", not under its question, as
        // the read below shows.
        dao.insert(response, inserted);
        Host.idle();
        assertTrue(inserted.completed);
        assertEquals(response.toMap(), read("response/" + response.getId()).getValue(Response.class).toMap());

        // `findResponse` looks under "response/<questionId>", so the record is copied there by
        // hand before looking it up.
        db.child("response/q1/" + response.getId()).setValue(response.toMap());
        Host.idle();
        Result<Response> found = new Result<>();
        dao.findResponse("q1", response.getId(), found);
        Result<Response> otherQuestion = new Result<>();
        // The same response id under question "q2" must produce a delivered empty list, not a
        // missing callback; a null `models` would fail the size check.
        dao.findResponse("q2", response.getId(), otherQuestion);
        Host.idle();
        assertEquals(1, found.models.size());
        assertEquals(response.toMap(), found.models.get(0).toMap());
        assertEquals(0, otherQuestion.models.size());
    }

    @Test
    public void likeDaosInsertUnderAPushKeyAndFindByMergeId() {
        QuestionLikeDao questionLikes = new QuestionLikeDao(db);
        // Arguments are the liked id, the liker's uid, the merge id (liked id followed by uid,
        // "q1u1") and the clicked flag as a string.
        QuestionLike questionLike = new QuestionLike("q1", "u1", "q1u1", "true");
        questionLikes.insert(questionLike, null);
        // A second like on the same question by "u2" makes the merge-id lookup choose between two
        // records.
        questionLikes.insert(new QuestionLike("q1", "u2", "q1u2", "true"), null);
        ResponseLikeDao responseLikes = new ResponseLikeDao(db);
        ResponseLike responseLike = new ResponseLike("r1", "u1", "r1u1", "false");
        responseLikes.insert(responseLike, null);
        responseLikes.insert(new ResponseLike("r1", "u2", "r1u2", "true"), null);
        Host.idle();

        Result<QuestionLike> foundQuestionLike = new Result<>();
        questionLikes.findQuestionLike("q1u1", foundQuestionLike);
        Result<ResponseLike> foundResponseLike = new Result<>();
        responseLikes.findResponseLike("r1u1", foundResponseLike);
        Host.idle();
        assertEquals(1, foundQuestionLike.models.size());
        assertEquals(questionLike.toMap(), foundQuestionLike.models.get(0).toMap());
        assertEquals(1, foundResponseLike.models.size());
        assertEquals(responseLike.toMap(), foundResponseLike.models.get(0).toMap());
    }

    @Test
    public void trendingDaoStoresItsPushKeyAsIdAndTheServerTime() {
        // `createdAt` is passed as 0 and the id as null; both are replaced in what gets stored.
        Trending trending = new Trending("asked", "Ann", null, "Best coffee?", 0L, "u1", false, "q1", null);
        long before = System.currentTimeMillis();
        Result<Trending> inserted = new Result<>();
        new TrendingDao(db).insert(trending, inserted);
        Host.idle();
        assertTrue(inserted.completed);
        // Insert leaves the passed object's id untouched; the push key only lands in the stored
        // node.
        assertNull(trending.getId());
        Map.Entry<String, Object> entry = only("trending");
        Trending stored = read("trending/" + entry.getKey()).getValue(Trending.class);
        assertTrue(stored.getCreatedAt() >= before);
        // Expected value: the original map with `id` set to the push key and `createdAt` set to
        // the stored server time, so every other field must be stored unchanged.
        Map<String, Object> expected = trending.toMap();
        expected.put("id", entry.getKey());
        expected.put("createdAt", stored.getCreatedAt());
        assertEquals(expected, stored.toMap());
    }

    /**
     * Fixed values for every field; the token is "token-" plus the uid, and a null name is passed
     * through as is.
     */
    private static User user(String uid, String name) {
        return new User("15550102030", name, "http://example.com/a.png", uid, "token-" + uid, "tea", 1000L,
                "Austin, TX", 5L, 2L, 3L, 3.5f, 1L, 30.25, -97.75, Arrays.asList("q1", "q2"));
    }

    /**
     * Two targeted users and one active user, so both maps hold data; a null id is allowed and is
     * used to test the insert refusal.
     */
    private static Question question(String id) {
        Map<String, String> targeted = new HashMap<>();
        targeted.put("u2", "true");
        targeted.put("u3", "true");
        Question question = new Question("Best coffee?", "Ann", "http://example.com/a.png", "u1", targeted, 1000L,
                "Austin, TX", 3L, true, Collections.singletonMap("u1", "true"));
        question.setId(id);
        return question;
    }

    private static <T extends Model> T parcelled(T model) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(Parcels.wrap(model), 0);
        // Writing leaves the position at the end, so it is rewound to 0 before reading the data
        // back.
        parcel.setDataPosition(0);
        // The test's class loader is used to resolve the parcelable classes while reading.
        T back = Parcels.unwrap(parcel.readParcelable(ModelsTest.class.getClassLoader()));
        parcel.recycle();
        return back;
    }

    @SuppressWarnings("unchecked")
    private long count(String path) {
        // A missing node reads as null, which counts as 0 children.
        Map<String, Object> children = read(path).getValue(Map.class);
        return children == null ? 0 : children.size();
    }

    @SuppressWarnings("unchecked")
    private Map.Entry<String, Object> only(String path) {
        // Asserts the node holds exactly one child and returns that child's key and raw value.
        Map<String, Object> children = read(path).getValue(Map.class);
        assertEquals(1, children.size());
        return children.entrySet().iterator().next();
    }

    /** What a DAO call handed back. */
    private static class Result<T> implements Dao.QueryDataFetchedListener<T>, Dao.CompletionListener {
        /**
         * Stays null until `onDataFetched` runs; an empty list means the query ran and matched
         * nothing.
         */
        List<T> models;
        boolean completed;

        @Override
        public void onDataFetched(List<T> found) {
            models = found;
        }

        @Override
        public void onError(DatabaseError error) {
            // Rethrowing turns a failed query into a failing test instead of a null `models`.
            throw error.toException();
        }

        @Override
        public void onCompletion(DatabaseError error) {
            // A failed write fails the test here, so `completed` is only set after a successful
            // write.
            assertNull(error);
            completed = true;
        }
    }
}
