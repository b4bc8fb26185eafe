/*
 * Reads and writes question records under the "question" node of a Firebase Realtime Database
 * through the generic Dao base. Lookups build an equality query on the "id" child and hand it to
 * the inherited fetch. findExistingQuestion relays through findQuestion without changing anything.
 * Inserts replace the model's id with a fresh push key, add a server timestamp and write
 * asynchronously.
 */
package ralbelor.aayla.models;

import android.util.Log;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.gson.internal.$Gson$Preconditions;

import java.util.List;
import java.util.Map;

public class QuestionDao extends Dao<Question> {

    // Constants
    static final String MODEL_PATH = "question";
    private static final String TAG = "QuestionDao";

    public QuestionDao(DatabaseReference databaseReference) {
        super(MODEL_PATH, databaseReference);
    }

    public void findQuestion(final String qid, QueryDataFetchedListener<Question> listener) {
        // Only children whose "id" value equals qid exactly match, so an unknown id matches no
        // children.
        Query query = mDatabaseReference.child(mModelPath)
                .orderByChild("id").equalTo(qid);
        Log.d(TAG, "before fetch");
        fetch(query, listener);
        Log.d(TAG, "after fetch");

    }
    public void findExistingQuestion(final String qId, final QueryDataFetchedListener<Question> listener) {
        findQuestion(qId, new QueryDataFetchedListener<Question>() {
            @Override
            public void onDataFetched(List<Question> models) {
                listener.onDataFetched(models);
            }

            @Override
            public void onError(DatabaseError databaseError) {
                listener.onError(databaseError);
            }
        });
    }
    @Override
    public void insert(Question model, final  CompletionListener listener) {
        String qId = model.getId();
        // The model must already carry a non-null id, because a null one throws
        // NullPointerException before anything is written.
        $Gson$Preconditions.checkNotNull(qId);
        DatabaseReference ref = mDatabaseReference
                .child(getPath(mModelPath))
                .push();
        // push generates a new unique key on the client, and that key replaces the id checked
        // above, so the stored id and the database key agree.
        model.setId(ref.getKey());
        Map<String, Object> modelMap = model.toMap();
        // ServerValue.TIMESTAMP is a placeholder that the server swaps for its own clock in
        // milliseconds, and it overwrites any updatedAt value that toMap produced.
        modelMap.put("updatedAt", ServerValue.TIMESTAMP);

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
