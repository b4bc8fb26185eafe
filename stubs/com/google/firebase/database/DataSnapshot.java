/*
 * Part of the stand-in for the Firebase Realtime Database (not served): the data at a location
 * when it was read, mapped to objects as Firebase maps them.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference mRef;
    private final Object mValue;

    DataSnapshot(DatabaseReference ref, Object value) {
        mRef = ref;
        mValue = value;
    }

    public <T> T getValue(Class<T> valueType) {
        return Repo.toObject(mValue, valueType);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof Map) {
            for (Map.Entry<String, Object> entry : Repo.cast(mValue).entrySet()) {
                children.add(new DataSnapshot(mRef.child(entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return mValue instanceof Map ? ((Map<?, ?>) mValue).size() : 0;
    }

    public String getKey() {
        return mRef.getKey();
    }

    public DatabaseReference getRef() {
        return mRef;
    }
}
