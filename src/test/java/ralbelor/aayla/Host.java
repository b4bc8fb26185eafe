package ralbelor.aayla;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import fcm.FcmServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ralbelor.aayla.models.Question;
import ralbelor.aayla.models.User;

/**
 * The host's part in tests: drives the stand-in screens and hands back what Google Play services
 * would return, as a user's device does.
 */
public final class Host {
    private Host() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the given one started last, shown without taking it off the list of started ones. */
    public static <T extends Activity> T peek(Activity from, Class<T> type) {
        idle();
        return Robolectric.buildActivity(type, shadowOf(from).peekNextStartedActivity()).setup().get();
    }

    /** The next activity the given one started, created, started and resumed. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) throw new AssertionError(from + " started no " + type.getSimpleName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Types the number on the phone-login screen, presses Next and returns its result to the caller. */
    public static void phoneLogin(Activity caller, String number) {
        AccountKitActivity login = next(caller, AccountKitActivity.class);
        LinearLayout form = (LinearLayout) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(number);
        form.getChildAt(2).performClick();
        returnResult(caller, login);
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    public static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /** Hands Google sign-in's answer back to the screen that asked Play services for it. */
    public static void googleSignIn(Activity caller, String uid, String name, String picture) throws Exception {
        idle();
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        while (!request.intent.getComponent().getClassName().endsWith("SignInHubActivity")) {
            request = shadowOf(caller).getNextStartedActivityForResult();
        }
        shadowOf(caller).receiveResult(request.intent, Activity.RESULT_OK, googleSignInResult(uid, name, picture));
        idle();
    }

    /** Signs the user in to Firebase (the stand-in), as SignInActivity does after Google sign-in. */
    public static void signIn(String uid, String name, String picture) throws Exception {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken(uid, name, picture), null));
        idle();
    }

    /** The messages the FCM stand-in received after the first `from`, waiting for `count` of them. */
    public static List<JSONObject> awaitMessages(int from, int count) throws Exception {
        for (int i = 0; i < 100; i++) {
            idle();
            List<JSONObject> received = FcmServer.start().received();
            if (received.size() >= from + count) return received.subList(from, received.size());
            Thread.sleep(50);
        }
        throw new AssertionError("the FCM stand-in received fewer than " + count + " messages");
    }

    public static DatabaseReference ref() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /** A question from the user, routed to u1, written as AskQuestionFragment writes it two hours ago. */
    public static String ask(String uid, String name, String text, boolean anonymous, long points) {
        Map<String, String> targeted = new HashMap<>();
        targeted.put("u1", "true");
        Map<String, String> active = new HashMap<>();
        active.put(uid, "true");
        Question question = new Question(text, name, "http://example.com/" + uid + ".png", uid, targeted,
                System.currentTimeMillis() - 2 * 3600_000L, "Pune, MH", points, anonymous, active);
        DatabaseReference ref = ref().child("question").push();
        question.setId(ref.getKey());
        Map<String, Object> map = question.toMap();
        map.put("id", ref.getKey());
        ref.setValue(map);
        idle();
        return ref.getKey();
    }

    /** One read of the database stand-in at the path. */
    public static DataSnapshot read(String path) {
        final DataSnapshot[] result = new DataSnapshot[1];
        ref().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return result[0];
    }

    /** The record of the user with this uid. */
    public static User user(String uid) {
        for (DataSnapshot user : read("User").getChildren()) {
            User model = user.getValue(User.class);
            if (uid.equals(model.getUserId())) return model;
        }
        throw new AssertionError("no user " + uid);
    }

    public static <T> T only(DataSnapshot parent, Class<T> type) {
        assertEquals(1, parent.getChildrenCount());
        return parent.getChildren().iterator().next().getValue(type);
    }

    /** Lays the list out so that its items bind, then gives the holder at the position. */
    @SuppressWarnings("unchecked")
    public static <T extends RecyclerView.ViewHolder> T holder(RecyclerView list, int position) {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        idle();
        return (T) list.findViewHolderForAdapterPosition(position);
    }

    /** Pulls the swipe-to-refresh layout under the view down, as a user does. */
    public static void refresh(View root) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The text the screen handed to the share chooser it started. */
    public static String shared(Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    public static int resId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The text of the snackbar the screen shows a second later, or null when it shows none. */
    public static String snackbar(Activity screen) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView text = (TextView) screen.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The texts of the snackbars shown under the view. */
    public static List<String> snackbars(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getId() == R.id.snackbar_text) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(snackbars(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Waits for a message of this type sent to this token after the first `from`. */
    public static void assertNotified(int from, String token, String type) throws Exception {
        for (int n = 1; ; n++) {
            for (JSONObject m : awaitMessages(from, n)) {
                if (m.getString("to").equals(token)
                        && m.getJSONObject("data").getString("fcm_message_type").equals(type)) return;
            }
        }
    }

    private static String idToken(String uid, String name, String picture) throws Exception {
        JSONObject claims = new JSONObject().put("sub", uid).put("name", name).put("picture", picture);
        return encode("{\"alg\":\"none\"}") + "." + encode(claims.toString()) + ".";
    }

    /** Google sign-in as Play services returns it: an account with an ID token for these claims. */
    private static Intent googleSignInResult(String uid, String name, String picture) throws Exception {
        String idToken = idToken(uid, name, picture);
        JSONObject account = new JSONObject().put("id", uid).put("tokenId", idToken)
                .put("displayName", name).put("photoUrl", picture).put("email", uid + "@example.com")
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", uid).put("grantedScopes", new org.json.JSONArray());
        return new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.zaa(account.toString()))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Selects a tab of the main screen's bottom navigation, as a tap on it does. */
    public static void tab(Activity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        idle();
    }
}
