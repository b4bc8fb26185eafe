/*
 * Shows, in a pull-to-refresh list, the questions whose usersTargeted map marks the signed-in user
 * with the string "true", and lets that user like, dismiss, open or answer each one. onCreate
 * captures the auth user and database root, onCreateView inflates the views and starts a
 * remote-config fetch, and onActivityCreated builds the Firebase-backed adapter and attaches it.
 * Each row is bound in populateViewHolder, which starts several asynchronous lookups through
 * UserDao and QuestionLikeDao and writes changes straight back to the database, then calls
 * notifyItemChanged so the row is rebound. A local broadcast receiver built in onActivityCreated
 * is registered in onResume, removed in onPause, and shows incoming message text as a snackbar.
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
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

import ralbelor.aayla.R;
import ralbelor.aayla.activities.AllResponsesActivity;
import ralbelor.aayla.activities.MainResponseActivity;
import ralbelor.aayla.activities.ProfileActivity;
import ralbelor.aayla.models.Dao;
import ralbelor.aayla.models.Question;
import ralbelor.aayla.models.QuestionLike;
import ralbelor.aayla.models.QuestionLikeDao;
import ralbelor.aayla.models.User;
import ralbelor.aayla.models.UserDao;
import ralbelor.aayla.util.ErrorHandlingUtil;
import ralbelor.aayla.util.FirebaseNotificationUtil;
import ralbelor.aayla.util.UiUtil;

/**
 * Lifecycle order matters here: onCreate must set mFirebaseUser and mFirebaseDatabaseReference
 * before onActivityCreated builds the adapter, and onActivityCreated must create onNotice before
 * onResume registers it.
 */
public class AllQuestionsFragment extends Fragment {
    /**
     * Used only as the default for the remote-config length key, so fetchConfig logs 1000 whenever
     * no fetched value has been activated.
     */
    public static final int DEFAULT_MSG_LENGTH_LIMIT = 1000;
    /**
     * The only value mUsername takes in this class, set in onCreate; the indexing helpers compare
     * question names against it.
     */
    public static final String ANONYMOUS = "anonymous";
    /**
     * Root node name for like records; each record lives under this node at the id returned by
     * QuestionLike.getId.
     */
    public static final String QUESTIONLIKE_CHILD = "questionlike";
    /**
     * Used both as the Log tag and as the tag passed to UiUtil and ErrorHandlingUtil when a
     * snackbar is shown.
     */
    private static final String TAG = "ContentValues";
    /**
     * Base string for the app-indexing URLs; the question id, and a "/sender" or "/recipient"
     * suffix, are appended to it.
     */
    private static final String MESSAGE_URL = "http://friendlychat.firebase.google.com/message/";
    /**
     * Rebuilt on every pull-to-refresh, so listeners and click handlers must always read this
     * field rather than keep a reference to an older adapter.
     */
    private FirebaseRecyclerAdapter<Question, MessageViewHolder>
            mFirebaseAdapter;
    /**
     * Stored in the arguments by newInstance but not read anywhere in this class.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Assigned only in onCreate; getMessageIndexable reads it to set the sender's isSelf flag and
     * the recipient's name.
     */
    private String mUsername;
    /**
     * Shown by the layout at start and hidden either when the first row is bound or when the
     * loaded list turns out to be empty.
     */
    private ProgressBar mProgressBar;
    private RecyclerView mMessageRecyclerView;
    /**
     * Configured in onActivityCreated with reverse layout and stack-from-end; the scroll observer
     * also asks it for the last completely visible position.
     */
    private LinearLayoutManager mLinearLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FirebaseAuth mFirebaseAuth;
    /**
     * Read once in onCreate and then used for every query and lookup; if no user is signed in,
     * getUid calls on it will throw.
     */
    private FirebaseUser mFirebaseUser;
    private DatabaseReference mFirebaseDatabaseReference;
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Created in onActivityCreated, registered in onResume and unregistered in onPause, so it
     * exists before the first registration.
     */
    private BroadcastReceiver onNotice;
    /**
     * Shared by every row's like button, so a click on one row also restarts the two-second window
     * for all other rows; the initial 0 lets the first click through.
     */
    private long mLastClickTime = 0;

    public AllQuestionsFragment() {
        // Required empty public constructor
    }

