/*
 * Shows a scrolling feed of entries read live from the "trending" node of a Firebase Realtime
 * Database, and lets the signed-in user open, share and like the question or response each entry
 * points to. The lifecycle hooks set things up in order: onCreate takes the auth, database and
 * analytics handles, onCreateView inflates the views and starts a Remote Config fetch, and
 * onActivityCreated builds the adapter, the pull-to-refresh handler and the local broadcast
 * receiver that onResume registers and onPause removes. For each bound row the adapter starts
 * several independent lookups through the Dao classes to fill in the author's rank icon, the
 * viewer's like state and the point count. A like tap walks a nested chain of lookups (item, then
 * its author, then the viewer's like record) and then writes the author, the item, the trending
 * entry and the like record back to the database before sending a push notification.
 */
package ralbelor.aayla.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Indexables;
import com.google.firebase.appindexing.builders.PersonBuilder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

import ralbelor.aayla.R;
import ralbelor.aayla.activities.AllResponsesActivity;
import ralbelor.aayla.activities.ProfileActivity;
import ralbelor.aayla.models.Dao;
import ralbelor.aayla.models.Question;
import ralbelor.aayla.models.QuestionDao;
import ralbelor.aayla.models.QuestionLike;
import ralbelor.aayla.models.QuestionLikeDao;
import ralbelor.aayla.models.Response;
import ralbelor.aayla.models.ResponseDao;
import ralbelor.aayla.models.ResponseLike;
import ralbelor.aayla.models.ResponseLikeDao;
import ralbelor.aayla.models.Trending;
import ralbelor.aayla.models.User;
import ralbelor.aayla.models.UserDao;
import ralbelor.aayla.util.ErrorHandlingUtil;
import ralbelor.aayla.util.FirebaseNotificationUtil;
import ralbelor.aayla.util.UiUtil;

import static android.content.ContentValues.TAG;

public class TrendingFragment extends Fragment {
    /**
     * Placeholder user name; onCreate assigns it to mUsername, which the indexing code compares
     * against each entry's name.
     */
    public static final String ANONYMOUS = "anonymous";
    /**
     * Default for the "friendly_msg_length" Remote Config key, used when no fetched or earlier
     * activated value is available.
     */
    public static final int DEFAULT_MSG_LENGTH_LIMIT = 1000;
    /**
     * The fragment argument representing the section number for the fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Base for the URLs handed to App Indexing; an entry id, optionally followed by "/sender" or
     * "/recipient", is appended to it.
     */
    private static final String MESSAGE_URL = "http://friendlychat.firebase.google.com/message/";
    /**
     * Built in setupFirebaseAdapter and replaced on every pull-to-refresh; onDestroyView and the
     * refresh handler call cleanup on it, so it has to exist by the time either runs.
     */
    private FirebaseRecyclerAdapter<Trending, MessageViewHolder> mFirebaseAdapter;
    /**
     * Node name used both as the adapter's query and as the path prefix when an updated Trending
     * object is written back, so reads and writes stay on the same node.
     */
    private String TRENDING_CHILD = "trending";
    private ProgressBar mProgressBar;
    private RecyclerView mMessageRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private String mUsername;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseUser mFirebaseUser;
    private DatabaseReference mFirebaseDatabaseReference;
    /**
     * Assigned in onActivityCreated, which runs before onResume, so it is set by the time onResume
     * registers it.
     */
    private BroadcastReceiver onNotice;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Pull-to-refresh container; its listener rebuilds the adapter from scratch.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Time of the last like-button tap in SystemClock.elapsedRealtime milliseconds. It is shared
     * by every row, so the one-second guard covers the whole list, not one button. Starting at 0
     * lets the first tap through whenever the device has been up for more than a second.
     */
    private long mLastClickTime = 0;


    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static TrendingFragment newInstance(int sectionNumber) {
        // The section number goes into the argument bundle rather than a field because the
        // framework keeps the bundle and restores it when it re-creates the fragment.
        TrendingFragment fragment = new TrendingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes the shared singletons the rest of the fragment reads. It runs before any view exists,
     * so nothing here touches the layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // mUsername is assigned nowhere else in this class, so the indexing code compares entry
        // names against ANONYMOUS.
        mUsername = ANONYMOUS;

        // Initialize Firebase Auth
        mFirebaseAuth = FirebaseAuth.getInstance();
        // The user is read once here. Every like lookup and insert later builds its key from this
        // user's uid, so the like features expect someone to be signed in when the fragment is
        // created.
        mFirebaseUser = mFirebaseAuth.getCurrentUser();

        // Root reference; every Dao below is constructed on it, and paths such as "User/..." or
        // "question/..." resolve from it.
        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();

        // Sets the host activity's title, so it changes whenever this fragment is created in that
        // activity.
        getActivity().setTitle("Public Feed");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

    }

