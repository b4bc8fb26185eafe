/*
 * When the messaging token is refreshed, this fetches the new token and, if a Firebase user is
 * signed in, looks up that user's stored User record by uid through UserDao, writes the token into
 * it and saves it back under the User node. The lookup is asynchronous, so the save happens later
 * in the listener. The topic subscription at the end runs on every refresh, whether or not anyone
 * is signed in, and does not wait for the lookup. Every field is reassigned on each refresh, and
 * the listener reads mFirebaseDatabaseReference when it fires.
 */
package ralbelor.aayla.services;

import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

import ralbelor.aayla.models.Dao;
import ralbelor.aayla.models.User;
import ralbelor.aayla.models.UserDao;
import ralbelor.aayla.util.ErrorHandlingUtil;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    static final String USER_CHILD ="User";

    private static final String FRIENDLY_ENGAGE_TOPIC = "ralbelor_engage";
    private UserDao mUserDao;
    private static FirebaseAuth mFirebaseAuth;
    private static FirebaseUser mFirebaseUser;
    private DatabaseReference mFirebaseDatabaseReference;

    @Override
    public void onTokenRefresh() {
        //Get Updated InstanceID token.
        final String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "FCM Token refreshed");
        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();
        mUserDao = new UserDao(mFirebaseDatabaseReference);
        mFirebaseAuth = FirebaseAuth.getInstance();
        mFirebaseUser = mFirebaseAuth.getCurrentUser();
        // With no signed-in user the database is never touched and only the topic subscription
        // below runs.
        if (mFirebaseUser != null) {
            mUserDao.findExistingUsers(mFirebaseUser.getUid(), new Dao.QueryDataFetchedListener<User>() {
                @Override
                public void onDataFetched(List<User> data) {
                    // A null or empty result leaves the stored record unchanged, and when several
                    // users match only the first one gets the new token.
                    if (data != null && data.size() != 0) {
                        data.get(0).setToken(token);
                        // Writes the whole User object, not just its token, so for an id of "abc"
                        // the node at "User/abc" is replaced with this in-memory copy.
                        mFirebaseDatabaseReference.child(USER_CHILD + "/" + data.get(0).getId()).setValue(data.get(0));
                        Log.d(TAG, "updated the token");
                    }

                }
                @Override
                public void onError(DatabaseError databaseError) {
                    // A failed lookup is reported to the user and logged, and the token is not
                    // saved for this refresh.
                    ErrorHandlingUtil.logErrorAndToast(getApplicationContext(), TAG, "Error finding user", databaseError.toException());
                }
            });
        }
        // This call is reached right after the lookup starts, before its result arrives.
        FirebaseMessaging.getInstance().subscribeToTopic(FRIENDLY_ENGAGE_TOPIC);
    }
}
