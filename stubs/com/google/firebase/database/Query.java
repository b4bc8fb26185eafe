/*
 * Part of the stand-in for the Firebase Realtime Database (not served): a read of one location,
 * optionally ordered by a child (nested paths such as "usersTargeted/<uid>" too) and filtered by
 * equalTo, with one-time and live listeners.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final Repo mRepo;
    final String mPath;
    private final String mOrderByChild;
    private final boolean mHasEqualTo;
    private final Object mEqualTo;

    Query(Repo repo, String path, String orderByChild, boolean hasEqualTo, Object equalTo) {
        mRepo = repo;
        mPath = path;
        mOrderByChild = orderByChild;
        mHasEqualTo = hasEqualTo;
        mEqualTo = equalTo;
    }

    /**
     * Firebase throws when a query is given a second orderBy; this stub just replaces the ordering
     * child.
     */
    public Query orderByChild(String path) {
        return new Query(mRepo, mPath, path, mHasEqualTo, mEqualTo);
    }

    public Query equalTo(String value) {
        return new Query(mRepo, mPath, mOrderByChild, true, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(mRepo, mPath);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        mRepo.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(getRef(), evaluate()));
            }
        });
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mRepo.add(new Repo.Registration(this, listener, null));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mRepo.add(new Repo.Registration(this, null, listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        mRepo.remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        mRepo.remove(listener);
    }

    /** The data this query sees now: the node, or its matching children in query order. */
    Object evaluate() {
        Object node = mRepo.read(mPath);
        if (mOrderByChild == null && !mHasEqualTo) return node;
        if (!(node instanceof Map)) return null;
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> entry : Repo.cast(node).entrySet()) {
            if (!mHasEqualTo || Objects.equals(orderValue(entry), mEqualTo)) children.add(entry);
        }
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int byValue = Repo.compareValues(orderValue(a), orderValue(b));
                return byValue != 0 ? byValue : Repo.KEY_ORDER.compare(a.getKey(), b.getKey());
            }
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : children) result.put(entry.getKey(), entry.getValue());
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        return mOrderByChild == null ? child.getKey() : Repo.child(child.getValue(), mOrderByChild);
    }
}