    /**
     * Inflates the layout and prepares the list and Remote Config, but does not attach a layout
     * manager or an adapter. onActivityCreated does that, after it has set reverse layout.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_trending, container, false);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        // Vertical orientation is read back below to orient the divider, so the two stay
        // consistent.
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mMessageRecyclerView= (RecyclerView) v.findViewById(R.id.messageRecyclerView);

        // Draws a line between rows, using the same orientation as the layout manager.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                mMessageRecyclerView.getContext(),
                mLinearLayoutManager.getOrientation());
        mMessageRecyclerView.addItemDecoration(dividerItemDecoration);


        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);


        // Firebase instance variables
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        // Initialize Firebase Remote Config.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Define Firebase Remote Config Settings.
        FirebaseRemoteConfigSettings firebaseRemoteConfigSettings =
                new FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(true)
                        .build();

        // Define default config values. Defaults are used when fetched config values are not
        // available. Eg: if an error occurred fetching values from the server.
        Map<String, Object> defaultConfigMap = new HashMap<>();
        // The only key given a default. applyRetrievedLengthLimit reads it back after the fetch.
        // The "download_link" key used when sharing has no entry here.
        defaultConfigMap.put("friendly_msg_length", DEFAULT_MSG_LENGTH_LIMIT);

        // Apply config settings and default values.
        mFirebaseRemoteConfig.setConfigSettings(firebaseRemoteConfigSettings);
        // Settings and defaults are applied before fetchConfig because the developer-mode check
        // inside it reads these settings. With developer mode set to true above, that check picks
        // a cache expiry of 0.
        mFirebaseRemoteConfig.setDefaults(defaultConfigMap);

        // The fetch is asynchronous: the view is returned at once and the success or failure
        // callback runs later.
        fetchConfig();

        return v;
    }


    /**
     * Removes the receiver added in onResume, so notices are not shown as snackbars while the
     * fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onNotice);
    }

    /**
     * Stops the adapter's database listener when the view goes away. This relies on
     * setupFirebaseAdapter having run in onActivityCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mFirebaseAdapter.cleanup();
    }

    /**
     * Registers again each time the fragment returns to the foreground, pairing with the
     * unregister in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The receiver only gets broadcasts sent with exactly this action string; a sender using
        // any other action reaches nothing here.
        IntentFilter filter = new IntentFilter("ralbelor.ralbelor.MyFirebaseMessagingService");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onNotice, filter);
    }

    /**
     * Runs after onCreateView, so the views and the layout manager created there already exist.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Together these two settings place the last adapter position at the top of the screen, so
        // the last child in the query's order is shown first. The list stays anchored to the top
        // when it is shorter than the screen.
        mLinearLayoutManager.setReverseLayout(true);
        mLinearLayoutManager.setStackFromEnd(true);
        // The layout manager is set before setupFirebaseAdapter because the data observer
        // registered there reads positions from it.
        mMessageRecyclerView.setLayoutManager(mLinearLayoutManager);
        setupFirebaseAdapter();

        // A refresh replaces the adapter instead of reloading it, because the adapter is bound to
        // a live query.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The old adapter's listener is removed before a new adapter is made, so
                        // two adapters never listen at once. The spinner is cleared straight away
                        // because the new adapter loads asynchronously and gives no completion
                        // hook here.
                        mFirebaseAdapter.cleanup();
                        setupFirebaseAdapter();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        // Shows the "message" extra of each local broadcast as a snackbar over the activity's
        // content view.
        onNotice = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String message = intent.getStringExtra("message");
                // A broadcast can arrive while the fragment is detached; getActivity then returns
                // null and the notice is dropped instead of crashing.
                if (getActivity() != null && getActivity().findViewById(android.R.id.content) != null) {
                    UiUtil.logAndSnack(getActivity().findViewById(android.R.id.content), TAG, message);
                }
            }
        };

    }


    /**
     * Binds the list to a live query on TRENDING_CHILD, and each data change rebinds rows through
     * populateViewHolder. It is called from onActivityCreated and on every refresh; each call
     * creates a new adapter, stores it in mFirebaseAdapter and sets it on the RecyclerView.
     */
    private void setupFirebaseAdapter() {
        mFirebaseAdapter = new FirebaseRecyclerAdapter<Trending, MessageViewHolder>(
                Trending.class,
                R.layout.item_trend,
                MessageViewHolder.class,
                mFirebaseDatabaseReference.child(TRENDING_CHILD)) {

            @Override
            protected Trending parseSnapshot(DataSnapshot snapshot) {
                // The key of a database child is not part of its stored value, so it is copied in
                // here. getId is used later for the "trendId" extra, for writing the entry back
                // under TRENDING_CHILD and for the indexing URLs.
                Trending message = super.parseSnapshot(snapshot);
                if (message != null) {
                    message.setId(snapshot.getKey());
                }
                return message;
            }

            // Runs on every bind, including binds of recycled holders. Each listener is therefore
            // attached again for the current entry and position. Every lookup below is
            // asynchronous, and its callback updates this holder later.
            @Override
            protected void populateViewHolder(final MessageViewHolder viewHolder, final Trending trending, final int position) {

                // A bind means data has arrived, so the loading spinner is hidden; later binds
                // repeat this with no further effect.
                mProgressBar.setVisibility(ProgressBar.INVISIBLE);
                // The row headline joins the name and the trend text with a space. For example,
                // name "user1" and trend "asked a question" give "user1 asked a question".
                viewHolder.messengerTextView.setText(trending.getName() + " " + trending.getTrend());

                viewHolder.tvDetails.setText(trending.getDetails());
                // Tapping the row opens the linked question, and only entries with a question id
                // react. The question is fetched first so the full object can be passed on.
                viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(trending.getqId()!=null){
                            QuestionDao questionDao = new QuestionDao(mFirebaseDatabaseReference);
                            questionDao.findQuestion(trending.getqId(), new Dao.QueryDataFetchedListener<Question>() {
                                @Override
                                public void onDataFetched(List<Question> questions) {
                                    // Only the first match is used; an empty or null result leaves
                                    // the tap without effect.
                                    if (questions!=null && questions.size()>0) {

                                        Intent intent = new Intent(getContext(), AllResponsesActivity.class);
                                        intent.putExtra("question", Parcels.wrap(questions.get(0)));
                                        // Both extras are wrapped with Parcels, so the receiving
                                        // activity has to unwrap them the same way.
                                        intent.putExtra("trendId", Parcels.wrap(trending.getId()));
                                        getContext().startActivity(intent);
                                    }

                                }

                                @Override
                                public void onError(DatabaseError firebaseError) {
                                    ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", firebaseError.toException());
                                }
                            });

                        }
                    }
                });



