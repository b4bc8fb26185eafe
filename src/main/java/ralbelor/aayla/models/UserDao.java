/*
 * Stores User records in a Firebase Realtime Database on top of Dao. insert pushes a new child
 * under a generated key and writes the user's map. upsert first fetches by userId: if nothing
 * comes back it falls through to insert, otherwise it writes the map plus a server timestamp with
 * updateChildren. findUser queries the children whose userId equals a given value, and
 * findExistingUsers passes those results on. Completion listeners receive the DatabaseError from
 * Firebase.
 */
package ralbelor.aayla.models;

import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.gson.internal.$Gson$Preconditions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDao extends Dao<User> {
    /**
     * This value is passed to the Dao constructor as the model path.
     */
    static final String MODEL_PATH = "User";

    private static final String TAG = "UserDao";

    public UserDao(DatabaseReference databaseReference) {
        super(MODEL_PATH, databaseReference);
    }

    @Override
    public void upsert(
            final User user,
            @Nullable final CompletionListener listener) {
        update(user, listener, true);
    }

    private void update(
            final User user,
            @Nullable final CompletionListener listener,
            final boolean removeExtraWatchers) {
        // A null userId stops the method here, before the fetch or any write starts.
        $Gson$Preconditions.checkNotNull(user.getUserId());
        final Map<String, Object> updateChildren = new HashMap<>();
        final Map<String, Object> userMap = user.toMap();
        // Firebase replaces this placeholder with the server's time when the write is applied.
        userMap.put("updatedAt", ServerValue.TIMESTAMP);
        // The key is a multi-path location: for model path User and id k1 it is User/k1, and
        // updateChildren replaces only that child with userMap.
        updateChildren.put(mModelPath + "/" + user.getId(), userMap);

        fetch(user.getUserId(), new DataFetchedListener<User>() {
            @Override
            public void onDataFetched(String id, @Nullable User oldUser) {
                // The prepared updateChildren map is dropped in this branch; insert builds its own
                // map without updatedAt and assigns a new pushed key as the id.
                if (oldUser == null) {
                    // no user created yet for this id
                    // just insert instead then
                    insert(user, listener);
                } else {
                    mDatabaseReference.updateChildren(updateChildren,
                            new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError,
                                                       DatabaseReference databaseReference) {
                                    if (listener != null) {
                                        listener.onCompletion(databaseError);
                                    }
                                }
                            });
                }
            }

            @Override
            public void onError(String key, DatabaseError databaseError) {
                if (listener != null) {
                    listener.onCompletion(databaseError);
                }
            }
        });
    }


    public void findUser(String uId, final QueryDataFetchedListener<User> listener) {
        // This matches every child whose userId equals uId, so duplicate records all come back in
        // the list.
        Query query = mDatabaseReference.child(mModelPath).orderByChild("userId").equalTo(uId);
        Log.d(TAG, "before fetch");
        this.fetch(query, listener);
        Log.d(TAG, "after fetch");
    }

    /**
     * listener is called without a null check, so callers must pass one.
     */
    public void findExistingUsers(final String uId, final QueryDataFetchedListener<User> listener) {
        findUser(uId, new QueryDataFetchedListener<User>() {
            @Override
            public void onDataFetched(List<User> models) {
                listener.onDataFetched(models);
            }

            @Override
            public void onError(DatabaseError databaseError) {
                listener.onError(databaseError);
            }
        });
    }

    @Override
    public void insert( final User model, final CompletionListener listener) {
        String uId = model.getUserId();
        $Gson$Preconditions.checkNotNull(uId);
        // push creates a new child whose unique key Firebase generates on the client, so no round
        // trip is needed before the key is known.
        DatabaseReference newRef = mDatabaseReference
                .child(getPath(mModelPath))
                .push();

        String key = newRef.getKey();
        // set the id from the key to the model stored
        model.setId(key);
        model.setUid(model.getUserId());

        Map<String, Object> modelMap = model.toMap();

        newRef.setValue(modelMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError,
                                   DatabaseReference databaseReference) {
                // The listener is optional here, and a null DatabaseError is passed on unchanged.
                if (listener != null) listener.onCompletion(databaseError);
            }
        });
    }
}
