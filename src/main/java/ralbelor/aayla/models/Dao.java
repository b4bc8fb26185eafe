package ralbelor.aayla.models;

import android.support.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the models of one path. The model class comes from the subclass's type
 * argument, e.g. User for UserDao extends Dao&lt;User&gt;.
 */
public abstract class Dao<T extends Model> {

    public interface QueryDataFetchedListener<T> {
        void onDataFetched(List<T> models);

        void onError(DatabaseError databaseError);
    }

    public interface DataFetchedListener<T> {
        void onDataFetched(String id, @Nullable T model);

        void onError(String key, DatabaseError databaseError);
    }

    public interface CompletionListener {
        void onCompletion(@Nullable DatabaseError databaseError);
    }

    protected final String mModelPath;
    protected final DatabaseReference mDatabaseReference;
    private final Class<T> mModelClass;

    @SuppressWarnings("unchecked")
    public Dao(String modelPath, DatabaseReference databaseReference) {
        mModelPath = modelPath;
        mDatabaseReference = databaseReference;
        mModelClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
    }

    /**
     * The path under the database root where the models of this path are stored.
     */
    protected String getPath(String modelPath) {
        return modelPath;
    }

    /**
     * Reads the query once and hands on each child as a model, with its key as id.
     */
    protected void fetch(Query query, final QueryDataFetchedListener<T> listener) {
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<T> models = new ArrayList<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    T model = child.getValue(mModelClass);
                    model.setId(child.getKey());
                    models.add(model);
                }
                listener.onDataFetched(models);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onError(databaseError);
            }
        });
    }

    /**
     * Reads &lt;modelPath&gt;/&lt;id&gt; once; the listener gets the model, or null when there is none.
     */
    protected void fetch(final String id, final DataFetchedListener<T> listener) {
        mDatabaseReference.child(getPath(mModelPath)).child(id)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        T model = dataSnapshot.getValue(mModelClass);
                        if (model != null) {
                            model.setId(dataSnapshot.getKey());
                        }
                        listener.onDataFetched(id, model);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onError(id, databaseError);
                    }
                });
    }

    public abstract void insert(T model, CompletionListener listener);

    /**
     * Writes the model over &lt;modelPath&gt;/&lt;id&gt;, or inserts it when it has no id yet.
     */
    public void upsert(T model, final CompletionListener listener) {
        if (model.getId() == null) {
            insert(model, listener);
            return;
        }
        mDatabaseReference.child(getPath(mModelPath)).child(model.getId()).setValue(model.toMap(),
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
