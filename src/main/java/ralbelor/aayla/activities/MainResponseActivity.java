/*
 * Lets the signed-in user answer a question handed in through the launching intent, and then opens
 * the list of all answers to that question. onCreate unwraps the question, fills the asker's name,
 * photo and question text, and caps answer length from remote config. It also wires a send handler
 * that writes the response, adds a trending entry, notifies the user found by the response's
 * original question uid, writes the question back and bumps the sender's response count. A local
 * broadcast receiver, registered in onResume and removed in onPause, shows incoming messages as
 * snackbars.
 */
package ralbelor.aayla.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

import ralbelor.aayla.R;
import ralbelor.aayla.models.Dao;
import ralbelor.aayla.models.Question;
import ralbelor.aayla.models.Response;
import ralbelor.aayla.models.Trending;
import ralbelor.aayla.models.TrendingDao;
import ralbelor.aayla.models.User;
import ralbelor.aayla.models.UserDao;
import ralbelor.aayla.util.ErrorHandlingUtil;
import ralbelor.aayla.util.FirebaseNotificationUtil;
import ralbelor.aayla.util.UiUtil;

public class MainResponseActivity extends AppCompatActivity {
    /**
     * Database path prefix; each question's responses live under "response/<questionId>".
     */
    public static final String RESPONSE_CHILD = "response";
    /**
     * Fallback character cap, used as the remote config default and as the shared preferences
     * fallback.
     */
    public static final int DEFAULT_MSG_LENGTH_LIMIT = 130;

    private static final String TAG = "MainResponseActivity";

    private Button mSendButton;
    private TextView tvQuestion;
    private Question mQuestion;
    private BroadcastReceiver onNotice;

    private DatabaseReference mFirebaseDatabaseReference;

    private String mUsername;
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseUser mFirebaseUser;
    private TextView textView;
    private TrendingDao mTrendingDao;
    private ImageView ivProfilePic;

