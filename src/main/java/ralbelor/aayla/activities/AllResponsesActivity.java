/*
 * Shows one question with a live list of its responses. The signed-in user can post a response,
 * like or unlike a response, delete responses on a question they asked, open a responder's profile
 * and start a private reply. onCreate unwraps the question from the intent and sends a signed-out
 * user to sign-in. It then binds a FirebaseRecyclerAdapter to the response node for that
 * question's id; each bound row runs further lookups for the responder's user record and the
 * current user's like record, which set the badge, the delete button and the thumb icon. Liking
 * writes the user, response and like nodes separately, while sending pushes a response, then
 * records a trend, notifies the asker, bumps the sender's response count and restarts this screen
 * with the same question. Remote Config supplies the message length limit and share links, and a
 * local broadcast receiver is registered only between onResume and onPause.
 */
package ralbelor.aayla.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

import ralbelor.aayla.R;
import ralbelor.aayla.models.Dao;
import ralbelor.aayla.models.Question;
import ralbelor.aayla.models.QuestionDao;
import ralbelor.aayla.models.Response;
import ralbelor.aayla.models.ResponseLike;
import ralbelor.aayla.models.ResponseLikeDao;
import ralbelor.aayla.models.Trending;
import ralbelor.aayla.models.TrendingDao;
import ralbelor.aayla.models.User;
import ralbelor.aayla.models.UserDao;
import ralbelor.aayla.util.ErrorHandlingUtil;
import ralbelor.aayla.util.FirebaseNotificationUtil;
import ralbelor.aayla.util.UiUtil;

/**
 * Implements OnConnectionFailedListener so the activity itself can be handed to enableAutoManage
 * as the failure callback for the Google API client.
 */
