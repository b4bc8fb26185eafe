/*
 * Signs the user in with Google and then with Firebase, makes sure a user record exists, and
 * forwards to the next screen. Control runs from the button to the Google sign-in screen, back
 * through onActivityResult, into firebaseAuthWithGoogle, and then onSignedIn. onSignedIn reads or
 * creates the record before startNextActivity hands over and closes this screen. A user who is
 * already signed in goes straight to onSignedIn from onCreate.
 */
package ralbelor.aayla.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;

import ralbelor.aayla.R;
import ralbelor.aayla.models.Dao;
import ralbelor.aayla.models.User;
import ralbelor.aayla.models.UserDao;
import ralbelor.aayla.util.ErrorHandlingUtil;
import ralbelor.aayla.util.RalbeLorSharedPrefs;
import ralbelor.aayla.util.UiUtil;

/**
 * Google sign-in, then Firebase sign-in with the Google credential. The first sign-in creates the
 * user's record; later ones refresh its phone number and token. A "question" or "response" extra
 * is handed on to the screen that shows it.
 */
public class SignInActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "SignInActivity";
    /**
     * Request code that ties the Google sign-in result in onActivityResult to the intent the
     * button starts; results with any other request code are passed over there.
     */
    private static final int RC_SIGN_IN = 9001;
    // The location a new user has until one is set, as the fragments test for.
    private static final String LOCATION_NOT_SET = "location";

    /**
     * Built only when no Firebase user exists at start; on the early-return path it stays null and
     * nothing uses it.
     */
    private GoogleApiClient mGoogleApiClient;
    private FirebaseAuth mFirebaseAuth;
    private DatabaseReference mFirebaseDatabaseReference;

    public static Intent newIntent(Context context) {
        return new Intent(context, SignInActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        mFirebaseAuth = FirebaseAuth.getInstance();
        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();

        // An existing Firebase session skips the whole Google flow; because of the return, neither
        // the Google client nor the button's listener is set up on that path.
        if (mFirebaseAuth.getCurrentUser() != null) {
            onSignedIn(mFirebaseAuth.getCurrentUser());
            return;
        }
        // The ID token requested with the web client id is what Firebase later exchanges for its
        // own credential; without requestIdToken, account.getIdToken() would be null.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // enableAutoManage connects and disconnects the client with this activity's lifecycle and
        // reports failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // The result is read from the returned intent; a failed or cancelled sign-in only logs
            // and shows a toast, leaving the user on this screen to try again.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                firebaseAuthWithGoogle(result.getSignInAccount());
            } else {
                UiUtil.logAndToast(this, TAG, "Google sign-in failed: " + result.getStatus(), "Google Sign In failed.");
            }
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {
        // Only the Google ID token is passed; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        // Passing this activity scopes the listener to it, so the callback is dropped if the
        // activity stops first.
        mFirebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            onSignedIn(task.getResult().getUser());
                        } else {
                            UiUtil.logAndToast(SignInActivity.this, TAG,
                                    "signInWithCredential failed: " + task.getException(), "Authentication failed.");
                        }
                    }
                });
    }

    /**
     * Creates the user's record on the first sign-in; else refreshes its phone number and token.
     */
    private void onSignedIn(final FirebaseUser firebaseUser) {
        // The phone number from preferences and the current messaging token are captured before
        // the lookup and written into the record in both branches, so it carries this device's
        // values.
        final String phoneNumber = RalbeLorSharedPrefs.getUserPhoneNumber(getApplicationContext());
        final String token = FirebaseInstanceId.getInstance().getToken();
        final UserDao userDao = new UserDao(mFirebaseDatabaseReference);
        userDao.findExistingUsers(firebaseUser.getUid(), new Dao.QueryDataFetchedListener<User>() {
            @Override
            public void onDataFetched(List<User> users) {
                // An existing record gets the new phone number and token and is written back whole
                // under User/<id>; the next screen opens right away rather than after that write
                // completes.
                if (users != null && users.size() > 0) {
                    User user = users.get(0);
                    user.setPhoneNumber(phoneNumber);
                    user.setToken(token);
                    mFirebaseDatabaseReference.child("User/" + user.getId()).setValue(user);
                    startNextActivity();
                } else {
                    // A new record starts with the sign-in name, the photo URL as a string or
                    // null, the creation time from the device clock and LOCATION_NOT_SET. It is
                    // stored through insert, and the next screen opens only when that write
                    // reports no error.
                    User user = new User(phoneNumber, firebaseUser.getDisplayName(),
                            firebaseUser.getPhotoUrl() != null ? firebaseUser.getPhotoUrl().toString() : null,
                            firebaseUser.getUid(), token, null, System.currentTimeMillis(), LOCATION_NOT_SET,
                            0L, 0L, 0L, 1, 0L, 0, 0, null);
                    userDao.insert(user, new Dao.CompletionListener() {
                        @Override
                        public void onCompletion(@Nullable DatabaseError databaseError) {
                            if (databaseError != null) {
                                ErrorHandlingUtil.logErrorAndToast(SignInActivity.this, TAG, "Error creating the user", databaseError.toException());
                            } else {
                                startNextActivity();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(DatabaseError databaseError) {
                ErrorHandlingUtil.logErrorAndToast(SignInActivity.this, TAG, "Error finding user", databaseError.toException());
            }
        });
    }

    /**
     * The question or response of a notification opens its screen; otherwise the main screen.
     */
    private void startNextActivity() {
        Intent intent;
        // A question extra wins over a response extra when both are present.
        if (getIntent().hasExtra("question")) {
            intent = new Intent(this, AllResponsesActivity.class);
            intent.putExtra("question", getIntent().<Parcelable>getParcelableExtra("question"));
        } else if (getIntent().hasExtra("response")) {
            intent = new Intent(this, PrivateMessageActivity.class);
            intent.putExtra("response", getIntent().<Parcelable>getParcelableExtra("response"));
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        // Finishing removes sign-in from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Without Google Play services sign-in is not available.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }
}
