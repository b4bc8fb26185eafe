/*
 * Writes trending entries under the "trending" node with server-side creation times. insert
 * differs from the other Dao classes by putting the push key and the timestamp into the map rather
 * than onto the model.
 */
package ralbelor.aayla.models;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;

import java.util.Map;

public class TrendingDao extends Dao<Trending> {

    // Constants
    static final String MODEL_PATH = "trending";
    private static final String TAG = "TrendingDao";
    final String FIELD_CREATED_AT = "createdAt";

    public TrendingDao(DatabaseReference databaseReference) {
        super(MODEL_PATH, databaseReference);
    }
    @Override
    public void insert(Trending model, final  CompletionListener listener) {
        DatabaseReference ref = mDatabaseReference
                .child(getPath(mModelPath))
                .push();
        // Nothing here sets the model's id, so the generated key reaches only the stored map,
        // under "id".
        Map<String, Object> modelMap = model.toMap();
        // Both puts come after toMap, so they replace any createdAt or id entries that toMap
        // returned.
        modelMap.put(FIELD_CREATED_AT, ServerValue.TIMESTAMP);
        modelMap.put("id", ref.getKey());
        ref.setValue(modelMap, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError,
                                   DatabaseReference databaseReference) {
                if (listener != null) {
                    listener.onCompletion(databaseError);
                }
            }
        });
    }
}