    /**
     * Factory that stores the section number in the fragment arguments, which survive recreation
     * of the fragment by the system.
     */
    public static AllQuestionsFragment newInstance(int sectionNumber) {
        AllQuestionsFragment fragment = new AllQuestionsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resetting to ANONYMOUS here means the indexing helpers treat every question whose name
        // is not that string as sent by someone else.
        mUsername = ANONYMOUS;
        mFirebaseAuth = FirebaseAuth.getInstance();
        // Captured once; a later sign-in or sign-out is not seen by this fragment until it is
        // created again.
        mFirebaseUser = mFirebaseAuth.getCurrentUser();
        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();
        // onCreateView fetches the same singleton again, so both assignments end up holding the
        // same analytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_all_questions, container, false);
        // The bar is left in its layout state here; populateViewHolder or onDataChanged hides it
        // once data arrives.
        mProgressBar = (ProgressBar)  v.findViewById(R.id.progressBar);
        // Only the orientation is set here; reverse layout and stack-from-end are applied in
        // onActivityCreated, before the manager is attached.
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mMessageRecyclerView = (RecyclerView) v.findViewById(R.id.messageRecyclerView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        // Initialize Firebase Measurement.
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
        // The value is passed as an int, and applyRetrievedLengthLimit later reads the same key
        // back with getLong.
        defaultConfigMap.put("friendly_msg_length", DEFAULT_MSG_LENGTH_LIMIT);

        // Apply config settings and default values.
        mFirebaseRemoteConfig.setConfigSettings(firebaseRemoteConfigSettings);
        // Defaults must be set before fetchConfig runs, because its failure path reads the key and
        // falls back to this map.
        mFirebaseRemoteConfig.setDefaults(defaultConfigMap);

        // Fetch remote config.
        fetchConfig();
        // The adapter is not built here; it waits for onActivityCreated, when the activity is
        // certain to exist.
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With reverse layout, position 0 is drawn at the bottom, so the last question in query
        // order appears at the top of the screen.
        mLinearLayoutManager.setReverseLayout(true);
        mLinearLayoutManager.setStackFromEnd(true);
        mMessageRecyclerView.setLayoutManager(mLinearLayoutManager);
        // The adapter must exist before setAdapter on the next line and before the refresh
        // listener can call cleanup on it.
        setupFirebaseAdapter();
        mMessageRecyclerView.setAdapter(mFirebaseAdapter);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cleanup detaches the old adapter's database listeners before the field is
                // replaced; the new adapter then runs the same query again from scratch.
                mFirebaseAdapter.cleanup();
                setupFirebaseAdapter();
                mMessageRecyclerView.setAdapter(mFirebaseAdapter);
                // The spinner is stopped at once, before the new adapter has loaded anything,
                // because the reload itself runs asynchronously.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        // Turns each received broadcast's "message" extra into a snackbar on the activity content
        // view.
        onNotice = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Extract data included in the Intent
                String message = intent.getStringExtra("message");
                // Broadcasts can arrive while the fragment is detached, so the activity and its
                // content view are checked before anything is shown.
                if(getActivity()!=null && getActivity().findViewById(android.R.id.content)!=null) {
                    UiUtil.logAndSnack(getActivity().findViewById(android.R.id.content), TAG, message);
                }
            }
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the adapter's listeners so database updates stop reaching views that have been
        // destroyed.
        mFirebaseAdapter.cleanup();
    }