                // The relative time is set only when the entry has a creation time; otherwise the
                // row keeps whatever text the view already holds.
                if (trending.getCreatedAt() != null) {
                    String relativeTimeStamp = UiUtil.getRelativeTime(trending.getCreatedAt());
                    viewHolder.tvClock.setText(relativeTimeStamp);
                }

                if (trending.getPoints() != null) {
                    viewHolder.tvPoints.setText(trending.getPoints().toString());
                }

                // Looks up the entry's author to choose a rank icon. No icon is set when no user
                // id or no user is found.
                if (trending.getUserId() != null) {

                    UserDao mUserDao = new UserDao(mFirebaseDatabaseReference);

                    mUserDao.findExistingUsers(trending.getUserId(), new Dao.QueryDataFetchedListener<User>() {
                        @Override
                        public void onDataFetched(List<User> users) {

                            if (users != null && users.size() > 0) {
                                // Rank comes from the author's total likes. For example, 500 gives
                                // novice, 501 and 1500 give competent, and 1501 gives expert.
                                if (users.get(0).getLikes() > 500l && users.get(0).getLikes() <= 1500l) {
                                    viewHolder.mRatingBar.setImageResource(R.mipmap.ic_competent);
                                } else if (users.get(0).getLikes() > 1500l) {
                                    viewHolder.mRatingBar.setImageResource(R.mipmap.ic_expert);
                                } else {
                                    viewHolder.mRatingBar.setImageResource(R.mipmap.ic_novice);
                                }
                            }
                        }

                        @Override
                        public void onError(DatabaseError firebaseError) {
                            ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", firebaseError.toException());
                        }
                    });
                }

                // Find question likes based on Trending object.
                if (trending.getrId() == null && trending.getqId() != null) {
                    // Like records are keyed by the item id followed directly by the viewer's uid.
                    // For example, question "q1" and uid "u9" give "q1u9", so each viewer has one
                    // record per item. The insert branches below build the same key.
                    QuestionLikeDao questionLikeDao = new QuestionLikeDao(mFirebaseDatabaseReference);
                    questionLikeDao.findQuestionLike(trending.getqId() + mFirebaseUser.getUid(), new Dao.QueryDataFetchedListener<QuestionLike>() {
                        @Override
                        public void onDataFetched(List<QuestionLike> questionLikes) {

                            if (questionLikes != null && questionLikes.size() > 0) {

                                // clicked is stored as the string "true" or "false" and compared
                                // ignoring case. When no record exists, the icon is left as the
                                // layout or an earlier bind set it.
                                if (questionLikes.get(0).getClicked().equalsIgnoreCase("true")) {
                                    viewHolder.iLikes.setImageResource(R.mipmap.ic_thumsup_clicked);
                                } else {
                                    viewHolder.iLikes.setImageResource(R.mipmap.ic_thumsup);
                                }
                            }
                        }

                        @Override
                        public void onError(DatabaseError firebaseError) {
                            ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", firebaseError.toException());
                        }
                    });
                } else if (trending.getrId() != null) {

                    // Response entries use the response id with the same uid suffix, which keeps
                    // their like records apart from question likes.
                    ResponseLikeDao responseLikeDao = new ResponseLikeDao(mFirebaseDatabaseReference);
                    responseLikeDao.findResponseLike(trending.getrId() + mFirebaseUser.getUid(), new Dao.QueryDataFetchedListener<ResponseLike>() {
                        @Override
                        public void onDataFetched(List<ResponseLike> responseLikes) {
                            if (responseLikes != null && responseLikes.size() > 0) {

                                if (responseLikes.get(0).getClicked().equalsIgnoreCase("true")) {
                                    viewHolder.iLikes.setImageResource(R.mipmap.ic_thumsup_clicked);
                                } else {
                                    viewHolder.iLikes.setImageResource(R.mipmap.ic_thumsup);
                                }
                            }
                        }

                        @Override
                        public void onError(DatabaseError firebaseError) {
                            ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", firebaseError.toException());
                        }
                    });

                }

