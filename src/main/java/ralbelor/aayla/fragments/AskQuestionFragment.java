/*
 * Lets a signed-in user ask a question tied to a place, sends it to selected users, and lists the
 * user's own active questions. onCreateView binds views and sets up Remote Config, and
 * onViewCreated wires the input, location and checkbox listeners and loads the user's stored
 * record into mUser and mLatlng. onActivityCreated then attaches a Firebase-backed list of
 * questions marked active for this user. Pressing Done calls getRecipients, which reads every user
 * once, chooses recipients by a widening distance radius, and then stores the question, notifies
 * recipients, adds a trending entry and updates the user record. The GPS button requests one
 * location fix, and the listener turns it into a "city, state" label that it saves on mUser.
 */
package ralbelor.aayla.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.maps.model.LatLng;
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

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.parceler.Parcels;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

import ralbelor.aayla.R;
import ralbelor.aayla.activities.AllResponsesActivity;
import ralbelor.aayla.models.Dao;
import ralbelor.aayla.models.Question;
import ralbelor.aayla.models.Trending;
import ralbelor.aayla.models.TrendingDao;
import ralbelor.aayla.models.User;
import ralbelor.aayla.models.UserDao;
import ralbelor.aayla.util.ErrorHandlingUtil;
import ralbelor.aayla.util.FirebaseNotificationUtil;
import ralbelor.aayla.util.StringUtil;
import ralbelor.aayla.util.UiUtil;

/**
 * With this annotation the PermissionsDispatcher library supplies
 * AskQuestionFragmentPermissionsDispatcher. Its getLocationWithCheck runs getLocation only once
 * the location permissions below are granted, and its onRequestPermissionsResult, forwarded from
 * this class, finishes a pending request.
 */
@RuntimePermissions
public class AskQuestionFragment extends Fragment {

    /**
     * Tag used for log output and snackbar messages.
     */
    private static final String TAG = "AskQuestionActivity";
    /**
     * Child names under the database root. Questions live under QUESTION_CHILD, and user records
     * under USER_CHILD keyed by the record id.
     */
    public static final String QUESTION_CHILD = "question";
    public static final String TRENDING_CHILD = "trending";
    public static final String USER_CHILD = "User";
    /**
     * Remote Config key holding a comma-separated list of user ids that receive every question,
     * whatever their distance.
     */
    public static final String UNIVERSAL_USERS = "universal_users";
    public static final String ANONYMOUS = "anonymous";
    /**
     * Question length limit used as the Remote Config default and as the fallback when setting the
     * input filter.
     */
    public static final int DEFAULT_MSG_LENGTH_LIMIT = 150;
    /**
     * Base for the app-indexing URLs. The question id is appended, plus "/sender" or "/recipient"
     * for the people.
     */
    private static final String MESSAGE_URL = "http://friendlychat.firebase.google.com/message/";
    /**
     * Analytics event name, logged once a question has been stored.
     */
    private static final String MESSAGE_SENT_EVENT = "message_sent";
    public static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Created in onActivityCreated and cleaned up in onDestroyView, so its database listeners live
     * only as long as the view.
     */
    private FirebaseRecyclerAdapter<Question, MessageViewHolder> mFirebaseAdapter;
    private ProgressBar mProgressBar;
    private RecyclerView mMessageRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private EditText mMessageEditText;
    private SharedPreferences mSharedPreferences;
    ImageButton ibGps;
    /**
     * Shows the user's place as "city, state". The literal text "location", compared ignoring
     * case, counts as no place set.
     */
    private TextView mEtLocation;
    /**
     * Coordinates of the user's place, taken from the stored user record or from a GPS fix.
     * getRecipients measures distances from here, and it stays null until one of those two sources
     * sets it.
     */
    private LatLng mLatlng;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseUser mFirebaseUser;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private FirebaseAnalytics mFirebaseAnalytics;

    LocationManager locationManager;
    List<Address> addresses;
    Geocoder geocoder;
    /**
     * Last fix from locationListenerGPS. It is written in onLocationChanged and read by the
     * geocoding runnable posted to the UI thread.
     */
    double latitudeGPS, longitudeGPS;

