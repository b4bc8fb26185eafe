/*
 * Stores and looks up question likes under the "questionlike" node. findQuestionLike filters on
 * the mergeId child, so the lookup key is the merge id despite the parameter name. insert assigns
 * a fresh push key as the like's id before writing its map asynchronously.
 */
package ralbelor.aayla.models;

import android.util.Log;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import java.util.Map;

public class QuestionLikeDao extends Dao<QuestionLike> {


    // Constants
    static final String MODEL_PATH = "questionlike";
    private static final String TAG = "questionlikedao";

    public QuestionLikeDao(DatabaseReference databaseReference) {
        super(MODEL_PATH, databaseReference);
    }

    public void findQuestionLike(final String qid, final QueryDataFetchedListener<QuestionLike> listener) {
        // Only children whose mergeId equals the argument exactly match, and the result or any
        // DatabaseError reaches the listener through the inherited fetch.
        Query query = mDatabaseReference.child(mModelPath)
                .orderByChild("mergeId").equalTo(qid);
        Log.d(TAG, "before fetch");
        fetch(query, listener);
        Log.d(TAG, "after fetch");

    }
    @Override
    public void insert(final QuestionLike model, final  CompletionListener listener) {
        DatabaseReference ref = mDatabaseReference.child(getPath(mModelPath)).push();
        model.setId(ref.getKey());
        Map<String, Object> modelMap = model.toMap();

        ref.setValue(modelMap, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError,
                                   DatabaseReference databaseReference) {
                // The listener may be null, in which case the outcome of the write is not
                // reported.
                if (listener != null) {
                    listener.onCompletion(databaseError);
                }
            }
        });
    }
}