    private EditText mMessageEditText;
    private SharedPreferences mSharedPreferences;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    UserDao mUserDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_response);

        // The launching intent must carry a Parceler-wrapped Question under "question"; every
        // later step reads mQuestion.
        mQuestion = Parcels.unwrap(getIntent().getParcelableExtra("question"));

        textView = (TextView) findViewById(R.id.textView);
        // For anonymous questions the name view keeps whatever text the layout gives it.
        if (! mQuestion.isAnonymous()) {
            textView.setText(mQuestion.getName());
        }

        ivProfilePic = (ImageView) findViewById(R.id.ivProfilePic);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
       // The asker's photo loads only when a URL exists and the question is not anonymous;
       // otherwise a generic account icon is shown.
       if(mQuestion.getPhotoUrl() != null && !mQuestion.isAnonymous()){
           Glide.with(this)
                   .load(mQuestion.getPhotoUrl())
                   .into(ivProfilePic);
       } else {
           ivProfilePic.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_account_circle_black_36dp));
       }

        mFirebaseAuth = FirebaseAuth.getInstance();
        mFirebaseUser = mFirebaseAuth.getCurrentUser();

        mMessageEditText = (EditText) findViewById(R.id.etResponse);
        mSendButton = (Button) findViewById(R.id.btnSubmit);

        // Developer mode makes fetchConfig use a zero-second cache expiration, so each fetch goes
        // to the server instead of reusing cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(true)
                .build();
        Map<String, Object> defaultConfigMap = new HashMap<>();
        // Registering the default makes getLong in applyRetrievedLengthLimit return 130 when
        // nothing has been fetched or activated.
        defaultConfigMap.put("friendly_msg_length", DEFAULT_MSG_LENGTH_LIMIT);
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        mFirebaseRemoteConfig.setDefaults(defaultConfigMap);
        // The fetch completes asynchronously, so the filter set just below is the one in force
        // until a fetch callback replaces it.
        fetchConfig();

        // The first limit comes from shared preferences, falling back to 130;
        // applyRetrievedLengthLimit later overwrites it with the remote value.
        mMessageEditText.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(mSharedPreferences.getInt(
                        "friendly_msg_length", DEFAULT_MSG_LENGTH_LIMIT))
        });
        mMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Whitespace-only input keeps Send disabled; for example "   " trims to length 0.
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

        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The display name is read at click time, not when the screen opens.
                mUsername = mFirebaseUser.getDisplayName();
                // New responses and their trending entries both start with zero points.
                Long points = 0L;
                // The photo URL is converted to a string only when the signed-in user has one;
                // otherwise the response stores null.
                Response response = new Response(mUsername,
                        mFirebaseAuth.getCurrentUser().getPhotoUrl() != null
                                ? mFirebaseAuth.getCurrentUser().getPhotoUrl().toString() : null,
                        mFirebaseAuth.getCurrentUser()
                        .getUid(), mMessageEditText.getText().toString(),
                        mQuestion.getUid(), mQuestion.getId(), "false",
                        System.currentTimeMillis(), points);
                // push() generates a unique child key under this question's responses; that key is
                // stored as the response id and reused to link the trending entry.
                DatabaseReference responseRef = mFirebaseDatabaseReference.child(RESPONSE_CHILD + "/" + mQuestion.getId())
                        .push();
                response.setId(responseRef.getKey());
                responseRef.setValue(response);
                // Clearing the field fires onTextChanged with empty text, which disables Send
                // until new text is typed.
                mMessageEditText.setText("");
                Trending trending = new Trending(" responded to question - " +
                        mQuestion.getQuestion(), response.getName(), response.getPhotoUrl(),
                        response.getResponse(), points,
                        mFirebaseAuth.getCurrentUser().getUid(), false, mQuestion.getId(),
                        responseRef.getKey());

                // A failed trending insert is only logged and shown as a snackbar; the response
                // written above stays in place.
                mTrendingDao = new TrendingDao(mFirebaseDatabaseReference);
                mTrendingDao.insert(trending, new Dao.CompletionListener() {
                    @Override
                    public void onCompletion(@Nullable DatabaseError databaseError) {
                        if (databaseError != null) {
                            ErrorHandlingUtil.logErrorAndSnack(getWindow().getDecorView().getRootView(), TAG, "Error inserting into User table !", databaseError.toException());
                        }
                    }
                });

                mUserDao = new UserDao(mFirebaseDatabaseReference);

                mUserDao.findExistingUsers(response.getOriginalQuestionUid(), new Dao.QueryDataFetchedListener<User>() {
                    @Override
                    public void onDataFetched(List<User> list) {
                        // Only the first matching user's token receives the notification; a null
                        // or empty result sends nothing.
                        if (list != null && list.size() > 0) {
                            HashSet<String> mRecipients = new HashSet<>();
                            mRecipients.add(list.get(0).getToken());
                            FirebaseNotificationUtil.sendResponseMessage(getApplicationContext(), response, mRecipients);
                        }
                    }

                    @Override
                    public void onError(DatabaseError databaseError) {
                        ErrorHandlingUtil.logErrorAndSnack(getWindow().getDecorView().getRootView(), TAG, "Error finding user", databaseError.toException());
                    }
                });
                // Writes the question object as it arrived in the intent back to "question/<id>",
                // replacing what is stored at that node.
                mFirebaseDatabaseReference.child("question/" + mQuestion.getId()).setValue(mQuestion);

                mUserDao = new UserDao(mFirebaseDatabaseReference);
                // Read-modify-write of the sender's counter: a user with 4 responses is written
                // back whole under "User/<id>" with 5.
                mUserDao.findExistingUsers(mFirebaseUser.getUid(), new Dao.QueryDataFetchedListener<User>() {
                    @Override
                    public void onDataFetched(List<User> list) {
                        if (list != null && list.size() > 0) {
                            User currentUser = list.get(0);
                            currentUser.setResponses(currentUser.getResponses() + 1L);
                            mFirebaseDatabaseReference.child("User/" + currentUser.getId()).setValue(currentUser);
                        }
                    }

                    @Override
                    public void onError(DatabaseError databaseError) {
                        ErrorHandlingUtil.logErrorAndSnack(getWindow().getDecorView().getRootView(), TAG, "Error finding user", databaseError.toException());
                    }
                });

                // Navigation starts immediately; the writes and lookups above are asynchronous and
                // may complete after this screen is left.
                Intent intent = new Intent(view.getContext(), AllResponsesActivity.class);
                intent.putExtra("question", Parcels.wrap(mQuestion));
                view.getContext().startActivity(intent);
            }
        });

        tvQuestion = (TextView) findViewById(R.id.tvResponse);
        tvQuestion.setText(mQuestion.getQuestion() + " - " + mQuestion.getLocation());

        // Each broadcast's "message" extra is logged and shown as a snackbar over the content
        // view.
        onNotice = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("message");
                UiUtil.logAndSnack(findViewById(android.R.id.content), TAG, message);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only local broadcasts carrying exactly this action string reach onNotice, and only while
        // the activity is resumed.
        IntentFilter intentFilter = new IntentFilter("ralbelor.ralbelor.MyFirebaseMessagingService");
        LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so the receiver is not left registered while the
        // activity is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
    }


    /**
     * Fetches remote config, then applies the length limit whether the fetch succeeds or fails, so
     * a failure falls back to the last activated value or the default of 130.
     */
    public void fetchConfig() {
        // Outside developer mode, values fetched within the last hour are served from cache.
        long cacheExpiration = 3600; // 1 hour in seconds
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Activation makes the fetched values visible to getLong; without it the
                        // limit would keep reading the older or default values.
                        mFirebaseRemoteConfig.activateFetched();
                        applyRetrievedLengthLimit();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error fetching config: " +
                                e.getMessage());
                        // Applying the limit on failure keeps the field capped by remote config's
                        // current value rather than the shared preferences one.
                        applyRetrievedLengthLimit();
                    }
                });
    }

    private void applyRetrievedLengthLimit() {
        // Remote config stores the value as a long; intValue narrows it for LengthFilter, which
        // takes an int.
        Long friendly_msg_length = mFirebaseRemoteConfig.getLong("friendly_msg_length");
        // Replaces the whole filter array, including the shared-preferences filter installed in
        // onCreate.
        mMessageEditText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(friendly_msg_length.intValue())});
        Log.d(TAG, "FML is: " + friendly_msg_length);
    }
}