    /**
     * Builds an adapter over the question nodes whose usersTargeted child for the current uid
     * equals the string "true"; a question whose entry is "false" or absent is never listed, which
     * is how dismissing works.
     */
    private void setupFirebaseAdapter() {
        // The query compares against the string "true", so the usersTargeted map must store string
        // values; the dismiss handler writes the string "false" for the same reason.
        mFirebaseAdapter = new FirebaseRecyclerAdapter<Question,
                MessageViewHolder>(
                Question.class,
                R.layout.item_message_respond,
                MessageViewHolder.class,
                mFirebaseDatabaseReference.child("question").orderByChild("usersTargeted/"+mFirebaseUser.getUid()).equalTo("true")) {

            @Override
            protected Question parseSnapshot(DataSnapshot snapshot) {
                // The node key is not one of the question's fields, so it is copied into the model
                // here; every later path, like id and indexing URL depends on it.
                Question question = super.parseSnapshot(snapshot);
                if (question != null) {
                    question.setId(snapshot.getKey());
                }
                return question;
            }

            @Override
            protected void onDataChanged() {
                // Hides the spinner and shows a waiting message only when the query has no items;
                // a non-empty list leaves the spinner to be hidden by populateViewHolder.
                if(mFirebaseAdapter.getItemCount()==0) {
                    mProgressBar.setVisibility(ProgressBar.INVISIBLE);
                    UiUtil.logAndSnack(getActivity().findViewById(android.R.id.content), TAG, "Hang on, A question will be routed for your expertise soon !");
                }
            }
                // Runs for each visible row and again after every notifyItemChanged; a recycled
                // holder keeps its old views, so each visibility and image here is set afresh, and
                // several are set again later by asynchronous callbacks.
                @Override
                protected void populateViewHolder(MessageViewHolder viewHolder,
                                                  final Question question, final int position) {
                    if(question!=null) {
                        mProgressBar.setVisibility(ProgressBar.INVISIBLE);
                        // The row text joins question text and location with " - ", for example
                        // "Where to eat? - Paris".
                        viewHolder.messageTextView.setText(question.getQuestion() + " - " + question.getLocation());
                        if(!question.isAnonymous()) {
                            // The author's name is shown only for non-anonymous questions;
                            // anonymous ones always read "Anonymous" regardless of the stored
                            // name.
                            viewHolder.messengerTextView.setText(question.getName());
                        } else {
                            viewHolder.messengerTextView.setText("Anonymous");
                        }

                        // relativeDate stays null when there is no creation time, and then the
                        // clock text is left as it was.
                        String relativeDate = null;
                        if(question.getCreatedAt()!=null) {
                            relativeDate = UiUtil.getRelativeTime(question.getCreatedAt());
                        }
                        if(relativeDate!=null) {
                            viewHolder.tvClock.setText(relativeDate);
                        }
                        // A null points value hides the counter instead of showing "null"; any
                        // number, including 0, is shown.
                        if(question.getPoints()==null) {
                            viewHolder.tvLikes.setVisibility(View.INVISIBLE);
                        } else {
                            viewHolder.tvLikes.setVisibility(View.VISIBLE);
                            viewHolder.tvLikes.setText(question.getPoints().toString());
                        }

                        // Counts the children under the response node for this question in one
                        // read; the count is not updated live when responses are added later.
                        mFirebaseDatabaseReference.child("response").child(question.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Appending "" turns the long child count into text, so 3
                                // responses show as "3".
                                viewHolder.noOfResponses.setText(dataSnapshot.getChildrenCount()+"");
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error counting responses", databaseError.toException());
                            }
                        });
                        //Logic to disable Respond button for the same question again !
                        viewHolder.ibRespond.setVisibility(View.VISIBLE);

                        // Hides the respond button when the current user's acknowledge list holds
                        // this question id, compared without regard to case; the button was made
                        // visible just before, so a recycled row does not keep a stale hidden
                        // state.
                        final UserDao mUserDao = new UserDao(mFirebaseDatabaseReference);
                        mUserDao.findExistingUsers(mFirebaseUser.getUid(), new Dao.QueryDataFetchedListener<User>() {
                            @Override
                            public void onDataFetched(List<User> results) {
                                // Only the first matching user record is used; an empty or null
                                // result leaves the button visible.
                                if(results!=null && results.size()>0) {
                                    if(results.get(0).getAcknowledge()!=null && results.get(0).getAcknowledge().size()>0) {
                                        List<String> acknowledgeList = results.get(0).getAcknowledge();
                                        for(String ack:acknowledgeList) {
                                            if (ack.equalsIgnoreCase(question.getId())) {
                                                viewHolder.ibRespond.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(DatabaseError error) {
                                ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", error.toException());
                            }
                        });

                        // Looks up the question's author to pick a badge from their like total,
                        // and only then, inside the same callback, reads the current user's like
                        // record for this question.
                        final UserDao mAuthorDao = new UserDao(mFirebaseDatabaseReference);
                        // Questions without a uid skip both the badge and the like-icon lookups,
                        // so those views keep what the layout or a previous binding left.
                        if (question.getUid()!=null) {
                            mAuthorDao.findExistingUsers(question.getUid(), new Dao.QueryDataFetchedListener<User>() {
                                @Override
                                public void onDataFetched(List<User> results) {
                                    if (results != null && results.size() > 0) {
                                        // Badge thresholds: 500 likes gives novice, 501 to 1500
                                        // gives competent and 1501 or more gives expert; these cut
                                        // points differ from the rating ladder used when liking.
                                        if (results.get(0).getLikes() > 500 && results.get(0).getLikes() <= 1500) {
                                            viewHolder.mRatingBar.setImageResource(R.mipmap.ic_competent);
                                        } else if (results.get(0).getLikes() > 1500) {
                                            viewHolder.mRatingBar.setImageResource(R.mipmap.ic_expert);
                                        } else {
                                            viewHolder.mRatingBar.setImageResource(R.mipmap.ic_novice);
                                        }

                                        // The like record id is the question id with the current
                                        // user's uid appended directly, with no separator, as in
                                        // "q1" + "u9" giving "q1u9"; the like handler builds the
                                        // same id.
                                        QuestionLikeDao questionLikeDao = new QuestionLikeDao(mFirebaseDatabaseReference);
                                        questionLikeDao.findQuestionLike(question.getId()+mFirebaseUser.getUid(), new Dao.QueryDataFetchedListener<QuestionLike>() {
                                            @Override
                                            public void onDataFetched(List<QuestionLike> results1) {
                                                if (results1 != null && results1.size() > 0) {
                                                    // The clicked flag is a string, so "true" in any
                                                    // letter case shows the filled thumb and any other
                                                    // value shows the plain one; with no record the icon
                                                    // is not changed.
                                                    if (results1.get(0).getClicked().equalsIgnoreCase("true")) {
                                                        viewHolder.ibLikes.setImageResource(R.mipmap.ic_thumsup_clicked);
                                                    } else {
                                                        viewHolder.ibLikes.setImageResource(R.mipmap.ic_thumsup);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onError(DatabaseError error) {
                                                ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", error.toException());
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(DatabaseError error) {
                                    ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", error.toException());
                                }
                            });
                        }


                        // Authors cannot open the replies of their own question from this button:
                        // it is hidden and made unclickable when the question's uid matches the
                        // signed-in uid.
                        if (question.getUid() != null && question.getUid().equals(mFirebaseUser.getUid())) {
                                viewHolder.mBtnReply.setVisibility(View.INVISIBLE);
                                viewHolder.mBtnReply.setClickable(false);
                        } else {
                                viewHolder.mBtnReply.setVisibility(View.VISIBLE);
                                viewHolder.mBtnReply.setClickable(true);
                        }

                        // An anonymous question always shows the placeholder avatar, even when it
                        // has a photo URL, so the author's picture is not revealed.
                        if (question.getPhotoUrl() != null && !question.isAnonymous()) {
                            Glide.with(getActivity())
                                    .load(question.getPhotoUrl())
                                    .into(viewHolder.messengerImageView);

                        } else {
                            viewHolder.messengerImageView.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity(), R.mipmap.ic_anon_user));
                        }

                        // Each binding pushes this question to the on-device app index and ends a
                        // view action for it; both use URLs built from the question id.
                        FirebaseAppIndex.getInstance().update(
                                getMessageIndexable(question));
                        FirebaseUserActions.getInstance().end(
                                getMessageViewAction(question));
                        //Logic for delete button

                        viewHolder.ibDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Dismissing flips this user's entry to "false" and writes the
                                // whole question back; the adapter's query matches only "true", so
                                // the row then drops out of the list once the database reports the
                                // change.
                                Map<String, String> mTargetedUsers = question.getUsersTargeted();
                                // Only an existing entry is changed; a uid that is absent from the
                                // map leaves the question untouched.
                                if(mTargetedUsers.containsKey(mFirebaseUser.getUid())) {
                                    mTargetedUsers.put(mFirebaseUser.getUid(), "false");
                                    question.setUsersTargeted(mTargetedUsers);
                                    mFirebaseDatabaseReference.child("question/"+question.getId()).setValue(question);
                                    // The current adapter position is used because earlier rows
                                    // may have moved since this holder was bound.
                                    mFirebaseAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
                                }
                            }
                        });

                        //Logic for ImageView
                        viewHolder.messengerImageView.setOnClickListener(new View.OnClickListener() {
                            // Opens the author's profile; the full user record is passed even for
                            // anonymous questions, together with an "Anonymous" string flag the
                            // profile screen can check.
                            @Override
                            public void onClick(View v) {
                                UserDao mUserDao = new UserDao(mFirebaseDatabaseReference);
                                // A null uid or a failed lookup opens nothing; only a found user
                                // leads to startActivity.
                                mUserDao.findExistingUsers(question.getUid(), new Dao.QueryDataFetchedListener<User>() {
                                    @Override
                                    public void onDataFetched(List<User> results) {
                                        if (results != null && results.size() > 0) {
                                            Intent intent = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
                                            intent.putExtra("User", Parcels.wrap(results.get(0)));
                                            if (question.isAnonymous()) {
                                                intent.putExtra("Anonymous", "true");
                                            } else {
                                                intent.putExtra("Anonymous", "false");
                                            }
                                            startActivity(intent);
                                        }
                                    }

                                    @Override
                                    public void onError(DatabaseError error) {
                                        ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", error.toException());
                                    }
                                });
                            }
                        });

                        //Logic for thumsup
                        viewHolder.ibLikes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {

                                // Ignore repeated clicks within two seconds
                                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                                    // Any click within 2000 ms of the previous one is dropped but
                                    // still restarts the window; with clicks at 0 s, 1.5 s and 3 s
                                    // only the first acts, since each gap is under two seconds
                                    // from the last click.
                                    mLastClickTime = SystemClock.elapsedRealtime();
                                } else {
                                    mLastClickTime = SystemClock.elapsedRealtime();
                                // Toggles the current user's like on this question: the author's
                                // record is read first, then the like record keyed by question id
                                // plus uid decides whether this is a like, an unlike or a first
                                // like.
                                UserDao mUserDao = new UserDao(mFirebaseDatabaseReference);
                                mUserDao.findExistingUsers(question.getUid(), new Dao.QueryDataFetchedListener<User>() {
                                    @Override
                                    public void onDataFetched(List<User> results) {
                                        if (results != null && results.size() > 0) {
                                            final User mUser = results.get(0);
                                            QuestionLikeDao questionLikeDao = new QuestionLikeDao(mFirebaseDatabaseReference);
                                            questionLikeDao.findQuestionLike(question.getId()+mFirebaseUser.getUid(), new Dao.QueryDataFetchedListener<QuestionLike>() {
                                                @Override
                                                public void onDataFetched(List<QuestionLike> results) {
                                                    if (results != null && results.size() > 0) {
                                                        // An existing record reading "false" means a like is
                                                        // being added back, so the author gains one like,
                                                        // the question gains one point and the record flips
                                                        // to "true".
                                                        if(results.get(0).getClicked().equalsIgnoreCase("false")) {
                                                            //If the question was not previously liked !
                                                            mUser.setLikes(mUser.getLikes() + 1);
                                                            // Rating ladder from the new total: over 2000 gives
                                                            // 3, over 1500 gives 2.5, over 1000 gives 2, over
                                                            // 500 gives 1.5, otherwise 1; an author at 1500
                                                            // likes reaches 1501 and moves to 2.5.
                                                            float rating;
                                                            if (mUser.getLikes() > 2000) {
                                                                rating = 3;
                                                            } else if (mUser.getLikes() > 1500) {
                                                                rating = 2.5f;
                                                            } else if (mUser.getLikes() > 1000) {
                                                                rating = 2.0f;
                                                            } else if (mUser.getLikes() > 500) {
                                                                rating = 1.5f;
                                                            } else {
                                                                rating = 1;
                                                            }
                                                            mUser.setRating(rating);
                                                            question.setPoints(question.getPoints()+1);
                                                            results.get(0).setClicked("true");
                                                            // The user, the question and the like record are
                                                            // written with three separate setValue calls, each
                                                            // replacing the whole node with the model as it now
                                                            // stands.
                                                            mFirebaseDatabaseReference.child("User/"+mUser.getId()).setValue(mUser);
                                                            mFirebaseDatabaseReference.child("question/"+question.getId()).setValue(question);
                                                            mFirebaseDatabaseReference.child(QUESTIONLIKE_CHILD+"/"+results.get(0).getId()).setValue(results.get(0));
                                                            // The position captured at binding time is used
                                                            // here, so the rebind targets the row as it was when
                                                            // this click handler was set.
                                                            mFirebaseAdapter.notifyItemChanged(position);
                                                            // Only the author's token is notified, and only when
                                                            // a like is added, never when one is removed.
                                                            HashSet<String> mRecipientsTokens = new HashSet<>();
                                                            mRecipientsTokens.add(mUser.getToken());
                                                            FirebaseNotificationUtil.sendQuestionLikeMessage(getActivity().getApplicationContext(), question, mRecipientsTokens);

                                                            // The icon is switched at once rather than waiting
                                                            // for the rebind to read the record back.
                                                            viewHolder.ibLikes.setImageResource(R.mipmap.ic_thumsup_clicked);
                                                        } else {
                                                            //If the question was previously liked , we want to remove the like
                                                            mUser.setLikes(mUser.getLikes() - 1);
                                                            // Same ladder after removing a like; an author at
                                                            // 1001 likes drops to 1000 and falls from 2 to 1.5.
                                                            float rating;
                                                            if (mUser.getLikes() > 2000) {
                                                                rating = 3;
                                                            } else if (mUser.getLikes() > 1500) {
                                                                rating = 2.5f;
                                                            } else if (mUser.getLikes() > 1000) {
                                                                rating = 2.0f;
                                                            } else if (mUser.getLikes() > 500) {
                                                                rating = 1.5f;
                                                            } else {
                                                                rating = 1;
                                                            }
                                                            mUser.setRating(rating);
                                                            question.setPoints(question.getPoints()-1);
                                                            // Setting the flag to "false" keeps the record, so a
                                                            // later click takes the re-like branch instead of
                                                            // creating a new record.
                                                            results.get(0).setClicked("false");
                                                            mFirebaseDatabaseReference.child("User/"+mUser.getId()).setValue(mUser);
                                                            mFirebaseDatabaseReference.child("question/"+question.getId()).setValue(question);
                                                            mFirebaseDatabaseReference.child(QUESTIONLIKE_CHILD+"/"+results.get(0).getId()).setValue(results.get(0));
                                                            mFirebaseAdapter.notifyItemChanged(position);

                                                            viewHolder.ibLikes.setImageResource(R.mipmap.ic_thumsup);
                                                        }
                                                    } else {
                                                        //Checking whether the question is being liked for the first time or not.
                                                        mUser.setLikes(mUser.getLikes() + 1);
                                                        // No like record yet: the first like for this user
                                                        // and question raises the author's total and rating
                                                        // the same way as a re-like.
                                                        float rating;
                                                        if (mUser.getLikes() > 2000) {
                                                            rating = 3;
                                                        } else if (mUser.getLikes() > 1500) {
                                                            rating = 2.5f;
                                                        } else if (mUser.getLikes() > 1000) {
                                                            rating = 2.0f;
                                                        } else if (mUser.getLikes() > 500) {
                                                            rating = 1.5f;
                                                        } else {
                                                            rating = 1;
                                                        }
                                                        mUser.setRating(rating);
                                                        // A question with no points yet is counted from 0,
                                                        // so its first like sets points to 1.
                                                        question.setPoints((question.getPoints()==null ? 0 : question.getPoints())+1);
                                                        mFirebaseDatabaseReference.child("User/"+mUser.getId()).setValue(mUser);
                                                        mFirebaseDatabaseReference.child("question/"+question.getId()).setValue(question);
                                                        // The new record is built with the question id, the
                                                        // uid, the concatenated id used by every lookup, and
                                                        // "true" as its clicked flag.
                                                        QuestionLike qLike = new QuestionLike(question.getId(), mFirebaseUser.getUid(), question.getId() + mFirebaseUser.getUid(),"true");
                                                        QuestionLikeDao qLikeDao = new QuestionLikeDao(mFirebaseDatabaseReference);
                                                        // Only an insert failure is reported; on success the
                                                        // next click finds this record and takes the unlike
                                                        // branch.
                                                        qLikeDao.insert(qLike, new Dao.CompletionListener() {
                                                            @Override
                                                            public void onCompletion(@Nullable DatabaseError error) {
                                                                if (error != null) {
                                                                    ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(),
                                                                            TAG,
                                                                            "Error inserting into Question Like table !", error.toException());
                                                                }

                                                            }
                                                        });
                                                        mFirebaseAdapter.notifyItemChanged(position);
                                                        HashSet<String> mRecipientsTokens = new HashSet<>();
                                                        mRecipientsTokens.add(mUser.getToken());
                                                        // The notification goes to the author's token right
                                                        // after the writes are started, without waiting for
                                                        // the insert to complete.
                                                        FirebaseNotificationUtil.sendQuestionLikeMessage(getActivity().getApplicationContext(), question, mRecipientsTokens);
                                                        viewHolder.ibLikes.setImageResource(R.mipmap.ic_thumsup_clicked);
                                                    }
                                                }

                                                @Override
                                                public void onError(DatabaseError error) {
                                                    ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", error.toException());
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onError(DatabaseError error) {
                                        ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", error.toException());
                                    }
                                });
                                }
                            }
                        });
                        // Opens the answer screen with the question object captured when this row
                        // was bound.
                        viewHolder.ibRespond.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(view.getContext(), MainResponseActivity.class);
                                intent.putExtra("question", Parcels.wrap(question));
                                view.getContext().startActivity(intent);
                            }
                        });
                        // Unlike the respond button, this reads the question from the adapter at
                        // the current position, so it sees the latest data after the row may have
                        // moved.
                        viewHolder.mBtnReply.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Question question = mFirebaseAdapter.getItem(viewHolder.getAdapterPosition());
                                Intent intent = new Intent(view.getContext(), AllResponsesActivity.class);
                                intent.putExtra("question", Parcels.wrap(question));
                                viewHolder.mView.getContext().startActivity(intent);
                            }
                        });
                        // Tapping the row opens the responses screen with an extra flag, then
                        // records the question as acknowledged so the respond button disappears on
                        // the next binding.
                        viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Question question = mFirebaseAdapter.getItem(viewHolder.getAdapterPosition());
                                Intent intent = new Intent(view.getContext(), AllResponsesActivity.class);
                                intent.putExtra("question", Parcels.wrap(question));
                                // The flag is wrapped with Parcels as the string "true" instead of
                                // being put as a plain extra.
                                intent.putExtra("allQuestions", Parcels.wrap("true"));
                                view.getContext().startActivity(intent);
                                view.setSelected(true);

                                // The acknowledge write happens after startActivity, so the new
                                // screen opens without waiting for this lookup.
                                final UserDao mUserDao = new UserDao(mFirebaseDatabaseReference);
                                mUserDao.findExistingUsers(mFirebaseUser.getUid(), new Dao.QueryDataFetchedListener<User>() {
                                    @Override
                                    public void onDataFetched(List<User> results) {
                                        if(results!=null && results.size()>0) {
                                            ArrayList<String> ackInternal = new ArrayList<>();
                                            if (results.get(0).getAcknowledge() != null) {
                                                // The stored list is cast to ArrayList and then
                                                // extended in place; a user with no list starts from
                                                // an empty one.
                                                ackInternal = (ArrayList<String>) results.get(0).getAcknowledge();
                                            }
                                            // A question id is added only once, so opening the
                                            // same question again does not grow the list.
                                            if (!ackInternal.contains(question.getId())) {
                                                ackInternal.add(question.getId());
                                            }
                                            results.get(0).setAcknowledge(ackInternal);
                                            mFirebaseDatabaseReference.child("User/"+results.get(0).getId()).setValue(results.get(0));
                                            // The rebind runs the acknowledge check in
                                            // populateViewHolder again, which now hides the
                                            // respond button for this question.
                                            mFirebaseAdapter.notifyItemChanged(position);
                                        }
                                    }

                                    @Override
                                    public void onError(DatabaseError error) {
                                        ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", error.toException());
                                    }
                                });
                            }
                        });

                    }
                }
        };

        // Keeps the view pinned to the newest item when rows are inserted, but only if the list
        // has not been laid out yet or the user is already at the end.
        mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // This is the count after the insertion, so a single row added to a list of 9
                // gives positionStart 9 and a count of 10.
                int friendlyMessageCount = mFirebaseAdapter.getItemCount();
                // -1 means no item is completely visible, which is the case on the first load;
                // then the list always scrolls to positionStart.
                int lastVisiblePosition =
                        mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                // If the recycler view is initially being loaded or the
                // user is at the bottom of the list, scroll to the bottom
                // of the list to show the newly added message.
                if (lastVisiblePosition == -1 ||
                        (positionStart >= (friendlyMessageCount - 1) &&
                                lastVisiblePosition == (positionStart - 1))) {
                    // Example: with 10 rows, an insert at 9 while row 8 is the last fully visible
                    // one scrolls to 9; if the user had scrolled back to row 4, nothing moves.
                    mMessageRecyclerView.scrollToPosition(positionStart);
                }
            }
        });
    }

    /**
     * Describes a view of the question to the user-actions API, named by the question's author
     * name and addressed by the base URL plus the id; setUpload(false) asks that the action not be
     * uploaded.
     */
    private Action getMessageViewAction(Question question) {
        return new Action.Builder("ViewAction")
                .setObject(question.getName(), MESSAGE_URL.concat(question.getId()))
                .setMetadata(new Action.Metadata.Builder()
                        .setUpload(false))
                .build();
    }

    /**
     * Builds a message indexable whose sender is the question's author and whose recipient is
     * mUsername; each gets its own URL from the question id with a "/sender" or "/recipient"
     * suffix.
     */
    private Indexable getMessageIndexable(Question question) {
        // isSelf is true only when the question's name equals mUsername, which in this class is
        // always ANONYMOUS.
        PersonBuilder sender = Indexables.personBuilder()
                .setIsSelf(mUsername.equals(question.getName()))
                .setName(question.getName())
                .setUrl(MESSAGE_URL.concat(question.getId() + "/sender"));

        PersonBuilder recipient = Indexables.personBuilder()
                .setName(mUsername)
                .setUrl(MESSAGE_URL.concat(question.getId() + "/recipient"));

        Indexable messageToIndex = Indexables.messageBuilder()
                .setName(question.getQuestion())
                .setUrl(MESSAGE_URL.concat(question.getId()))
                .setSender(sender)
                .setRecipient(recipient)
                .build();

        return messageToIndex;
    }

    /**
     * Field initializers run after super(v) has set itemView, so the lookups in them succeed; the
     * constructor then fills the remaining views, and noOfResponses is looked up in both places
     * with the same result.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView messageTextView = (TextView) itemView.findViewById(R.id.messageTextView);
        public TextView messengerTextView = (TextView) itemView.findViewById(R.id.messengerTextView);
        public CircleImageView messengerImageView = (CircleImageView) itemView.findViewById(R.id.messengerImageView);
        public ImageButton mBtnReply = (ImageButton) itemView.findViewById(R.id.ibReply);
    	public TextView noOfResponses = (TextView) itemView.findViewById(R.id.tvNoOfResponses);
        public TextView tvClock;
        public TextView tvLikes;
        public ImageButton ibLikes;
        public ImageButton ibDelete;
        public ImageView mRatingBar;
        public ImageButton ibRespond;
        /**
         * The whole row view, used for the row click handler and as a context for starting
         * activities.
         */
        View mView;

        public MessageViewHolder(View v) {
            super(v);
            noOfResponses = (TextView) itemView.findViewById(R.id.tvNoOfResponses);
            tvClock = (TextView) itemView.findViewById(R.id.tvClock);
            tvLikes = (TextView) itemView.findViewById(R.id.tvLikes);
            ibLikes = (ImageButton) itemView.findViewById(R.id.iLikes);
            ibDelete = (ImageButton) itemView.findViewById(R.id.ibDelete);
            mRatingBar = (ImageView) itemView.findViewById(R.id.ratingBar);
            ibRespond = (ImageButton) itemView.findViewById(R.id.ibRespond);
            mView = v;
        }
    }

        @Override
        public void onPause() {
            super.onPause();
            // Unregistering here pairs with registration in onResume, so broadcasts stop while the
            // fragment is not in the foreground.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onNotice);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The receiver listens only for broadcasts sent with this exact action string through
            // LocalBroadcastManager.
            IntentFilter intentFilter = new IntentFilter("ralbelor.ralbelor.MyFirebaseMessagingService");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onNotice,
                    intentFilter);
        }

        public void fetchConfig() {
            // Fetched values younger than 3600 seconds are served from the cache instead of a new
            // server request.
            long cacheExpiration = 3600; // 1 hour in seconds
            mFirebaseRemoteConfig.fetch(cacheExpiration)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // Make the fetched config available via
                            // FirebaseRemoteConfig get<type> calls.
                            mFirebaseRemoteConfig.activateFetched();
                            // Only after activateFetched do the fetched values become visible to
                            // getLong, so the log shows the new value.
                            applyRetrievedLengthLimit();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // There has been an error fetching the config
                            Log.w(TAG, "Error fetching config: " +
                                    e.getMessage());
                            // On failure the activated or default value is still read, so the log
                            // shows 1000 when nothing was ever fetched.
                            applyRetrievedLengthLimit();
                        }
                    });
        }

        /**
         * Log the retrieved message length limit.
         * This result may be fresh from the server or it may be from cached
         * values.
         */
        private void applyRetrievedLengthLimit() {
            Long friendly_msg_length =
                    mFirebaseRemoteConfig.getLong("friendly_msg_length");
            // The value is only logged; nothing in this class limits message length with it.
            Log.d(TAG, "FML is: " + friendly_msg_length);
        }

}