                // Set likes
                if (trending.getrId() != null) {
                    // The point count comes from the underlying response or question, not from the
                    // trending entry. A response is looked up with both its question id and its
                    // own id.
                    ResponseDao responseDao = new ResponseDao(mFirebaseDatabaseReference);

                    responseDao.findResponse(trending.getqId(), trending.getrId(), new Dao.QueryDataFetchedListener<Response>() {
                        @Override
                        public void onDataFetched(List<Response> responses) {

                            if (responses != null && responses.size() > 0) {
                                viewHolder.tvLikes.setText("" + responses.get(0).getPoints());
                            }

                        }

                        @Override
                        public void onError(DatabaseError firebaseError) {
                            ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", firebaseError.toException());
                        }

                    });

                } else {
                    // Entries without a response id are treated as questions here, and the
                    // question's points are shown.
                    QuestionDao questionDao = new QuestionDao(mFirebaseDatabaseReference);
                    questionDao.findQuestion(trending.getqId(), new Dao.QueryDataFetchedListener<Question>() {
                        @Override
                        public void onDataFetched(List<Question> questions) {

                            if (questions != null && questions.size() > 0) {
                                viewHolder.tvLikes.setText("" + questions.get(0).getPoints());
                            }

                        }

                        @Override
                        public void onError(DatabaseError firebaseError) {
                            ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", firebaseError.toException());
                        }
                    });
                }

                // When user clicks on the user image
                viewHolder.messengerImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The profile opens only after the author has been fetched. The whole User
                        // object is passed, along with the anonymity flag as a "true" or "false"
                        // string. An entry without a user id ignores the tap.
                        UserDao mUserDao = new UserDao(mFirebaseDatabaseReference);

