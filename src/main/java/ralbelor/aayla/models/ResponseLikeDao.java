/*
 * Stores and finds response likes under the "responselike" node. findResponseLike filters on the
 * mergeId child and passes the query to the inherited fetch. insert assigns a fresh push key as
 * the like's id, then writes its map without waiting for completion.
 */
package ralbelor.aayla.models;

import android.util.Log;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import java.util.Map;

public class ResponseLikeDao extends Dao<ResponseLike> {


        // Constants
        static final String MODEL_PATH = "responselike";
        private static final String TAG = "responselikedao";

        public ResponseLikeDao(DatabaseReference databaseReference) {
            super(MODEL_PATH, databaseReference);
        }

        public void findResponseLike(final String qid, final QueryDataFetchedListener<ResponseLike> listener) {
            // Despite the parameter name, the value is compared against mergeId, so callers must
            // pass the merge id, and only an exact string match counts.
            Query query = mDatabaseReference.child(mModelPath)
                    .orderByChild("mergeId").equalTo(qid);
            Log.d(TAG, "before fetch");
            fetch(query, listener);
            Log.d(TAG, "after fetch");

        }
        @Override
        public void insert(final ResponseLike model, final  CompletionListener listener) {
        DatabaseReference ref = mDatabaseReference.child(getPath(mModelPath)).push();
        model.setId(ref.getKey());
        Map<String, Object> modelMap = model.toMap();

        ref.setValue(modelMap, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError,
                                   DatabaseReference databaseReference) {
                // A null listener means the outcome of the write, including any DatabaseError, is
                // not reported.
                if (listener != null) {
                    listener.onCompletion(databaseError);
                }
            }
        });
    }
}