public class AllResponsesActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    public static final String ANONYMOUS = "anonymous";
    /**
     * Used both as the intent extra key that carries the parceled question and as the root node
     * name for questions in the database.
     */
    public static final String QUESTION_CHILD = "question";
    /**
     * Responses live under RESPONSE_CHILD/<questionId>/<responseId>, and every read and write of a
     * response in this class builds that path.
     */
    public static final String RESPONSE_CHILD = "response";
    /**
     * Like records live under RESPONSELIKE_CHILD/<likeId>, where the id is the response id
     * concatenated with the liker's uid.
     */
    public static final String RESPONSELIKE_CHILD = "responselike";
    /**
     * Fallback character limit for the message box, also registered as the Remote Config default
     * for friendly_msg_length.
     */
    public static final int DEFAULT_MSG_LENGTH_LIMIT = 150;
    private static final String TAG = "AllResponsesActivity";
    private static final String MESSAGE_SENT_EVENT = "message_sent";
    /**
     * Request code compared in onActivityResult to recognise results coming back from an
     * invitation flow.
     */
    private static final int REQUEST_INVITE = 1;
    /**
     * Created in onCreate only on the signed-in path and released in onDestroy; it stays null when
     * the activity finishes early for a signed-out user.
     */
    private FirebaseRecyclerAdapter<Response, MessageViewHolder>
            mFirebaseAdapter;
    /**
     * The question whose responses are listed. It comes from the launching intent, and later code
     * dereferences it without null checks, so every caller must supply it.
     */
    private Question mQuestion;
    /**
     * Starts as ANONYMOUS and is replaced by the signed-in user's display name, again just before
     * each send.
     */
    private String mUsername;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseUser mFirebaseUser;
    private SharedPreferences mSharedPreferences;
    private GoogleApiClient mGoogleApiClient;
    private ProgressBar mProgressBar;
    private RecyclerView mMessageRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private DatabaseReference mFirebaseDatabaseReference;
    private EditText mMessageEditText;
    private ImageView ivUserphoto;
    /**
     * Despite its name, mResponse holds the header that shows the question text and location.
     */
    private TextView tvAskedBy, mResponse;
    private Button mSendButton;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ImageButton ibShare;
    private QuestionDao mQuestionDao;
    /**
     * Reassigned to a fresh UserDao inside the send callback each time it is used.
     */
    private UserDao mUserDao;
    private TrendingDao mTrendingDao;
    /**
     * Shared by the like buttons of every row, so the one-second debounce applies across rows, not
     * per row.
     */
    private long mLastClickTime = 0;
    /**
     * Like mAllQuestions, only checked for null in onBackPressed to choose between normal back and
     * opening MainActivity.
     */
    private String mTrendId;
    private String mAllQuestions;
    /**
     * Receives the local broadcasts registered in onResume and shows their message text in a
     * snackbar.
     */
    private BroadcastReceiver onNotice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_responses);
        // Placeholder name until a signed-in user's display name is read below.
        mUsername = ANONYMOUS;

        // Parcels.unwrap restores the Question that the caller wrapped with Parcels.wrap under the
        // same key.
        mQuestion = Parcels.unwrap(getIntent().getParcelableExtra(QUESTION_CHILD));
        // Only whether these two extras are present matters here; their values are never read
        // beyond the null test in onBackPressed.
        mTrendId = Parcels.unwrap(getIntent().getParcelableExtra("trendId"));

        mAllQuestions = Parcels.unwrap(getIntent().getParcelableExtra("allQuestions"));


        // Preferences are read once, below, to pick the initial length filter for the message box.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mSendButton = (Button) findViewById(R.id.sendButton);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        ibShare = (ImageButton) findViewById(R.id.ibShare);

        // The Up arrow reports android.R.id.home, which onOptionsItemSelected routes to
        // onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("Responses");

        // Initialize Firebase Auth
        mFirebaseAuth = FirebaseAuth.getInstance();
        // Null when nobody is signed in, which triggers the redirect below.
        mFirebaseUser = mFirebaseAuth.getCurrentUser();

        // Shows the broadcast's "message" extra as a snackbar on the content view; it only fires
        // while registered, between onResume and onPause.
        onNotice = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("message");
                UiUtil.logAndSnack(findViewById(android.R.id.content), TAG, message);
            }
        };


        // The early return skips all remaining setup, so views, the adapter and listeners are
        // never created for a signed-out user.
        if (mFirebaseUser == null) {
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        } else {
            // A signed-in user may have a null display name; the share button handles that case
            // separately.
            mUsername = mFirebaseUser.getDisplayName();

            // Initialize ProgressBar and RecyclerView and LinearLayoutManager
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                    .addApi(Auth.GOOGLE_SIGN_IN_API)
                    .build();
            // The progress bar is hidden after setup completes and again on every row bind.
            mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
            mMessageRecyclerView = (RecyclerView) findViewById(R.id.messageRecyclerView);

            // Configured for reverse layout further down, just before being attached to the
            // RecyclerView.
            mLinearLayoutManager = new LinearLayoutManager(this);

            ivUserphoto = (ImageView) findViewById(R.id.circleImageView);
            tvAskedBy = (TextView) findViewById(R.id.tvName);

            mMessageEditText = (EditText) findViewById(R.id.messageEditText);

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // Initialize Remote Config to fetch the friendly_msg length config flag
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // Developer mode makes fetchConfig use a zero cache expiration, so each launch fetches
            // fresh values.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(true)
                    .build();
            Map<String, Object> defaultConfigMap = new HashMap<>();
            // The default makes getLong("friendly_msg_length") return 150 when no fetched value
            // exists.
            defaultConfigMap.put("friendly_msg_length", DEFAULT_MSG_LENGTH_LIMIT);

            mFirebaseRemoteConfig.setConfigSettings(configSettings);
            mFirebaseRemoteConfig.setDefaults(defaultConfigMap);
            // The fetch is asynchronous, so the filter set just below applies first and is
            // replaced when the fetch succeeds or fails.
            fetchConfig();

            // Sets the initial limit by reading an int from preferences under a key equal to the
            // config's string value for friendly_msg_length, falling back to
            // DEFAULT_MSG_LENGTH_LIMIT when no such entry exists; applyRetrievedLengthLimit later
            // replaces this whole filter array.
            mMessageEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mSharedPreferences.getInt(mFirebaseRemoteConfig.getString("friendly_msg_length"), DEFAULT_MSG_LENGTH_LIMIT))});

            mMessageEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Whitespace does not count: typing "   " leaves the send button disabled,
                    // while " a " enables it.
                    if (charSequence.toString().trim().length() > 0) {
                        mSendButton.setEnabled(true);
                    } else {
                        mSendButton.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });


            // Anonymous questions always show the default icon, even when a photo URL is stored.
            if (mQuestion.getPhotoUrl() == null || mQuestion.isAnonymous()) {
                ivUserphoto.setImageDrawable(ContextCompat.getDrawable(this,
                        R.drawable.ic_account_circle_black_36dp));
            } else {
                Glide.with(this)
                        .load(mQuestion.getPhotoUrl())
                        .into(ivUserphoto);
            }
            // When the asker is anonymous or has no name, the view keeps the text from the layout.
            if (mQuestion.getName() != null && !mQuestion.isAnonymous()) {
                tvAskedBy.setText(mQuestion.getName());
            }

            // The asker cannot respond to their own question, so both the input box and the send
            // button are hidden and made unclickable. Uids are compared ignoring case.
            if (mQuestion.getUid().equalsIgnoreCase(mFirebaseUser.getUid())) {
                mSendButton.setVisibility(View.GONE);
                mSendButton.setClickable(false);
                mMessageEditText.setVisibility(View.GONE);
                mMessageEditText.setClickable(false);
            }

            // Root reference; every path below is built relative to it.
            mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();

            UserDao userDao = new UserDao(mFirebaseDatabaseReference);
            userDao.findExistingUsers(mQuestion.getUid(), new Dao.QueryDataFetchedListener<User>() {
                @Override
                public void onDataFetched(List<User> items) {
                    if (items != null && items.size() > 0) {
                    }
                }

                @Override
                public void onError(DatabaseError databaseError) {
                    // Shows the error on the window's root view, the same pattern every error
                    // callback in this class uses.
                    ErrorHandlingUtil.logErrorAndSnack(AllResponsesActivity.this.getWindow().getDecorView().getRootView(), TAG, "Error finding user", databaseError.toException());
                }
            });

            // Share button onClick
            ibShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Builds a plain-text share message; it names the sharer when a display name
                    // exists and falls back to a generic invitation otherwise, and both versions
                    // append the download_link config value.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    if (mFirebaseUser != null && mFirebaseUser.getDisplayName() != null) {
                        sendIntent.putExtra(Intent.EXTRA_TEXT, mFirebaseUser.getDisplayName() +
                                " asked - " + mQuestion.getQuestion() + " to " + "respond" + ", download - " +
                                mFirebaseRemoteConfig.getString("download_link"));
                    } else {
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "Answer the question - " + mQuestion.getQuestion() + " on Aayla - " +
                                mFirebaseRemoteConfig.getString("download_link"));
                    }
                    // The chooser lets the user pick any app that accepts text/plain.
                    startActivity(Intent.createChooser(sendIntent, "Share aayla app using"));
                }
            });

            // New child entries
            mFirebaseAdapter = new FirebaseRecyclerAdapter<Response,
                    MessageViewHolder>(
                    Response.class,
                    R.layout.item_response,
                    MessageViewHolder.class,
                    mFirebaseDatabaseReference.child(RESPONSE_CHILD + "/" + mQuestion.getId())) {

                // Copies the snapshot key into the response id so later writes and the like-record
                // key address the same node the row came from.
                @Override
                protected Response parseSnapshot(DataSnapshot snapshot) {
                    Response response = super.parseSnapshot(snapshot);
                    if (response != null) {
                        response.setId(snapshot.getKey());
                    }

                    return response;
                }

                // Called for each bind of a row. Views are recycled, so any state set here only in
                // one branch keeps whatever a previous binding left on that view.
                @Override
                protected void populateViewHolder(final MessageViewHolder viewHolder,
                                                  final Response response, final int position) {
                    // Hides the progress bar as soon as any row binds.
                    mProgressBar.setVisibility(ProgressBar.INVISIBLE);
                    // Sets qId from the current question because the like and delete handlers
                    // build the response path from response.getqId().
                    response.setqId(mQuestion.getId());

                    viewHolder.messageTextView.setText(response.getResponse());
                    viewHolder.messengerTextView.setText(response.getName());
                    // The reply-count label from the shared row layout is not used on this screen.
                    viewHolder.noOfResponses.setVisibility(View.INVISIBLE);
                    viewHolder.noOfResponses.setClickable(false);

                    // When getRelativeTime returns null, the clock view keeps its previous text.
                    String relativeTime = UiUtil.getRelativeTime(response.getCreatedAt());
                    if (relativeTime != null) {
                        viewHolder.tvClock.setText(relativeTime);
                    }

                    // Hides the reply button when the current user did not ask the question.
                    if (response != null && !response.getOriginalQuestionUid().equals(mFirebaseUser.getUid())) {
                        viewHolder.mBtnReply.setClickable(false);
                        viewHolder.mBtnReply.setVisibility(View.INVISIBLE);
                    }
                    // Shows the reply button only when the response's showReply flag is "true"
                    // (any case) and the current user wrote this response.
                    if (response != null && response.getShowReply().equalsIgnoreCase("true") &&
                            response.getUid().equals(mFirebaseUser.getUid())) {
                        viewHolder.mBtnReply.setClickable(true);
                        viewHolder.mBtnReply.setVisibility(View.VISIBLE);
                    }

                    if (response.getPhotoUrl() == null) {
                        viewHolder.messengerImageView.setImageDrawable(ContextCompat.getDrawable(AllResponsesActivity.this,
                                R.drawable.ic_account_circle_black_36dp));
                    } else {
                        Glide.with(AllResponsesActivity.this)
                                .load(response.getPhotoUrl())
                                .into(viewHolder.messengerImageView);
                    }

                    // Points are stored as a Long and shown as its decimal text; for example, 12L
                    // displays as "12".
                    viewHolder.tvLikes.setText(response.getPoints().toString());

                    // A local variable that shadows the mUserDao field.
                    UserDao mUserDao = new UserDao(mFirebaseDatabaseReference);

                    // The badge, delete button and like-icon lookups run only for responses that
                    // carry an author uid.
                    if (response.getUid() != null) {
                        mUserDao.findExistingUsers(response.getUid(), new Dao.QueryDataFetchedListener<User>() {
                            @Override
                            public void onDataFetched(List<User> items) {
                                if (items != null && items.size() > 0) {
                                    // Badge by the responder's total likes: above 1500 is expert,
                                    // 501 to 1500 is competent, anything else is novice. For
                                    // example, 500 gives novice, 1500 gives competent and 1501
                                    // gives expert.
                                    if (items.get(0).getLikes() > 500 && items.get(0).getLikes() <= 1500) {
                                        //competent
                                        viewHolder.mRatingBar.setImageResource(R.mipmap.ic_competent);
                                    } else if (items.get(0).getLikes() > 1500) {
                                        //expert
                                        viewHolder.mRatingBar.setImageResource(R.mipmap.ic_expert);
                                    } else {
                                        //novice
                                        viewHolder.mRatingBar.setImageResource(R.mipmap.ic_novice);
                                    }
                                    // Only the user who asked the question sees an enabled delete
                                    // button. It is set inside this callback, so it changes only
                                    // after the responder lookup returns a user.
                                    if (response.getOriginalQuestionUid().equalsIgnoreCase(mFirebaseUser.getUid())) {
                                        viewHolder.ibDelete.setVisibility(View.VISIBLE);
                                        viewHolder.ibDelete.setEnabled(true);
                                    } else {
                                        viewHolder.ibDelete.setVisibility(View.INVISIBLE);
                                        viewHolder.ibDelete.setEnabled(false);
                                    }
                                    // The current user's like record for this response is keyed by
                                    // the response id followed by the user's uid.
                                    ResponseLikeDao responseLikeDao = new ResponseLikeDao(mFirebaseDatabaseReference);
                                    // A record with clicked "true" (any case) shows the filled
                                    // thumb, and any other value shows the plain thumb. With no
                                    // record, the icon is left as it is.
                                    responseLikeDao.findResponseLike(response.getId() + mFirebaseUser.getUid(), new Dao.QueryDataFetchedListener<ResponseLike>() {
                                        @Override
                                        public void onDataFetched(List<ResponseLike> items) {
                                            if (items != null && items.size() > 0) {
                                                if (items.get(0).getClicked().equalsIgnoreCase("true")) {
                                                    viewHolder.ibLikes.setImageResource(R.mipmap.ic_thumsup_clicked);
                                                } else {
                                                    viewHolder.ibLikes.setImageResource(R.mipmap.ic_thumsup);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onError(DatabaseError databaseError) {
                                            ErrorHandlingUtil.logErrorAndSnack(AllResponsesActivity.this.getWindow().getDecorView().getRootView(), TAG, "Error finding user", databaseError.toException());
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(DatabaseError databaseError) {
                                ErrorHandlingUtil.logErrorAndSnack(AllResponsesActivity.this.getWindow().getDecorView().getRootView(), TAG, "Error finding user", databaseError.toException());
                            }

                        });
                    }
                    // Tapping the avatar fetches the responder's record fresh and opens
                    // ProfileActivity with it, marked as not anonymous.
                    viewHolder.messengerImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UserDao mUserDao = new UserDao(mFirebaseDatabaseReference);
                            mUserDao.findExistingUsers(response.getUid(), new Dao.QueryDataFetchedListener<User>() {
                                @Override
                                public void onDataFetched(List<User> items) {
                                    if (items != null && items.size() > 0) {
                                        Intent intent = new Intent(AllResponsesActivity.this.getApplicationContext(), ProfileActivity.class);
                                        intent.putExtra("User", Parcels.wrap(items.get(0)));
                                        intent.putExtra("Anonymous", "false");
                                        startActivity(intent);
                                    }
                                }

                                @Override
                                public void onError(DatabaseError databaseError) {
                                    ErrorHandlingUtil.logErrorAndSnack(AllResponsesActivity.this.getWindow().getDecorView().getRootView(), TAG, "Error finding user", databaseError.toException());
                                }

                            });
                        }
                    });
                    // The like toggle loads the responder's user record, then the current user's
                    // like record, and branches three ways: the record says "false" (like), the
                    // record says anything else (unlike), or no record exists (first like, which
                    // creates one).
                    viewHolder.ibLikes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Taps within 1000 ms of the previous tap are dropped and still reset
                            // the timer, so tapping every 500 ms never gets through; a tap 1200 ms
                            // after the last one proceeds.
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                mLastClickTime = SystemClock.elapsedRealtime();
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();
                            // Further taps on this row's button are blocked after the first
                            // accepted one.
                            viewHolder.ibLikes.setClickable(false);

                            UserDao mUserDao = new UserDao(mFirebaseDatabaseReference);
                            // Likes are counted on the responder's user record, not on the current
                            // user's record.
                            mUserDao.findExistingUsers(response.getUid(), new Dao.QueryDataFetchedListener<User>() {
                                @Override
                                public void onDataFetched(List<User> items) {
                                    if (items != null && items.size() > 0) {
                                        final User mUser = items.get(0);

                                        ResponseLikeDao responseLikeDao = new ResponseLikeDao(mFirebaseDatabaseReference);
                                        // Uses the same response id plus uid key as the icon
                                        // lookup during binding.
                                        responseLikeDao.findResponseLike(response.getId() + mFirebaseUser.getUid(), new Dao.QueryDataFetchedListener<ResponseLike>() {
                                            @Override
                                            public void onDataFetched(List<ResponseLike> items) {
                                                if (items != null && items.size() > 0) {
                                                    // Matches "false" in any case; every other stored
                                                    // value falls to the unlike branch.
                                                    if (items.get(0).getClicked().equalsIgnoreCase("false")) {
                                                        //liking
                                                        mUser.setLikes(mUser.getLikes() + 1);
                                                        // Rating by total likes: above 2000 gives 3.0, above
                                                        // 1500 gives 2.5, above 1000 gives 2.0, above 500
                                                        // gives 1.5, otherwise 1.0. For example, 1001 likes
                                                        // gives 2.0. These bands differ from the badge bands
                                                        // used during binding.
                                                        float rating = 1.0f;
                                                        if (mUser.getLikes() > 2000) {
                                                            rating = 3.0f;
                                                        } else if (mUser.getLikes() > 1500) {
                                                            rating = 2.5f;
                                                        } else if (mUser.getLikes() > 1000) {
                                                            rating = 2.0f;
                                                        } else if (mUser.getLikes() > 500) {
                                                            rating = 1.5f;
                                                        } else {
                                                            rating = 1.0f;
                                                        }

                                                        mUser.setRating(rating);
                                                        // Points are unboxed here without a null check,
                                                        // unlike in the first-like branch.
                                                        response.setPoints(response.getPoints() + 1);
                                                        items.get(0).setClicked("true");
                                                        // Three separate writes, each replacing the whole
                                                        // node with the locally held object, so any fields
                                                        // changed elsewhere since they were read are
                                                        // overwritten.
                                                        mFirebaseDatabaseReference.child("User/" + mUser.getId()).setValue(mUser);
                                                        mFirebaseDatabaseReference.child(RESPONSE_CHILD + "/" + response.getqId() + "/" + response.getId()).setValue(response);
                                                        mFirebaseDatabaseReference.child(RESPONSELIKE_CHILD + "/" + items.get(0).getId()).setValue(items.get(0));

                                                        mFirebaseAdapter.notifyItemChanged(position);

                                                        // The responder is notified unless they liked their
                                                        // own response; the set then holds just the
                                                        // responder's token.
                                                        HashSet<String> mRecipientsTokens = new HashSet<>();
                                                        if (!response.getUid().equalsIgnoreCase(mFirebaseUser.getUid())) {
                                                            mRecipientsTokens.add(mUser.getToken());
                                                            FirebaseNotificationUtil.sendResponseLikeMessage(AllResponsesActivity.this.getApplicationContext(), response, mRecipientsTokens);
                                                        }
                                                        viewHolder.ibLikes.setImageResource(R.mipmap.ic_thumsup_clicked);
                                                        mFirebaseAdapter.notifyItemChanged(position);
                                                    } else {
                                                        //unliking
                                                        mUser.setLikes(mUser.getLikes() - 1);
                                                        // Recomputed after the decrement using the same
                                                        // bands, so going from 501 to 500 likes drops the
                                                        // rating from 1.5 to 1.0.
                                                        float rating = 1.0f;
                                                        if (mUser.getLikes() > 2000) {
                                                            rating = 3.0f;
                                                        } else if (mUser.getLikes() > 1500) {
                                                            rating = 2.5f;
                                                        } else if (mUser.getLikes() > 1000) {
                                                            rating = 2.0f;
                                                        } else if (mUser.getLikes() > 500) {
                                                            rating = 1.5f;
                                                        } else {
                                                            rating = 1.0f;
                                                        }

                                                        mUser.setRating(rating);
                                                        // Points drop by one to undo this user's earlier
                                                        // like.
                                                        response.setPoints(response.getPoints() - 1);

                                                        // The record is kept with clicked "false" rather
                                                        // than removed, so the next tap takes the like
                                                        // branch.
                                                        items.get(0).setClicked("false");
                                                        mFirebaseDatabaseReference.child("User/" + mUser.getId()).setValue(mUser);
                                                        mFirebaseDatabaseReference.child(RESPONSE_CHILD + "/" + response.getqId() + "/" + response.getId()).setValue(response);
                                                        mFirebaseDatabaseReference.child(RESPONSELIKE_CHILD + "/" + items.get(0).getId()).setValue(items.get(0));
                                                        mFirebaseAdapter.notifyItemChanged(position);
                                                        viewHolder.ibLikes.setImageResource(R.mipmap.ic_thumsup);
                                                    }
                                                } else {
                                                    // Likes and points are boxed values; when either is
                                                    // null, its increment (and, for likes, the rating
                                                    // update) is skipped, but the user and response are
                                                    // still written back.
                                                    if (mUser.getLikes() != null) {
                                                        mUser.setLikes(mUser.getLikes() + 1);
                                                        float rating = 1.0f;
                                                        if (mUser.getLikes() > 2000) {
                                                            rating = 3.0f;
                                                        } else if (mUser.getLikes() > 1500) {
                                                            rating = 2.5f;
                                                        } else if (mUser.getLikes() > 1000) {
                                                            rating = 2.0f;
                                                        } else if (mUser.getLikes() > 500) {
                                                            rating = 1.5f;
                                                        } else {
                                                            rating = 1.0f;
                                                        }

                                                        mUser.setRating(rating);
                                                    }
                                                    if (response.getPoints() != null) {
                                                        response.setPoints(response.getPoints() + 1);
                                                    }
                                                    mFirebaseDatabaseReference.child("User/" + mUser.getId()).setValue(mUser);
                                                    mFirebaseDatabaseReference.child(RESPONSE_CHILD + "/" + response.getqId() + "/" + response.getId()).setValue(response);

                                                    // The third argument is the same response id plus
                                                    // uid string that findResponseLike searches for, so
                                                    // the next tap finds this record.
                                                    ResponseLike rLike = new ResponseLike(response.getId(), mFirebaseUser.getUid(), response.getId() + mFirebaseUser.getUid(), "true");
                                                    ResponseLikeDao rLikeDao = new ResponseLikeDao(mFirebaseDatabaseReference);
                                                    // The insert is asynchronous; a failure only shows a
                                                    // snackbar and leaves the user and response counts
                                                    // already written.
                                                    rLikeDao.insert(rLike, new Dao.CompletionListener() {
                                                        @Override
                                                        public void onCompletion(@Nullable DatabaseError databaseError) {
                                                            if (databaseError != null) {
                                                                ErrorHandlingUtil.logErrorAndSnack(AllResponsesActivity.this.getWindow().getDecorView().getRootView(), TAG, "Error inserting into Response Like table !", databaseError.toException());
                                                            }
                                                        }
                                                    });
                                                    mFirebaseAdapter.notifyItemChanged(position);
                                                    viewHolder.ibLikes.setImageResource(R.mipmap.ic_thumsup_clicked);
                                                    HashSet<String> mRecipientsTokens = new HashSet<>();
                                                    // Same rule as the like branch: no notification when
                                                    // the user likes their own response.
                                                    if (!response.getUid().equalsIgnoreCase(mFirebaseUser.getUid())) {
                                                        mRecipientsTokens.add(mUser.getToken());
                                                        FirebaseNotificationUtil.sendResponseLikeMessage(AllResponsesActivity.this.getApplicationContext(), response, mRecipientsTokens);
                                                    }
                                                }


                                            }

                                            @Override
                                            public void onError(DatabaseError databaseError) {
                                                ErrorHandlingUtil.logErrorAndSnack(AllResponsesActivity.this.getWindow().getDecorView().getRootView(), TAG, "Error finding user", databaseError.toException());
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(DatabaseError databaseError) {
                                    ErrorHandlingUtil.logErrorAndSnack(AllResponsesActivity.this.getWindow().getDecorView().getRootView(), TAG, "Error finding user", databaseError.toException());
                                }
                            });

                        }
                    });
                    // Delete reads response/<qId>/<id> once and removes each child field; a node
                    // with no children does not exist in the Realtime Database, so the response
                    // disappears from the list.
                    viewHolder.ibDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mFirebaseDatabaseReference.child("response").child(response.getqId() + "/" + response.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {
                                        childDataSnapshot.getRef().removeValue();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    ErrorHandlingUtil.logErrorAndSnack(AllResponsesActivity.this.getWindow().getDecorView().getRootView(), TAG, "Error deleting the response", databaseError.toException());
                                }
                            });


                        }
                    });
                    // Opens the private conversation for this response, passing the response
                    // parceled with Parcels.
                    viewHolder.mBtnReply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(view.getContext(), PrivateMessageActivity.class);
                            intent.putExtra("response", Parcels.wrap(response));
                            view.getContext().startActivity(intent);
                        }
                    });
                }
            };

            // Auto-scrolls on inserts when nothing is fully visible yet (-1, the first load), or
            // when the new item is the last one and the user was viewing the item just before it.
            // For example, with 10 items, an insert at 9 and the last visible item at 8, it
            // scrolls to 9.
            mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    int friendlyMessageCount = mFirebaseAdapter.getItemCount();
                    int lastVisiblePosition =
                            mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                    // If the recycler view is initially being loaded or the
                    // user is at the bottom of the list, scroll to the bottom
                    // of the list to show the newly added message.
                    if (lastVisiblePosition == -1 ||
                            (positionStart >= (friendlyMessageCount - 1) &&
                                    lastVisiblePosition == (positionStart - 1))) {
                        mMessageRecyclerView.scrollToPosition(positionStart);
                    }
                }
            });
            // Reverse layout draws the last adapter item first, so the view's start holds the
            // latest item.
            mLinearLayoutManager.setReverseLayout(true);
            mLinearLayoutManager.setStackFromEnd(true);

            mMessageRecyclerView.setLayoutManager(mLinearLayoutManager);
            mMessageRecyclerView.setAdapter(mFirebaseAdapter);
            // The question header is filled only when the question has an id, fixed at six lines
            // of 15sp text.
            if (mQuestion.getId() != null) {
                mResponse = (TextView) findViewById(R.id.tvResponse);
                mResponse.setText(mQuestion.getQuestion() + " - " + mQuestion.getLocation());
                mResponse.setSingleLine(false);
                mResponse.setLines(6);
                mResponse.setTextSize(15);
            }
            // Hide progress bar
            mProgressBar.setVisibility(ProgressBar.INVISIBLE);

            // Send button sends a message and clears the EditText
            mSendButton.setOnClickListener(new View.OnClickListener() {
                // Sending builds a Response with zero points, pushes it under the question, and on
                // success starts the follow-up writes, notifications and a screen restart.
                @Override
                public void onClick(final View view) {
                    // Disabled at once to block a second tap; the text watcher enables it again
                    // when the text changes.
                    mSendButton.setEnabled(false);
                    mUsername = mFirebaseUser.getDisplayName();
                    final Long points = 0L;
                    final Response response = new Response(mUsername,
                            mFirebaseUser.getPhotoUrl() != null ? mFirebaseUser.getPhotoUrl().toString() : null,
                            mFirebaseAuth.getCurrentUser().getUid(), mMessageEditText.getText().toString(),
                            mQuestion.getUid(), mQuestion.getId(), "false", System.currentTimeMillis(), points);
                    // push() makes a new unique child key locally, which is also stored in the
                    // record as "id" so the record carries its own key.
                    final DatabaseReference ref = mFirebaseDatabaseReference.child(RESPONSE_CHILD + "/" + mQuestion.getId()).push();
                    Map<String, Object> modelMap = response.toMap();
                    modelMap.put("id", ref.getKey());

                    ref.setValue(modelMap, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            // On error the typed text stays in the box and the method stops before
                            // any follow-up write.
                            if (databaseError != null) {
                                ErrorHandlingUtil.logErrorAndSnack(AllResponsesActivity.this.getWindow().getDecorView().getRootView(), TAG, "Error sending the response", databaseError.toException());
                                return;
                            }
                            // Clearing the box fires the text watcher, which disables the send
                            // button.
                            mMessageEditText.setText("");

                            // Create Trend for this Response
                            Trending trending = new Trending("responded to - " + mQuestion.getQuestion() + " - " + mQuestion.getLocation(), response.getName(), response.getPhotoUrl(),
                                    response.getResponse(), points, mFirebaseAuth.getCurrentUser().getUid(), false, mQuestion.getId(), ref.getKey());

                            // The trend stores the question id and the new response key so it
                            // points at this response.
                            mTrendingDao = new TrendingDao(mFirebaseDatabaseReference);
                            mTrendingDao.insert(trending, new Dao.CompletionListener() {
                                @Override
                                public void onCompletion(@Nullable DatabaseError databaseError) {
                                    if (databaseError != null) {
                                        ErrorHandlingUtil.logErrorAndSnack(AllResponsesActivity.this.getWindow().getDecorView().getRootView(), TAG, "Error inserting into User table !", databaseError.toException());
                                    }
                                }
                            });

                            // Notify the user who asked the question
                            mUserDao = new UserDao(mFirebaseDatabaseReference);
                            // Looks up the asker to notify them; no notification goes out when the
                            // sender is the asker or when no record is found.
                            mUserDao.findExistingUsers(response.getOriginalQuestionUid(), new Dao.QueryDataFetchedListener<User>() {
                                @Override
                                public void onDataFetched(List<User> items) {
                                    if (items == null || items.size() == 0) {
                                        return;
                                    }
                                    HashSet<String> mRecipients = new HashSet<>();
                                    if (!response.getOriginalQuestionUid().equalsIgnoreCase(mFirebaseUser.getUid())) {
                                        mRecipients.add(items.get(0).getToken());
                                    }
                                    if (mRecipients.size() > 0) {
                                        FirebaseNotificationUtil.sendResponseMessage(AllResponsesActivity.this.getApplicationContext(), response, mRecipients);
                                    }

                                }

                                @Override
                                public void onError(DatabaseError databaseError) {
                                    ErrorHandlingUtil.logErrorAndSnack(AllResponsesActivity.this.getWindow().getDecorView().getRootView(), TAG, "Error finding user", databaseError.toException());
                                }
                            });

                            // Writes the locally held question back to question/<id>.
                            mFirebaseDatabaseReference.child(QUESTION_CHILD + "/" + mQuestion.getId()).setValue(mQuestion);
                            mUserDao = new UserDao(mFirebaseDatabaseReference);
                            // Adds one to the sender's response count on their user record.
                            mUserDao.findExistingUsers(mFirebaseUser.getUid(), new Dao.QueryDataFetchedListener<User>() {
                                @Override
                                public void onDataFetched(List<User> items) {
                                    if (items != null && items.size() > 0) {
                                        User mUser = items.get(0);
                                        mUser.setResponses(mUser.getResponses() + 1);
                                        mFirebaseDatabaseReference.child("User/" + mUser.getId()).setValue(mUser);
                                    }
                                }

                                @Override
                                public void onError(DatabaseError databaseError) {
                                    ErrorHandlingUtil.logErrorAndSnack(AllResponsesActivity.this.getWindow().getDecorView().getRootView(), TAG, "Error finding user", databaseError.toException());
                                }
                            });

                            // Restarts this screen with the same question and finishes the current
                            // one. The new intent has no trendId or allQuestions extra, so back
                            // from it opens MainActivity.
                            Intent intent = new Intent(view.getContext(), AllResponsesActivity.class);
                            intent.putExtra("question", Parcels.wrap(mQuestion));
                            view.getContext().startActivity(intent);
                            finish();
                        }
                    });

                }
            });
        }
    }

    /**
     * Ends the activity directly, without the MainActivity redirect that onBackPressed may apply.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The action string must match the one used by the broadcast's sender, or the receiver
        // never fires.
        IntentFilter filter = new IntentFilter("ralbelor.ralbelor.MyFirebaseMessagingService");
        LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, filter);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Paired with the registration in onResume, so no snackbars arrive while the screen is not
        // in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is null when onCreate returned early for a signed-out user; cleanup detaches
        // its database listeners.
        if (mFirebaseAdapter != null) {
            mFirebaseAdapter.cleanup();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared main menu; onOptionsItemSelected handles its invite and about items.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.miActionButton);
        MenuItemCompat.getActionView(menuItem);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A normal back happens only when the launch carried a trendId or allQuestions extra;
     * otherwise it opens MainActivity and finishes.
     */
    @Override
    public void onBackPressed() {
        if (mTrendId != null || mAllQuestions != null) {
            super.onBackPressed();
        } else {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Up, invite and about are handled here and report true; anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.invite_menu:
                sendInvitation();
                break;

            case R.id.about:
                Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Shares the invite_link config value as plain text through a chooser.
     */
    private void sendInvitation() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, mFirebaseRemoteConfig.getString("invite_link"));
        startActivity(Intent.createChooser(sendIntent, "Share aayla app using"));
    }

    /**
     * The cache lifetime is 3600 seconds, or 0 in developer mode, which onCreate enables before
     * its single call here. The limit is applied on both success and failure, so a failed fetch
     * still applies default or previously activated values.
     */
    public void fetchConfig() {
        long cacheExpiration = 3600;
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        mFirebaseRemoteConfig.fetch(cacheExpiration).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Activation makes the fetched values visible to getLong and getString.
                mFirebaseRemoteConfig.activateFetched();
                applyRetrievedLengthLimit();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w(TAG, "Error fetching config: " +
                        e.getMessage());
                applyRetrievedLengthLimit();
            }
        });
    }


    /**
     * Only REQUEST_INVITE results are handled. Success logs the number of invitation ids, and any
     * other result logs an analytics SHARE event with the value "inv_not_sent".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        if (requestCode == REQUEST_INVITE) {
            if (resultCode == RESULT_OK) {
                Bundle payload = new Bundle();
                payload.putString(FirebaseAnalytics.Param.VALUE, "inv_sent");

                // Check how many invitations were sent.
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                Log.d(TAG, "Invitations sent: " + ids.length);
            } else {
                // Use Firebase Measurement to log that invitation was not sent
                Bundle payload = new Bundle();
                payload.putString(FirebaseAnalytics.Param.VALUE, "inv_not_sent");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, payload);

                // Sending failed or it was canceled, show failure message
                Log.d(TAG, "Failed to send invitation.");
            }
        }
    }

    /**
     * Replaces the input filter with the config limit converted to int; with the default of 150,
     * the box accepts at most 150 characters. It must run after onCreate has found
     * mMessageEditText.
     */
    private void applyRetrievedLengthLimit() {
        Long friendly_msg_length = mFirebaseRemoteConfig.getLong("friendly_msg_length");
        mMessageEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(friendly_msg_length.intValue())});
        Log.d(TAG, "FML is: " + friendly_msg_length);
    }

    /**
     * Only logs the failure; sign-in through this client is unavailable afterwards.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * Row views for one response. The class is passed to the adapter, which builds instances from
     * it, so it keeps a public constructor taking a View. Its private buttons are still reachable
     * from the activity because the class is nested.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView messageTextView;
        public TextView messengerTextView, noOfResponses, tvClock, tvLikes;
        public CircleImageView messengerImageView;
        public ImageButton ibLikes;
        public ImageView mRatingBar;
        private ImageButton mBtnReply, ibDelete;

        public MessageViewHolder(View v) {
            super(v);
            messageTextView = (TextView) itemView.findViewById(R.id.messageTextView);
            messengerTextView = (TextView) itemView.findViewById(R.id.messengerTextView);
            messengerImageView = (CircleImageView) itemView.findViewById(R.id.messengerImageView);
            mBtnReply = (ImageButton) itemView.findViewById(R.id.ibReply);
            noOfResponses = (TextView) itemView.findViewById(R.id.tvNoOfResponses);
            ibDelete = (ImageButton) itemView.findViewById(R.id.ibDelete);
            mRatingBar = (ImageView) itemView.findViewById(R.id.ratingBar);
            ibLikes = (ImageButton) itemView.findViewById(R.id.iLikes);
            tvLikes = (TextView) itemView.findViewById(R.id.tvLikes);
            tvClock = (TextView) itemView.findViewById(R.id.tvClock);
        }
    }
}
