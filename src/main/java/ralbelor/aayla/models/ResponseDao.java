/*
 * Reads and writes responses under the "response" node. Lookups are scoped to one question's child
 * node and then filtered on "id". insert gives the model a push key as its id and writes its map
 * asynchronously, reporting any error to an optional listener.
 */
package ralbelor.aayla.models;

import android.util.Log;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import java.util.Map;

public class ResponseDao extends Dao<Response>{
    // Constants
    static final String MODEL_PATH = "response";
    private static final String TAG = "responseDao";

    public ResponseDao(DatabaseReference databaseReference) {
        super(MODEL_PATH, databaseReference);
    }

    public void findResponse(final String qid, final String rid, final QueryDataFetchedListener<Response> listener) {
        // The path is joined with a slash, so qid "q1" with rid "r7" searches "response/q1" for
        // children whose id equals "r7".
        Query query = mDatabaseReference.child(mModelPath+"/"+qid)
                .orderByChild("id").equalTo(rid);
        Log.d(TAG, "before fetch");
        fetch(query, listener);
        Log.d(TAG, "after fetch");

    }
    @Override
    public void insert(final Response model, final  CompletionListener listener) {
        DatabaseReference ref = mDatabaseReference.child(getPath(mModelPath)).push();
        // The caller's model keeps the new key as its id after this call returns.
        model.setId(ref.getKey());
        Map<String, Object> modelMap = model.toMap();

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