    private String mUsername;
    private DatabaseReference mFirebaseDatabaseReference;
    private TrendingDao mTrendingDao;
    private UserDao mUserDao;
    /**
     * The signed-in user's record. It starts as an empty User so a GPS fix has an object to fill,
     * is replaced when the stored record loads, and is written back after a fix and after each
     * question.
     */
    private User mUser;

    private TextView tvQuestion;

    private BroadcastReceiver onNotice;
    /**
     * Mirrors the anonymous checkbox and is copied into each new Question and Trending entry. It
     * stays false when the checkbox is absent.
     */
    private boolean isAnonymous;
    private CheckBox cbAnonymous;

    /**
     * Inflates the layout, looks up the services and views, and starts a Remote Config fetch
     * before the view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_ask_question, container, false);
        mFirebaseAuth = FirebaseAuth.getInstance();
        // A signed-in user is required here, because the next line dereferences the current user
        // at once.
        mFirebaseUser = mFirebaseAuth.getCurrentUser();
        mUsername = mFirebaseUser.getDisplayName();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mMessageEditText = (EditText) v.findViewById(R.id.etAskQuestion);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mEtLocation = (TextView) v.findViewById(R.id.etLocation);

        ibGps = (ImageButton) v.findViewById(R.id.toggleDesc);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The geocoder uses the device locale, so place names come back in the device's language.
        geocoder = new Geocoder(getActivity(), Locale.getDefault());
        mUser = new User();

        mProgressBar = (ProgressBar)v.findViewById(R.id.progressBar);
        // Orientation is set here; reverse layout and stack-from-end are added in
        // onActivityCreated, after the adapter exists.
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mMessageRecyclerView = (RecyclerView) v.findViewById(R.id.messageRecyclerView);

        // Remote Config

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Developer mode makes fetchConfig use a cache expiration of 0, so every fetch goes to the
        // server.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(true).build();

        // Set default Remote Config parameter values.
        Map<String, Object> defaultConfigMap = new HashMap<>();
        defaultConfigMap.put("friendly_msg_length", DEFAULT_MSG_LENGTH_LIMIT);

        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        mFirebaseRemoteConfig.setDefaults(defaultConfigMap);

        // The fetch is asynchronous. Until it succeeds and activateFetched runs, getString and
        // getLong return the defaults or the last activated values.
        fetchConfig();
        return v;

    }

    /**
     * Runs after onCreateView. It repeats the Remote Config setup and fetch, limits the question
     * length, hooks up the submit, location and anonymity controls, and loads the stored user
     * record.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, until the user taps the question
        // field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(true).build();

        // Set default Remote Config parameter values.
        Map<String, Object> defaultConfigMap = new HashMap<>();
        defaultConfigMap.put("friendly_msg_length", DEFAULT_MSG_LENGTH_LIMIT);

        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        mFirebaseRemoteConfig.setDefaults(defaultConfigMap);

        fetchConfig();
        // The Remote Config string is used as the name of a shared preference, and
        // DEFAULT_MSG_LENGTH_LIMIT is the fallback. For example, config "150" with no preference
        // named "150" gives getInt("150", 150), so the field accepts 150 characters.
        mMessageEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mSharedPreferences.getInt(mFirebaseRemoteConfig.getString("friendly_msg_length"), DEFAULT_MSG_LENGTH_LIMIT))});
        // Root reference shared by the user lookup, the question list and every write in
        // getRecipients.
        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        mMessageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action submits. Any other action returns false, so the editor
                // keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String location = mEtLocation.getText().toString();
                    // A placeholder location blocks submission, and the user is asked to set the
                    // place with the GPS icon first.
                    if (location != null && !location.equalsIgnoreCase("location")) {
                        mUsername = mFirebaseUser.getDisplayName();
                        String question = mMessageEditText.getText().toString();
                        // Strips newlines, carriage returns and tabs so the stored place fits on
                        // one line. For example, "Austin,\nTexas" becomes "Austin,Texas".
                        location = location.replace("\n", "").replace("\r", "").replace("\t", "");
                        // The returned set is ignored, because all the work finishes later in
                        // getRecipients' database callback. mLatlng is still null if neither the
                        // stored record nor a fix has set it.
                        getRecipients(question, mLatlng, location);
                        handled = true;
                    } else { // Location not set properly
                        UiUtil.logAndSnack(getActivity().findViewById(android.R.id.content), TAG, "Location is not set. Please click on GPS icon to set it before asking the question");
                    }
                }
                return handled;
            }
        });

        // The location text and the GPS button act the same way. checkLocation shows a settings
        // prompt when location services are off, and the dispatcher asks for permissions before
        // calling getLocation.
        mEtLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (checkLocation())
                    AskQuestionFragmentPermissionsDispatcher.getLocationWithCheck(AskQuestionFragment.this);
            }
        });

        ibGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkLocation()) // Call Only when location service is enable
                    AskQuestionFragmentPermissionsDispatcher.getLocationWithCheck(AskQuestionFragment.this);
            }
        });

        // findExistingUsers looks up records by the Firebase uid. The first match is taken as this
        // user's record.
        mUserDao = new UserDao(mFirebaseDatabaseReference);

        mUserDao.findExistingUsers(mFirebaseUser.getUid(), new Dao.QueryDataFetchedListener<User>() {
            @Override
            public void onDataFetched(List<User> modelList) {
                if (modelList != null && modelList.size() != 0) {
                    // Copies the stored place into the view and the stored coordinates into
                    // mLatlng, so a question can be routed without a new GPS fix.
                    mEtLocation.setText(modelList.get(0).getLocation());
                    mUser = modelList.get(0);
                    mLatlng = new LatLng(modelList.get(0).getLatitude(), modelList.get(0).getLongitude());

                    // Warns when the stored record has no place or only the placeholder text.
                    if (mUser.getLocation() == null || mUser.getLocation().equalsIgnoreCase("location")) {

                        UiUtil.logAndSnack(getActivity().findViewById(android.R.id.content), TAG, "Location is not set. Please click on GPS icon to set it");
                    }
                }
            }

            @Override
            public void onError(DatabaseError error) {
                ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding user", error.toException());
            }
        });

        // When it receives a broadcast, it shows the intent's "message" extra in a snackbar.
        onNotice = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("message");
                UiUtil.logAndSnack(getActivity().findViewById(android.R.id.content), TAG, message);
            }
        };

        // Looked up in the activity's layout rather than this fragment's view. It is null when the
        // activity has no such checkbox, and then isAnonymous stays false.
        cbAnonymous = (CheckBox) getActivity().findViewById(R.id.cbAnonymous);
        if (cbAnonymous != null) {
            cbAnonymous.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isAnonymous tracks the checked state after each click.
                    if (((CheckBox) v).isChecked()) {
                        isAnonymous = true;
                    } else {
                        isAnonymous = false;
                    }
                }
            });
        }

    }

    /**
     * Reloads the user record only when mUser has no usable place, for example after the user left
     * to set one elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mUser == null || mUser.getLocation() == null || mUser.getLocation().equalsIgnoreCase("location")) {
            mUserDao = new UserDao(mFirebaseDatabaseReference);

            mUserDao.findExistingUsers(mFirebaseUser.getUid(), new Dao.QueryDataFetchedListener<User>() {
                @Override
                public void onDataFetched(List<User> modelList) {
                    // Also guards against a null first element. Unlike the load in onViewCreated,
                    // this one updates mUser and the location text but leaves mLatlng unchanged.
                    if (modelList != null && modelList.size() != 0 && modelList.get(0) != null) {
                        mUser = modelList.get(0);
                        mEtLocation.setText(modelList.get(0).getLocation());
                        if (mUser.getLocation() == null || mUser.getLocation().equalsIgnoreCase("location")) {

                            UiUtil.logAndSnack(getActivity().findViewById(android.R.id.content), TAG, "Location is not set. Please click on GPS icon to set it");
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

    /**
     * Builds the adapter now that the view exists. With reverse layout, position 0 is drawn at the
     * bottom and later positions above it, and stack-from-end keeps a short list anchored at the
     * end.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupFirebaseAdapter();
        mLinearLayoutManager.setReverseLayout(true);
        mLinearLayoutManager.setStackFromEnd(true);
        mMessageRecyclerView.setLayoutManager(mLinearLayoutManager);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the adapter's database listeners. It relies on onActivityCreated having created
        // the adapter.
        mFirebaseAdapter.cleanup();
    }

    /**
     * Setup Firebase Adapter attach to users Question
     */
    private void setupFirebaseAdapter() {

        // Makes sure a root reference exists before the query is built.
        if (mFirebaseDatabaseReference == null) {
            mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();
        }
        // Lists the questions whose child active/<uid> equals the string "true". Setting that
        // entry to "false", as the delete button does, drops the question from this user's list.
        mFirebaseAdapter = new FirebaseRecyclerAdapter<Question, MessageViewHolder>(
                Question.class,
                R.layout.item_my_question2,
                MessageViewHolder.class,
                mFirebaseDatabaseReference.child(QUESTION_CHILD).orderByChild("active/" + mFirebaseUser.getUid()).equalTo("true")) {

            @Override
            protected Question parseSnapshot(DataSnapshot snapshot) {
                // The snapshot key becomes the model id, which the response count, the delete
                // write, the click handlers and the index URLs all rely on.
                Question model = super.parseSnapshot(snapshot);
                if (model != null) {
                    model.setId(snapshot.getKey());
                }
                return model;
            }

            @Override
            protected void onDataChanged() {
                // With no matching questions no row is ever bound, so the progress bar is hidden
                // here instead, and the user is prompted to ask one.
                if(mFirebaseAdapter.getItemCount() == 0) {
                    mProgressBar.setVisibility(ProgressBar.INVISIBLE);
                    UiUtil.logAndSnack(getActivity().findViewById(android.R.id.content), TAG, "You have not asked any question, please click on text box to ask a question");
                }
            }

            @Override
            protected void populateViewHolder(MessageViewHolder viewHolder, Question model, int position) {
                mProgressBar.setVisibility(ProgressBar.INVISIBLE);
                    // For example, question "Best tacos?" at "Austin, Texas" shows as "Best tacos?
                    // - Austin, Texas".
                    if (model.getLocation() != null) {
                        viewHolder.messageTextView.setText(model.getQuestion() + " - " + model.getLocation());
                    } else {
                        viewHolder.messageTextView.setText(model.getQuestion());
                    }

                if (model.getCreatedAt() != null) {
                    // The clock text is set only when a creation time exists and produces a
                    // relative string.
                    String relativeTime = UiUtil.getRelativeTime(model.getCreatedAt());
                    if (relativeTime != null) {
                        viewHolder.tvClock.setText(relativeTime);
                    }
                }

                //get number of responses
                mFirebaseDatabaseReference.child("response").child(model.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        viewHolder.noOfResponses.setText(""+dataSnapshot.getChildrenCount());
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error counting responses", databaseError.toException());
                    }
                });

                // write this message to the on-device index
                FirebaseAppIndex.getInstance().update(getMessageIndexable(model));

                // log a view action on it
                FirebaseUserActions.getInstance().end(getMessageViewAction(model));

                // Asks for confirmation before hiding the question from this user's list.
                viewHolder.mBtnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // mark the question inactive for the current user after confirmation
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Delete question and responses")
                                .setMessage("Are you sure you want to delete the question and its responses?")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Nothing is deleted from the database. The question's
                                        // whole active map is replaced by one holding only this
                                        // user's entry set to "false", and the full question is
                                        // written back under its id.
                                        Map<String, String> active = new HashMap<String, String>();
                                        active.put(mFirebaseAuth.getCurrentUser().getUid(), "false");
                                        model.setActive(active);
                                        mFirebaseDatabaseReference.child(QUESTION_CHILD + "/" + model.getId()).setValue(model);
                                        mFirebaseAdapter.notifyDataSetChanged();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();


                    }
                });

                // Tapping a row or its reply button opens AllResponsesActivity with the question
                // wrapped by Parceler under "question". The item is fetched by the holder's
                // current adapter position at click time, so the right question opens even after
                // the list shifts.
                viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Question question = mFirebaseAdapter.getItem(viewHolder.getAdapterPosition());
                        Intent intent = new Intent(view.getContext(), AllResponsesActivity.class);
                        intent.putExtra("question", Parcels.wrap(question));
                        view.getContext().startActivity(intent);
                    }
                });

                viewHolder.ibReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Question question = mFirebaseAdapter.getItem(viewHolder.getAdapterPosition());
                        Intent intent = new Intent(view.getContext(),AllResponsesActivity.class);
                        intent.putExtra("question", Parcels.wrap(question));
                        view.getContext().startActivity(intent);
                    }
                });
            }
        };

        // Scrolls to a new item when nothing is fully visible yet (initial load, position -1) or
        // when the item lands at the end right after the last fully visible one. For example, with
        // 6 items after an insert at 5 and item 4 last visible, 5 >= 5 and 4 == 4, so the list
        // scrolls to 5.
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

        mMessageRecyclerView.setAdapter(mFirebaseAdapter);
    }

    /**
     * Builds a view action for the question under MESSAGE_URL plus its id. setUpload(false) keeps
     * the action on the device.
     */
    private Action getMessageViewAction(Question model) {
        return new Action.Builder(Action.Builder.VIEW_ACTION)
                .setObject(model.getName(), MESSAGE_URL.concat(model.getId()))
                .setMetadata(new Action.Metadata.Builder().setUpload(false))
                .build();
    }

    /**
     * Maps a question to an indexable message with sender and recipient.
     * @param model
     * @return
     */
    private Indexable getMessageIndexable(Question model) {
        // The sender counts as self when the current display name equals the question's name.
        // TextUtils.equals treats two nulls as equal.
        PersonBuilder sender = Indexables.personBuilder()
                .setIsSelf(TextUtils.equals(mUsername, model.getName()))
                .setName(model.getName())
                .setUrl(MESSAGE_URL.concat(model.getId() + "/sender"));
        // The current user is recorded as the recipient of every indexed question.
        PersonBuilder recipient = Indexables.personBuilder()
                .setName(mUsername)
                .setUrl(MESSAGE_URL.concat(model.getId() + "/recipient"));

        return Indexables.messageBuilder()
                .setName(model.getQuestion())
                .setUrl(MESSAGE_URL.concat(model.getId()))
                .setSender(sender)
                .setRecipient(recipient)
                .build();
    }

    /**
     * Only reads the fetched length limit and logs it. The input filter set in onViewCreated keeps
     * its value.
     */
    private void applyRetrievedLengthLimit() {
        Long friendly_msg_length = mFirebaseRemoteConfig.getLong("friendly_msg_length");
        Log.d(TAG, "FML is: " + friendly_msg_length);
    }

    /**
     * Selects the recipients of a new question and, once they are known, stores and sends it. The
     * returned set is the same object the callback fills later, so it is still empty when this
     * method returns.
     */
    public HashSet<String> getRecipients(String question, LatLng location, String strLocation) {
        final HashSet<String> mRecipientsTokens = new HashSet<>();
        final HashSet<String> mRecipientsUserIds = new HashSet<>();
        // Splits the universal user list on commas. For example, "a1,b2" gives the ids a1 and b2.
        final String[] strUniversalUsers = mFirebaseRemoteConfig.getString(UNIVERSAL_USERS).split(",");
        final HashSet<String> universalUsers = new HashSet<>();
        // Maps "userId/token" to that user's distance from the asker's location. Only users that
        // are not universal and not the asker go in.
        final HashMap<String, Float> distanceMap = new HashMap<>();

        for (String userId : strUniversalUsers) {
            universalUsers.add(userId);
        }
        mFirebaseDatabaseReference.child(USER_CHILD).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    Log.e("Count ", "" + snapshot.getChildrenCount());
                    // An empty or null question writes nothing and sends nothing.
                    if (question != null && question.length() > 0) {
                        for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                            User user = postSnapshot.getValue(User.class);
                            if (user != null) {

                                // include universal users + nearby users
                                if (universalUsers.contains(user.getUserId()) && !user.getUserId().equalsIgnoreCase(mFirebaseUser.getUid())) {
                                    mRecipientsTokens.add(user.getToken());
                                    mRecipientsUserIds.add(user.getUserId());

                                } else if (user.getUserId() != null && mFirebaseUser != null && !user.getUserId().equalsIgnoreCase(mFirebaseUser.getUid())) {
                                    // Create a routing Map and based on the min distance assign to the Recipients
                                    LatLng ll = new LatLng(user.getLatitude(), user.getLongitude());
                                    // The id and token are joined with "/". The selection loop
                                    // below splits on "/" again, taking index 0 as the id and
                                    // index 1 as the token.
                                    distanceMap.put(user.getUserId() + "/" + user.getToken(), StringUtil.getDistanceBetween(ll, location));
                                }
                            }
                        }

                        // Remote Config gives 0 for a value that is not set or not a whole number.
                        double distance = mFirebaseRemoteConfig.getLong("distance_routing");
                        final int maxUsers = (int) mFirebaseRemoteConfig.getLong("maximum_users");

                        // Up to ten passes are made, each adding every user within the current
                        // radius and then doubling it. For example, a start of 5 tries 5, 10, 20
                        // and so on up to 2560. The loop stops once the id count exceeds maxUsers,
                        // and because whole passes are added, the final count can pass maxUsers:
                        // with maxUsers 3, passes giving 2 and then 6 ids end at 6.
                        for (int i = 1; i <= 10; i++) { // walk the set until we find maxUsers
                            for (String userIdToken : distanceMap.keySet()) {
                                if (distanceMap.get(userIdToken) <= distance) {
                                    if (!mRecipientsUserIds.contains(userIdToken.split("/")[0]))
                                        mRecipientsUserIds.add(userIdToken.split("/")[0]);
                                    if (!mRecipientsTokens.contains(userIdToken.split("/")[1]))
                                        mRecipientsTokens.add(userIdToken.split("/")[1]);
                                }
                            }
                            distance *= 2;
                            if (mRecipientsUserIds.size() > maxUsers) break;
                        }
                        // Each chosen id is marked "true" in usersTargeted. The asker's active
                        // entry is "true", which matches the list query in setupFirebaseAdapter,
                        // so the question appears in their own list.
                        Map<String, String> usersTargeted = new HashMap<>();
                        Map<String, String> active = new HashMap<>();
                        active.put(mFirebaseAuth.getCurrentUser().getUid(), "true");

                        for (String mrecipient : mRecipientsUserIds) {
                            usersTargeted.put(mrecipient, "true");
                        }
                        // New questions and their trending entries start with 0 points.
                        Long points = 0L;
                        final Question questionObj = new Question(question, mUsername, mFirebaseAuth.getCurrentUser().getPhotoUrl() != null ? mFirebaseAuth.getCurrentUser().getPhotoUrl().toString() : null, mFirebaseAuth.getCurrentUser().getUid(),
                                usersTargeted, System.currentTimeMillis(), strLocation, points, isAnonymous, active);

                        // push() creates a new unique key. It is stored both on the object and as
                        // "id" in the written map.
                        DatabaseReference ref = mFirebaseDatabaseReference.child(QUESTION_CHILD).push();
                        questionObj.setId(ref.getKey());
                        Map<String, Object> modelMap = questionObj.toMap();
                        modelMap.put("id", ref.getKey());
                        // The notification, trending entry and user update run only after the
                        // question write succeeds. On an error the user sees a snackbar and
                        // nothing else happens.
                        ref.setValue(modelMap, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError != null) {
                                    ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error inserting the question !", databaseError.toException());
                                    return;
                                }
                                mMessageEditText.setText("");
                                mFirebaseAnalytics.logEvent(MESSAGE_SENT_EVENT, null);

                                // Notifies the tokens collected by the selection above, universal
                                // users included.
                                FirebaseNotificationUtil.sendQuestionMessage(getActivity().getApplicationContext(), questionObj, mRecipientsTokens);

                                // Insert in the Trending table with Points = 0
                                Trending trending;
                                // The name is replaced only on the local object, after the
                                // question was written, so the stored question keeps the real name
                                // while the trending entry shows "Anonymous".
                                if (questionObj.isAnonymous())
                                    questionObj.setName("Anonymous");
                                if (questionObj.getLocation() != null) {
                                    trending = new Trending("asked", questionObj.getName(), questionObj.getPhotoUrl(), questionObj.getQuestion() + " - " + questionObj.getLocation()
                                            ,points, mFirebaseAuth.getCurrentUser().getUid(), isAnonymous, ref.getKey(), null);
                                } else {
                                    trending = new Trending("asked", questionObj.getName(), questionObj.getPhotoUrl(), questionObj.getQuestion()
                                            ,points, mFirebaseAuth.getCurrentUser().getUid(), isAnonymous, ref.getKey(), null);
                                }
                                // A failed trending insert is reported, but the rest of the flow
                                // still completes.
                                mTrendingDao = new TrendingDao(mFirebaseDatabaseReference);
                                mTrendingDao.insert(trending, new Dao.CompletionListener() {
                                    @Override
                                    public void onCompletion(@Nullable DatabaseError error) {
                                        if (error != null) {
                                            ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error inserting into Trending table !", error.toException());
                                        }
                                    }
                                });

                                // Adds one to the asked-question count and saves the place and
                                // coordinates used for this question on the user record at
                                // User/<id>.
                                mUser.setQuestions(mUser.getQuestions()+1L);
                                mUser.setLocation(strLocation);
                                if (mLatlng != null) {
                                    mUser.setLatitude(mLatlng.latitude);
                                    mUser.setLongitude(mLatlng.longitude);
                                }
                                mFirebaseDatabaseReference.child(USER_CHILD + "/" + mUser.getId()).setValue(mUser);
                                mFirebaseAdapter.notifyDataSetChanged();

                                //hiding keyboard
                                InputMethodManager inputManager = (InputMethodManager)
                                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                                // Hides the keyboard using the window token of whichever view
                                // currently has focus.
                                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        });
                    }

                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    ErrorHandlingUtil.logErrorAndSnack(getActivity().getWindow().getDecorView().getRootView(), TAG, "Error finding users", databaseError.toException());
                }
            });
        return mRecipientsTokens;
    }

    /**
     * Returns true only when the user has nonzero coordinates, a location is given, the
     * Location_based_routing string is not "false" (ignoring case), and the distance is within
     * distance_routing. A user at exactly latitude 0 or longitude 0 counts as having no position.
     */
    public boolean findTagsMatch(User user, String question, int position, LatLng location) {
        if (user == null || user.getLatitude() == 0D || user.getLongitude() == 0D || location == null) return false;

        if (!mFirebaseRemoteConfig.getString("Location_based_routing").equalsIgnoreCase("false")) {
            if (mFirebaseRemoteConfig.getString("distance_routing") != null) {
                LatLng ll = new LatLng(user.getLatitude(), user.getLongitude());
                if (StringUtil.getDistanceBetween(ll, location) <= mFirebaseRemoteConfig.getLong("distance_routing")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Fetch and activate Remote Config settings.
     * If developer mode is enabled, the cache expiration is set to 0 to get fresh configs.
     */
    public void fetchConfig() {
        long cacheExpiration = 3600; // 1 hour in seconds
        // If in developer mode cacheExpiration is set to 0 so each fetch will retrieve values from
        // the server.
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        // Both success and failure call applyRetrievedLengthLimit. On failure, the previously
        // activated values or the defaults stay in effect.
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        // Make the fetched config available via FirebaseRemoteConfig get<type> calls.
                        mFirebaseRemoteConfig.activateFetched();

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
     * Asks for one fix, from the network provider when it is enabled and from GPS otherwise. A
     * null looper delivers the fix on the calling thread's looper.
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void getLocation() {
        if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestSingleUpdate(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER, locationListenerGPS, null /* Looper */);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the permission result to the dispatcher, so a grant continues to getLocation.
        AskQuestionFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * FirebaseRecyclerAdapter builds holders through the public (View) constructor, which is why
     * the class is public and static. It caches the views of one question row.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        public TextView messageTextView;
        public ImageButton mBtnDelete;
        public TextView noOfResponses;
        public TextView tvClock;
        public ImageButton ibReply;
        /**
         * The row's root view, used as the click target that opens the responses screen.
         */
        View mView;

        public MessageViewHolder(View v) {
            super(v);
            messageTextView = (TextView) v.findViewById(R.id.messageTextView);
            mBtnDelete = (ImageButton) v.findViewById(R.id.ibDelete);
            noOfResponses = (TextView) v.findViewById(R.id.tvNoOfResponses);
            tvClock = (TextView) v.findViewById(R.id.tvClock);
            ibReply  = (ImageButton) v.findViewById(R.id.ibReply);
            this.mView = v;
        }
    }

    /**
     * Receives the single fix requested by getLocation and stores its coordinates. It then
     * geocodes the fix on the UI thread and saves the resulting place on the view, mLatlng and
     * mUser, writing the user at User/<id>. When the fragment is detached, getActivity() is null
     * and only the coordinates are stored.
     */
    private final LocationListener locationListenerGPS = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            longitudeGPS = location.getLongitude();
            latitudeGPS = location.getLatitude();

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Asks the geocoder for at most one address. A fix with no known
                            // address saves nothing.
                            addresses = geocoder.getFromLocation(latitudeGPS, longitudeGPS, 1);
                            if (addresses == null || addresses.size() == 0) return;
                            // For example, locality "Austin" with admin area "Texas" gives
                            // "Austin, Texas" in the view and on mUser.
                            String city = addresses.get(0).getLocality();
                            String state = addresses.get(0).getAdminArea();
                            mEtLocation.setText(city + ", " + state);
                            mLatlng = new LatLng(latitudeGPS, longitudeGPS);
                            mUser.setLocation(city + ", " + state);
                            if (mLatlng != null) {
                                mUser.setLatitude(mLatlng.latitude);
                                mUser.setLongitude(mLatlng.longitude);
                            }
                            mFirebaseDatabaseReference.child(USER_CHILD + "/" + mUser.getId()).setValue(mUser);
                            UiUtil.logAndSnack(getActivity().findViewById(android.R.id.content), TAG, "Location set to " + city + ", " + state);

                        } catch (IOException e) {
                            ErrorHandlingUtil.logErrorAndSnack(getActivity().findViewById(android.R.id.content), TAG, "Error finding the place of this location", e);
                        }
                    }
                });
            }
        }

        // Provider status changes are ignored; only a delivered fix is acted on.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };


    /**
     * Shows the settings prompt when location is off, then checks again. The dialog does not
     * block, so the second check runs at once and normally returns false too, and the user must
     * tap again after enabling location.
     */
    private boolean checkLocation() {
        if (!isLocationEnabled())
            showAlert();
        return isLocationEnabled();
    }
    /**
     * The positive button opens the system location settings screen. Cancel just closes the
     * dialog.
     */
    private void showAlert() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Enable Location")
                .setMessage("Your Locations Settings is set to 'Off'.\nPlease Enable Location to " +
                        "use this app")
                .setPositiveButton("Location Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        Intent myIntent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                    }
                });
        dialog.show();
    }


    /*
     * To determine whether the location is enabled using GPS, Network Cellular or Wifi .
     */
    private boolean isLocationEnabled() {
        // True when either the GPS or the network provider is enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }



}