                        if (trending.getUserId() != null) {
                            mUserDao.findExistingUsers(trending.getUserId(), new Dao.QueryDataFetchedListener<User>() {
                                @Override
                                public void onDataFetched(List<User> users) {

                                    if (users != null && users.size() > 0) {
                                        Intent intent = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
                                        intent.putExtra("User", Parcels.wrap(users.get(0)));
                                        if (trending.isAnonymous()) {
                                            intent.putExtra("Anonymous", "true");
                                        } else {
                                            intent.putExtra("Anonymous", "false");
                                        }
                                        startActivity(intent);
                                    }

                                }

                                @Override
                                public void onError(DatabaseError firebaseError) {
                                    ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", firebaseError.toException());
                                }
                            });
                        }
                    }
                });


                viewHolder.ibShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        // Sharing sends plain text, so any app that accepts ACTION_SEND text can
                        // receive it.
                        shareIntent.setType("text/plain");
                        // Add data to the intent, the receiving app will decide
                        // what to do with it.
                        if (trending.getrId() == null) {

                            // Entries without a response id are shared as a question using their
                            // details. Others use the headline text. Both end with the
                            // "download_link" Remote Config value.
                            shareIntent.putExtra(Intent.EXTRA_TEXT, "Answer question - " + trending.getDetails() + " ON " + mFirebaseRemoteConfig.getString("download_link"));
                        } else {

                            shareIntent.putExtra(Intent.EXTRA_TEXT, trending.getName() + " " + trending.getTrend() + ". Download aayla for more details - " + mFirebaseRemoteConfig.getString("download_link"));
                        }
                        // The chooser makes the user pick a target app on each share.
                        startActivity(Intent.createChooser(shareIntent, "Share aayla app using"));
                    }
                });

                // Toggles the viewer's like on the entry's question or response, then updates
                // counters, the like record and the row.
                viewHolder.iLikes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // A tap within 1000 ms of the previous tap is dropped, but the time is
                        // still updated, so steady tapping stays ignored. For example, after a tap
                        // accepted at t, taps at t+600 and t+1400 are both dropped (gaps of 600
                        // and 800 ms), and a tap at t+2500 is accepted.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                            mLastClickTime=SystemClock.elapsedRealtime();
                        }else {
                            mLastClickTime=SystemClock.elapsedRealtime();
                            final UserDao mUserDao = new UserDao(mFirebaseDatabaseReference);
                            // For a question entry, the code fetches the question, then its
                            // author, then the viewer's like record. Each step nests inside the
                            // previous callback because it needs that result.
                            if (trending.getrId() == null && trending.getqId() != null) {

                                QuestionDao questionDao = new QuestionDao(mFirebaseDatabaseReference);
                                questionDao.findQuestion(trending.getqId(), new Dao.QueryDataFetchedListener<Question>() {
                                    @Override
                                    public void onDataFetched(List<Question> questions) {
                                        if (questions != null && questions.size() > 0) {
                                            final Question question = questions.get(0);

                                            // The author whose like total changes is the
                                            // question's uid, which is read from the fetched
                                            // question.
                                            mUserDao.findExistingUsers(questions.get(0).getUid(), new Dao.QueryDataFetchedListener<User>() {
                                                @Override
                                                public void onDataFetched(List<User> users) {
                                                    if (users != null && users.size() > 0) {
                                                        final User mUser = users.get(0);

                                                        QuestionLikeDao questionLikeDao = new QuestionLikeDao(mFirebaseDatabaseReference);
                                                        questionLikeDao.findQuestionLike(question.getId() + mFirebaseUser.getUid(),
                                                                new Dao.QueryDataFetchedListener<QuestionLike>() {
                                                                    @Override
                                                                    public void onDataFetched(List<QuestionLike> questionLikes) {


                                                                        if (questionLikes != null && questionLikes.size() > 0) {
                                                                            // A record that says "false" means a new like. Any
                                                                            // other value counts as liked and is undone in the
                                                                            // else branch.
                                                                            if (questionLikes.get(0).getClicked().equalsIgnoreCase("false")) {

                                                                                // For example, author likes 10, question points 4
                                                                                // and trend points 4 become 11, 5 and 5. Trend
                                                                                // points are skipped when they are null.
                                                                                mUser.setLikes(mUser.getLikes() + 1l);
                                                                                question.setPoints(question.getPoints() + 1l);
                                                                                if (trending.getPoints() != null) {
                                                                                    trending.setPoints(trending.getPoints() + 1l);
                                                                                }

                                                                                questionLikes.get(0).setClicked("true");

                                                                                // Four separate setValue calls, each replacing its
                                                                                // whole node with the locally updated object; the
                                                                                // paths are built from the same ids the lookups
                                                                                // used.
                                                                                mFirebaseDatabaseReference.child("User/" + mUser.getId()).setValue(mUser);
                                                                                mFirebaseDatabaseReference.child("question/" + question.getId()).setValue(question);
                                                                                mFirebaseDatabaseReference.child(TRENDING_CHILD + "/" + trending.getId()).setValue(trending);
                                                                                mFirebaseDatabaseReference.child("questionlike/" + questionLikes.get(0).getId()).setValue(questionLikes.get(0));

                                                                                // Asks the adapter to rebind this row, so its text
                                                                                // and icons are redrawn.
                                                                                mFirebaseAdapter.notifyItemChanged(position);

                                                                                HashSet<String> mRecipientsTokens = new HashSet<>();
                                                                                // The notification goes only to the question
                                                                                // author's token.
                                                                                mRecipientsTokens.add(mUser.getToken());
                                                                                FirebaseNotificationUtil.sendQuestionLikeMessage(v.getContext().getApplicationContext(), question, mRecipientsTokens);

                                                                                viewHolder.iLikes.setImageResource(R.mipmap.ic_thumsup_clicked);

                                                                            } else {
                                                                                // The undo branch lowers each counter by one, the
                                                                                // mirror of the like branch. For example, 11, 5 and
                                                                                // 5 go back to 10, 4 and 4. The record is kept with
                                                                                // clicked set to "false" so a later tap can flip it
                                                                                // again.
                                                                                mUser.setLikes(mUser.getLikes() - 1l);
                                                                                question.setPoints(question.getPoints() - 1l);
                                                                                if (trending.getPoints() != null) {
                                                                                    trending.setPoints(trending.getPoints() - 1l);
                                                                                }


                                                                                questionLikes.get(0).setClicked("false");

                                                                                mFirebaseDatabaseReference.child("User/" + mUser.getId()).setValue(mUser);
                                                                                mFirebaseDatabaseReference.child("question/" + question.getId()).setValue(question);
                                                                                mFirebaseDatabaseReference.child(TRENDING_CHILD + "/" + trending.getId()).setValue(trending);
                                                                                mFirebaseDatabaseReference.child("questionlike/" + questionLikes.get(0).getId()).setValue(questionLikes.get(0));

                                                                                mFirebaseAdapter.notifyItemChanged(position);

                                                                                viewHolder.iLikes.setImageResource(R.mipmap.ic_thumsup);
                                                                            }

                                                                        } else {
                                                                            // With no record yet, this is the viewer's first
                                                                            // like. The counters rise by one and a new record is
                                                                            // inserted with clicked set to "true".
                                                                            mUser.setLikes(mUser.getLikes() + 1l);
                                                                            question.setPoints(question.getPoints() + 1l);
                                                                            if (trending.getPoints() != null) {
                                                                                trending.setPoints(trending.getPoints() + 1l);
                                                                            }

                                                                            mFirebaseDatabaseReference.child("User/" + mUser.getId()).setValue(mUser);
                                                                            mFirebaseDatabaseReference.child("question/" + question.getId()).setValue(question);
                                                                            mFirebaseDatabaseReference.child(TRENDING_CHILD + "/" + trending.getId()).setValue(trending);

                                                                            // The record's key is the question id plus the
                                                                            // viewer's uid, the same key the row binding and the
                                                                            // lookup above search for.
                                                                            QuestionLike qLike = new QuestionLike(question.getId(), mFirebaseUser.getUid(), question.getId() + mFirebaseUser.getUid(), "true");
                                                                            QuestionLikeDao qLikeDao = new QuestionLikeDao(mFirebaseDatabaseReference);
                                                                            // The insert is asynchronous, and only a failure is
                                                                            // reported, as a snackbar.
                                                                            qLikeDao.insert(qLike, new Dao.CompletionListener() {
                                                                                @Override
                                                                                public void onCompletion(@Nullable DatabaseError error) {
                                                                                    if (error != null) {
                                                                                        ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error inserting into Question Like table !", error.toException());
                                                                                    }
                                                                                }
                                                                            });

                                                                            mFirebaseAdapter.notifyItemChanged(position);

                                                                            HashSet<String> mRecipientsTokens = new HashSet<>();
                                                                            mRecipientsTokens.add(mUser.getToken());
                                                                            FirebaseNotificationUtil.sendQuestionLikeMessage(v.getContext().getApplicationContext(), question, mRecipientsTokens);

                                                                            viewHolder.iLikes.setImageResource(R.mipmap.ic_thumsup_clicked);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onError(DatabaseError firebaseError) {
                                                                        ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", firebaseError.toException());
                                                                    }
                                                                });


                                                    }
                                                }

                                                @Override
                                                public void onError(DatabaseError firebaseError) {
                                                    ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", firebaseError.toException());
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onError(DatabaseError firebaseError) {
                                        ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", firebaseError.toException());
                                    }
                                });
                            } else if (trending.getrId() != null && trending.getqId() != null) {

                                // A response entry follows the same chain as a question, but the
                                // response is looked up under its question, so both ids are
                                // needed. An entry with a response id but no question id does
                                // nothing here.
                                final ResponseDao mResponseDao = new ResponseDao(mFirebaseDatabaseReference);
                                mResponseDao.findResponse(trending.getqId(), trending.getrId(), new Dao.QueryDataFetchedListener<Response>() {
                                    @Override
                                    public void onDataFetched(List<Response> responses) {

                                        if (responses != null && responses.size() > 0) {
                                            final Response response = responses.get(0);
                                            // The question id is taken from the entry because the
                                            // write paths below build "response/<qId>/<rId>" from
                                            // response.getqId().
                                            response.setqId(trending.getqId());
                                            UserDao mUserDao = new UserDao(mFirebaseDatabaseReference);
                                            // The author whose like total changes is the
                                            // response's author.
                                            mUserDao.findExistingUsers(response.getUid(), new Dao.QueryDataFetchedListener<User>() {
                                                @Override
                                                public void onDataFetched(List<User> users) {
                                                    if (users != null && users.size() > 0) {
                                                        final User mUser = users.get(0);

                                                        ResponseLikeDao responseLikeDao = new ResponseLikeDao(mFirebaseDatabaseReference);
                                                        responseLikeDao.findResponseLike(response.getId() + mFirebaseUser.getUid(),
                                                                new Dao.QueryDataFetchedListener<ResponseLike>() {
                                                                    @Override
                                                                    public void onDataFetched(List<ResponseLike> responseLikes) {


                                                                        if (responseLikes != null && responseLikes.size() > 0) {
                                                                            if (responseLikes.get(0).getClicked().equalsIgnoreCase("false")) {

                                                                                // Same arithmetic as for questions. For example,
                                                                                // author likes 10, response points 2 and trend
                                                                                // points 2 become 11, 3 and 3.
                                                                                mUser.setLikes(mUser.getLikes() + 1l);
                                                                                response.setPoints(response.getPoints() + 1l);
                                                                                if (trending.getPoints() != null) {
                                                                                    trending.setPoints(trending.getPoints() + 1l);
                                                                                }

                                                                                responseLikes.get(0).setClicked("true");

                                                                                mFirebaseDatabaseReference.child("User/" + mUser.getId()).setValue(mUser);
                                                                                // Responses are stored under their question, so the
                                                                                // path needs both ids.
                                                                                mFirebaseDatabaseReference.child("response/" + response.getqId() + "/" + response.getId()).setValue(response);
                                                                                mFirebaseDatabaseReference.child(TRENDING_CHILD + "/" + trending.getId()).setValue(trending);
                                                                                mFirebaseDatabaseReference.child("responselike/" + responseLikes.get(0).getId()).setValue(responseLikes.get(0));

                                                                                mFirebaseAdapter.notifyItemChanged(position);

                                                                                HashSet<String> mRecipientsTokens = new HashSet<>();
                                                                                // No notification is sent when the viewer likes
                                                                                // their own response; the uids are compared ignoring
                                                                                // case.
                                                                                if (!response.getUid().equalsIgnoreCase(mFirebaseUser.getUid())) {
                                                                                    mRecipientsTokens.add(mUser.getToken());
                                                                                    FirebaseNotificationUtil.sendResponseLikeMessage(v.getContext().getApplicationContext(), response, mRecipientsTokens);
                                                                                }
                                                                                viewHolder.iLikes.setImageResource(R.mipmap.ic_thumsup_clicked);

                                                                                mFirebaseAdapter.notifyItemChanged(position);

                                                                            } else {
                                                                                // Undoes a like: each counter drops by one and the
                                                                                // record is flipped to "false".
                                                                                mUser.setLikes(mUser.getLikes() - 1l);
                                                                                response.setPoints(response.getPoints() - 1l);
                                                                                if (trending.getPoints() != null) {
                                                                                    trending.setPoints(trending.getPoints() - 1l);
                                                                                }

                                                                                responseLikes.get(0).setClicked("false");

                                                                                mFirebaseDatabaseReference.child("User/" + mUser.getId()).setValue(mUser);
                                                                                mFirebaseDatabaseReference.child("response/" + response.getqId() + "/" + response.getId()).setValue(response);
                                                                                mFirebaseDatabaseReference.child(TRENDING_CHILD + "/" + trending.getId()).setValue(trending);
                                                                                mFirebaseDatabaseReference.child("responselike/" + responseLikes.get(0).getId()).setValue(responseLikes.get(0));

                                                                                mFirebaseAdapter.notifyItemChanged(position);

                                                                                viewHolder.iLikes.setImageResource(R.mipmap.ic_thumsup);
                                                                            }

                                                                        } else {
                                                                            // In this first-like branch, each counter is
                                                                            // incremented only when it is not null, so a missing
                                                                            // value stays missing instead of throwing.
                                                                            if (mUser.getLikes() != null) {
                                                                                mUser.setLikes(mUser.getLikes() + 1l);
                                                                            }
                                                                            if (response.getPoints() != null) {
                                                                                response.setPoints(response.getPoints() + 1l);
                                                                            }
                                                                            if (trending.getPoints() != null) {
                                                                                trending.setPoints(trending.getPoints() + 1l);
                                                                            }

                                                                            mFirebaseDatabaseReference.child("User/" + mUser.getId()).setValue(mUser);
                                                                            mFirebaseDatabaseReference.child("response/" + response.getqId() + "/" + response.getId()).setValue(response);
                                                                            mFirebaseDatabaseReference.child(TRENDING_CHILD + "/" + trending.getId()).setValue(trending);

                                                                            // The key is the response id plus the viewer's uid,
                                                                            // matching what the binding code and the lookup
                                                                            // above search for.
                                                                            ResponseLike rLike = new ResponseLike(response.getId(), mFirebaseUser.getUid(), response.getId() + mFirebaseUser.getUid(), "true");
                                                                            ResponseLikeDao rLikeDao = new ResponseLikeDao(mFirebaseDatabaseReference);
                                                                            rLikeDao.insert(rLike, new Dao.CompletionListener() {
                                                                                @Override
                                                                                public void onCompletion(@Nullable DatabaseError error) {
                                                                                    if (error != null) {
                                                                                        ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error inserting into Response Like table !", error.toException());
                                                                                    }
                                                                                }
                                                                            });

                                                                            mFirebaseAdapter.notifyItemChanged(position);

                                                                            viewHolder.iLikes.setImageResource(R.mipmap.ic_thumsup_clicked);

                                                                            // Same self-like rule as above: the response author
                                                                            // is notified only when that author is not the
                                                                            // viewer.
                                                                            HashSet<String> mRecipientsTokens = new HashSet<>();
                                                                            if (!response.getUid().equalsIgnoreCase(mFirebaseUser.getUid())) {
                                                                                mRecipientsTokens.add(mUser.getToken());
                                                                                FirebaseNotificationUtil.sendResponseLikeMessage(v.getContext().getApplicationContext(), response, mRecipientsTokens);
                                                                            }

                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onError(DatabaseError firebaseError) {
                                                                        ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", firebaseError.toException());
                                                                    }
                                                                });


                                                    }
                                                }

                                                @Override
                                                public void onError(DatabaseError firebaseError) {
                                                    ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", firebaseError.toException());
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onError(DatabaseError firebaseError) {
                                        ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding response", firebaseError.toException());
                                    }

                                });
                            }
                        }
                    }

                });


                // The photo is loaded only for named entries that have a URL. Every other case
                // sets the anonymous drawable, so a recycled holder never keeps an earlier row's
                // image.
                if (trending.getPhotoUrl() != null && !trending.isAnonymous()) {
                    Glide.with(getActivity())
                            .load(trending.getPhotoUrl())
                            .into(viewHolder.messengerImageView);
                } else {
                    viewHolder.messengerImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                            R.mipmap.ic_anon_user));
                }

                // Index the item and log a view action on it
                FirebaseAppIndex.getInstance().update(getMessageIndexable(trending));
                // Runs on every bind, so the entry is indexed again and a view action is logged
                // each time the row is shown.
                FirebaseUserActions.getInstance().end(getMessageViewAction(trending));
            }

        };

        // Keeps the view on new entries when the list is first filled or the user is already at
        // the newest position.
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
                    // Example: 10 items after one insert at position 9, with position 8 the last
                    // fully visible. Since 9 >= 9 and 8 == 8, the list scrolls to 9. If the user
                    // has scrolled elsewhere, nothing moves. A value of -1 means no row is fully
                    // visible, as on first load.
                    mMessageRecyclerView.scrollToPosition(positionStart);
                }
            }

        });

        // Setting the new adapter replaces the previous one in the view; on refresh, that one has
        // already been cleaned up.
        mMessageRecyclerView.setAdapter(mFirebaseAdapter);
    }


    /////////////////////// Handle Firebase App Indexing

    private Action getMessageViewAction(Trending trending) {
        // Builds a view action for App Indexing named after the entry and addressed by the base
        // URL plus the entry id. setUpload(false) marks the action as not to be uploaded.
        return new Action.Builder(Action.Builder.VIEW_ACTION)
                .setObject(trending.getName(), MESSAGE_URL.concat(trending.getId()))
                .setMetadata(new Action.Metadata.Builder().setUpload(false))
                .build();
    }

    private Indexable getMessageIndexable(Trending trending) {
        // isSelf is true only when the entry's name equals mUsername, which onCreate sets to
        // ANONYMOUS.
        PersonBuilder sender = Indexables.personBuilder()
                .setIsSelf(mUsername.equals(trending.getName()))
                .setName(trending.getName())
                .setUrl(MESSAGE_URL.concat(trending.getId() + "/sender"));

        // The recipient is the local user name, with its own "/recipient" URL, so sender and
        // recipient get different URLs for the same entry.
        PersonBuilder recipient = Indexables.personBuilder()
                .setName(mUsername)
                .setUrl(MESSAGE_URL.concat(trending.getId() + "/recipient"));

        // The message is addressed by the same URL as the view action, which ties the two together
        // for the same entry.
        Indexable messageToIndex = Indexables.messageBuilder()
                .setName(trending.getTrend())
                .setUrl(MESSAGE_URL.concat(trending.getId()))
                .setSender(sender)
                .setRecipient(recipient)
                .build();

        return messageToIndex;
    }

    // Fetches the remote config; the cached values expire after an hour,
    // or immediately when developer mode is enabled.
    public void fetchConfig() {
        // The expiry is in seconds; 3600 is one hour.
        long cacheExpiration = 3600; // 1 hour in seconds
        // If developer mode is enabled reduce cacheExpiration to 0 so that
        // each fetch goes to the server. This should not be used in release
        // builds.
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            // With the settings applied in onCreateView, this branch runs, so each fetch here asks
            // the server.
            cacheExpiration = 0;
        }
        // The fetch runs asynchronously; exactly one of the two listeners below runs when it
        // finishes.
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Make the fetched config available via
                        // FirebaseRemoteConfig get<type> calls, e.g., getLong, getString.
                        mFirebaseRemoteConfig.activateFetched();
                        // Both the success and the failure path log the limit. After a failure,
                        // the value comes from earlier activated values or from the default of
                        // 1000.
                        applyRetrievedLengthLimit();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // There has been an error fetching the config
                        Log.w(TAG, "Error fetching config: " +
                                e.getMessage());
                        applyRetrievedLengthLimit();
                    }
                });
    }

    /**
     * Logs the retrieved message length limit.
     * This result may be fresh from the server or it may be from cached
     * values.
     */
    private void applyRetrievedLengthLimit() {
        // getLong returns a primitive that is boxed here; the value is only logged and not applied
        // to any view.
        Long friendly_msg_length = mFirebaseRemoteConfig.getLong("friendly_msg_length");
        Log.d(TAG, "FML is: " + friendly_msg_length);
    }

    /**
     * The holder is handed to the adapter as a class, not as an instance, and the adapter builds
     * instances through the single-View constructor. It therefore has to stay a public static
     * class with that constructor.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        public TextView messengerTextView;
        public CircleImageView messengerImageView;
        public TextView tvDetails;
        public TextView tvPoints;
        public ImageView mRatingBar;
        public TextView tvClock;
        public ImageButton iLikes;
        public TextView tvLikes;
        public ImageButton ibShare;
        public ImageView ivPoints;
        View mView;

        public MessageViewHolder(View v) {
            super(v);
            // Each view is looked up once per holder. An id missing from item_trend leaves its
            // field null, and binding that row would then fail.
            messengerTextView = (TextView) itemView.findViewById(R.id.messengerTextView);
            messengerImageView = (CircleImageView) itemView.findViewById(R.id.messengerImageView);
            tvDetails = (TextView) itemView.findViewById(R.id.tvDetails);
            tvPoints = (TextView) itemView.findViewById(R.id.tvPoints);
            mRatingBar = (ImageView) itemView.findViewById(R.id.ratingBar);
            tvClock = (TextView) itemView.findViewById(R.id.tvClock);
            iLikes = (ImageButton) itemView.findViewById(R.id.iLikes);
            tvLikes = (TextView) itemView.findViewById(R.id.tvPoints);
            ibShare = (ImageButton) itemView.findViewById(R.id.ibShare);
            // mView is the whole row; the row tap listener is attached to it.
            mView = v;
        }
    }
}
