/*
 * Starts the app. It initialises AccountKit, and when opened from a push notification it first
 * reads the response or question that the notification names from Firebase. Every path ends in a
 * launchStartActivity overload: on a first start it opens AccountKit phone login, and otherwise it
 * reuses the stored phone number. The setPhoneNumberAndGo overloads save that number, clear the
 * first-start flag and open SignInActivity, adding any fetched record as a Parceler extra. Login
 * results come back through onActivityResult, which also ends in setPhoneNumberAndGo, and while
 * resumed the screen shows local broadcast messages as snackbars.
 */
package ralbelor.aayla.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.parceler.Parcels;

import ralbelor.aayla.R;
import ralbelor.aayla.models.Question;
import ralbelor.aayla.models.Response;
import ralbelor.aayla.models.ResponseDao;
import ralbelor.aayla.util.StringUtil;
import ralbelor.aayla.util.RalbeLorSharedPrefs;
import ralbelor.aayla.util.UiUtil;

/**
 * Entry screen: handles phone login and forwards notification data to sign in
 */

public class IntroActivity extends AppCompatActivity {
    private static final String TAG = "IntroActivity";

    /**
     * onActivityResult compares against this request code, 99, to pick out the AccountKit login
     * result.
     */
    public static int APP_REQUEST_CODE = 99;
    /**
     * Stays null unless a notification lookup starts; onCreate checks it to decide whether to
     * launch at once or wait for the lookup callback to launch.
     */
    private DatabaseReference mFirebaseDatabaseReference;


    private ResponseDao mResponseDao;
    /**
     * Built in onCreate and registered only from onResume to onPause, so its snackbars appear only
     * while this screen is in front.
     */
    private BroadcastReceiver onNotice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // Must run before onLoginPhone or getCurrentAccount use AccountKit; it runs on every
        // create.
        AccountKit.initialize(getApplicationContext());

        //Firebase
        //To get the data from notifications
        if(getIntent().hasExtra("fcm_message_type"))
        {
            // The message type picks which node to read; any other type starts no lookup, so the
            // plain launch further down runs.
            if(getIntent().getStringExtra("fcm_message_type").equals("CHAT_MESSAGE"))
            {
                this.mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();
                // For questionId q1 and response_id r7 this gives /q1/r7, so the read targets
                // response/q1/r7.
                String rid="/" + getIntent().getStringExtra("questionId") + "/" +
                    getIntent().getStringExtra("response_id");
                //fetching the response the notification refers to
                this.mFirebaseDatabaseReference.child("response" + rid).addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                Response response = dataSnapshot.getValue(Response.class);
                                // A missing node gives null, and then the plain launch runs.
                                if (response != null) {
                                    IntroActivity.this.launchStartActivity(response);

                                } else {
                                    IntroActivity.this.launchStartActivity();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // A cancelled read still launches, without the record, so the user
                                // is not left on this screen.
                                Log.w(TAG, "getUser:onCancelled", databaseError.toException());
                                IntroActivity.this.launchStartActivity();
                            }
                        });
            }else if(getIntent().getStringExtra("fcm_message_type").equals("RESPONSE_MESSAGE"))
            {
                // Setting the reference here also stops the plain launch further down; for
                // questionId q1 the read targets question/q1.
                this.mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();
                // The path is question/<questionId>: the question that was responded to.
                String qid="/"+ getIntent().getStringExtra("questionId");
                //fetching the question the notification refers to
                this.mFirebaseDatabaseReference.child("question" + qid).addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // A node that maps to a Question is later put on the
                                // SignInActivity intent under the key question.
                                Question question = dataSnapshot.getValue(Question.class);
                                if (question != null) {
                                    IntroActivity.this.launchStartActivity(question);

                                } else {
                                    IntroActivity.this.launchStartActivity();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Log.w(TAG, "getUser:onCancelled", databaseError.toException());
                                IntroActivity.this.launchStartActivity();
                            }
                        });

            }
        }
        // A launch without one of the lookups above; a lookup launches when it finishes.
        if (mFirebaseDatabaseReference == null) {
            launchStartActivity();
        }

        // Passes the message extra of each received broadcast to UiUtil.logAndSnack, together with
        // the root content view and this TAG.
        onNotice = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("message");

                UiUtil.logAndSnack(findViewById(android.R.id.content), IntroActivity.TAG, message);

            }
        };

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only local broadcasts whose action matches this exact string reach onNotice.
        IntentFilter filter = new IntentFilter("ralbelor.ralbelor.MyFirebaseMessagingService");
        LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
    }

    /**
     * Uses the same first-start check as the other overloads; only the non-first-start branch
     * forwards the response.
     */
    private void launchStartActivity(final Response response) {
        //Is this a first start?
        if (RalbeLorSharedPrefs.isFirstStart(getApplicationContext())) {
            Log.i(TAG, "first started");
            // On a first start the fetched response is not handed to login; after login,
            // onActivityResult calls the one-argument setPhoneNumberAndGo, so SignInActivity gets
            // no response extra.
            onLoginPhone(findViewById(android.R.id.content));

        } else {
            //Set the phone number of un-named user to the phone number saved on the device
            String phoneNumber = RalbeLorSharedPrefs.getUserPhoneNumber(getApplicationContext());
            setPhoneNumberAndGo(phoneNumber,response);
        }
    }
    /**
     * Question variant of the launch; it differs only in forwarding the question on a non-first
     * start.
     */
    private void launchStartActivity(final Question question) {
        //Is this a first start?
        if (RalbeLorSharedPrefs.isFirstStart(getApplicationContext())) {
            Log.i(TAG, "first started");
            onLoginPhone(findViewById(android.R.id.content));

        } else {
            //Set the phone number of un-named user to the phone number saved on the device
            String phoneNumber = RalbeLorSharedPrefs.getUserPhoneNumber(getApplicationContext());
            setPhoneNumberAndGo(phoneNumber,question);
        }
    }
    /**
     * Used when there is no notification record: no matching extras, a node that maps to null, or
     * a cancelled read.
     */
    private void launchStartActivity() {
        //Is this a first start?
        if (RalbeLorSharedPrefs.isFirstStart(getApplicationContext())) {
            Log.i(TAG, "first started");
            onLoginPhone(findViewById(android.R.id.content));

        } else {
            //Set the phone number of un-named user to the phone number saved on the device
            String phoneNumber = RalbeLorSharedPrefs.getUserPhoneNumber(getApplicationContext());
            setPhoneNumberAndGo(phoneNumber);
        }
    }
    /**
     * Opens AccountKit phone login with an access-token response type; the result comes back to
     * onActivityResult under APP_REQUEST_CODE.
     */
    public void onLoginPhone(View view) {
        final Intent intent = new Intent(this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        LoginType.PHONE,
                        AccountKitActivity.ResponseType.TOKEN);
        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());
        startActivityForResult(intent, APP_REQUEST_CODE);
    }
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == APP_REQUEST_CODE) { // confirm that this response matches your request
            // Reads the login result from the extra key account_kit_log_in_result. An error is
            // checked before cancellation, and only a result with neither goes on to fetch the
            // account.
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            if (loginResult.getError() != null) {
                //show the error
                UiUtil.logAndToast(this, TAG, "Error logging in for user: " + loginResult.getError(), "Error logging in: " + loginResult.getError().getErrorType());
            } else if (loginResult.wasCancelled()) {
                UiUtil.logAndToast(this, TAG, "login cancelled");
            } else {
                //User has logged in, see if phone number was obtained from AccountKit
                AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                    @Override
                    public void onSuccess(Account account) {
                        // The account's phone number is turned into text and passed through
                        // StringUtil.cleanPhoneNumber before it is stored.
                        PhoneNumber phone = account.getPhoneNumber();
                        String phoneNumberString = phone.toString();
                        Log.i(TAG, "Phone number obtained from Facebook is " + phoneNumberString);

                        //Store the number and go to sign in
                        String cleanedPhoneNumber = StringUtil.cleanPhoneNumber(phoneNumberString);
                        setPhoneNumberAndGo(cleanedPhoneNumber);

                    }

                    @Override
                    public void onError(final AccountKitError error) {
                        // On failure only a toast appears, and no next screen starts.
                        UiUtil.logAndToast(IntroActivity.this, TAG, "Error getting the current account for user, AccountKitError: " + error, "Error obtaining account info for user");
                    }
                });
            }

        }

    }
    /**
     * Stores the number and clears the first-start flag, so later launches skip phone login and
     * reuse the number, then opens SignInActivity.
     */
    private void setPhoneNumberAndGo(String phoneNumber) {
        RalbeLorSharedPrefs.setUserPhoneNumber(this, phoneNumber);
        RalbeLorSharedPrefs.setFirstStart(getApplicationContext(), false);
        Intent signInIntent = SignInActivity.newIntent(this.getApplicationContext());
        startActivity(signInIntent);
        Log.i(TAG, "Phone number set, wait for Firebase login before going to Monitor");
    }
    /**
     * Works like the one-argument version but also wraps the response with Parceler under the
     * extra key response.
     */
    private void setPhoneNumberAndGo(String phoneNumber, Response response) {
        RalbeLorSharedPrefs.setUserPhoneNumber(this, phoneNumber);
        RalbeLorSharedPrefs.setFirstStart(getApplicationContext(), false);
        Intent signInIntent = SignInActivity.newIntent(this.getApplicationContext());
        signInIntent.putExtra("response", Parcels.wrap(response));
        startActivity(signInIntent);
        Log.i(TAG, "Phone number set, wait for Firebase login before going to Monitor");
    }
    /**
     * Works like the one-argument version but also wraps the question with Parceler under the
     * extra key question.
     */
    private void setPhoneNumberAndGo(String phoneNumber, Question question) {
        RalbeLorSharedPrefs.setUserPhoneNumber(this, phoneNumber);
        RalbeLorSharedPrefs.setFirstStart(getApplicationContext(), false);
        Intent signInIntent = SignInActivity.newIntent(this.getApplicationContext());
        signInIntent.putExtra("question", Parcels.wrap(question));
        startActivity(signInIntent);
        Log.i(TAG, "Phone number set, wait for Firebase login before going to Monitor");
    }
}
