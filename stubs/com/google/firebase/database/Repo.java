/*
 * Part of the stand-in for the Firebase Realtime Database (not served): the data tree of one app
 * process, kept in memory, and the listeners on it. Objects are stored as Firebase stores them
 * (bean properties and public fields, mapped by Jackson); listeners are called later on the main
 * thread, as Firebase calls them.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class Repo {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.PUBLIC_ONLY);

    /** Firebase's key order: integer keys first, by value, then the other keys as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Long ia = asIndex(a), ib = asIndex(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null || ib != null) return ia != null ? -1 : 1;
            return a.compareTo(b);
        }
    };

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> mRegistrations = new ArrayList<>();
    private Object mRoot;

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    static Object child(Object node, String path) {
        for (String key : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    synchronized Object read(String path) {
        return child(mRoot, path);
    }

    void post(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    /** Writes each value at its path (null removes), then tells the listeners what changed. */
    synchronized void write(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            mRoot = set(mRoot, segments(entry.getKey()), 0, toTree(entry.getValue()));
        }
        for (Registration registration : mRegistrations) {
            if (registration.mChildListener != null) registration.update();
        }
        for (Registration registration : mRegistrations) {
            if (registration.mValueListener != null) registration.update();
        }
    }

    synchronized void add(Registration registration) {
        mRegistrations.add(registration);
        registration.update();
    }

    synchronized void remove(Object listener) {
        for (int i = mRegistrations.size() - 1; i >= 0; i--) {
            Registration registration = mRegistrations.get(i);
            if (registration.mValueListener == listener || registration.mChildListener == listener) {
                mRegistrations.remove(i);
            }
        }
    }

    synchronized boolean isRegistered(Registration registration) {
        return mRegistrations.contains(registration);
    }

    /** Copies the nodes along the path, so snapshots already handed out never change. */
    private static Object set(Object node, String[] path, int at, Object value) {
        if (at == path.length) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) copy.putAll(cast(node));
        Object child = set(copy.get(path[at]), path, at + 1, value);
        if (child == null) {
            copy.remove(path[at]);
        } else {
            copy.put(path[at], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** A Java value as Firebase keeps it: maps of children, Strings, Longs, Doubles, Booleans. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && Math.abs(number) < 9.0E18
                    ? (Object) ((Number) value).longValue() : (Object) number;
        }
        Map<String, Object> children = new LinkedHashMap<>();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // Firebase fills this placeholder with the server's time when the write reaches the
            // server; this stub stores the device clock at the moment of the write.
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) {
                return System.currentTimeMillis();
            }
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Firebase throws DatabaseException for keys holding '.', '#', '$', '/', '[' or
                // ']'; here any key is stored as given, so a key with '/' lands where child paths
                // cannot reach it.
                children.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                children.put(String.valueOf(children.size()), item);
            }
        } else {
            return toTree(MAPPER.convertValue(value, Object.class));
        }
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            Object child = toTree(entry.getValue());
            if (child != null) node.put(entry.getKey(), child);
        }
        return node.isEmpty() ? null : node;
    }

    /** Reads a node into the given class, turning index-keyed children into lists as Firebase does. */
    static <T> T toObject(Object node, Class<T> valueType) {
        if (node == null) return null;
        try {
            return MAPPER.convertValue(toPlain(node), valueType);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException("Can't convert to " + valueType.getName() + ": " + e.getMessage());
        }
    }

    private static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = cast(node);
        long max = -1;
        for (String key : map.keySet()) {
            Long index = asIndex(key);
            if (index == null || index < 0) {
                max = Long.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max < 2L * map.size()) {
            List<Object> list = new ArrayList<>();
            for (long i = 0; i <= max; i++) list.add(toPlain(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> plain = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            plain.put(entry.getKey(), toPlain(entry.getValue()));
        }
        return plain;
    }

    private static Long asIndex(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? value : null;
    }

    /** Firebase's value order for orderByChild: null, booleans, numbers, strings, then objects. */
    static int compareValues(Object a, Object b) {
        int rankA = rank(a), rankB = rank(b);
        if (rankA != rankB) return Integer.compare(rankA, rankB);
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object node) {
        return (Map<String, Object>) node;
    }

    /** One listener on one query, with what it was last told, so only changes reach it. */
    static final class Registration {
        final Query mQuery;
        final ValueEventListener mValueListener;
        final ChildEventListener mChildListener;
        private Map<String, Object> mLastChildren = new LinkedHashMap<>();
        private Object mLastValue;
        private boolean mTold;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            mQuery = query;
            mValueListener = valueListener;
            mChildListener = childListener;
        }

        void update() {
            Object value = mQuery.evaluate();
            if (mValueListener != null) {
                if (mTold && Objects.equals(value, mLastValue)) return;
                mTold = true;
                mLastValue = value;
                final DataSnapshot snapshot = new DataSnapshot(mQuery.getRef(), value);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        mValueListener.onDataChange(snapshot);
                    }
                });
            } else {
                Map<String, Object> children = value instanceof Map ? cast(value) : new LinkedHashMap<String, Object>();
                tellChildEvents(children);
                mLastChildren = children;
            }
        }

        /** Child events that turn the list last told into the new one, each with its previous key. */
        private void tellChildEvents(Map<String, Object> children) {
            final List<String> keys = new ArrayList<>(mLastChildren.keySet());
            for (String key : new ArrayList<>(keys)) {
                if (!children.containsKey(key)) {
                    keys.remove(key);
                    final DataSnapshot removed = snapshot(key, mLastChildren.get(key));
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            mChildListener.onChildRemoved(removed);
                        }
                    });
                }
            }
            String previous = null;
            int position = 0;
            for (Map.Entry<String, Object> entry : children.entrySet()) {
                final String key = entry.getKey();
                final String previousKey = previous;
                final DataSnapshot snapshot = snapshot(key, entry.getValue());
                int at = keys.indexOf(key);
                if (at < 0) {
                    keys.add(position, key);
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            mChildListener.onChildAdded(snapshot, previousKey);
                        }
                    });
                } else {
                    if (!Objects.equals(mLastChildren.get(key), entry.getValue())) {
                        deliver(new Runnable() {
                            @Override
                            public void run() {
                                mChildListener.onChildChanged(snapshot, previousKey);
                            }
                        });
                    }
                    if (at != position) {
                        keys.remove(at);
                        keys.add(position, key);
                        deliver(new Runnable() {
                            @Override
                            public void run() {
                                mChildListener.onChildMoved(snapshot, previousKey);
                            }
                        });
                    }
                }
                previous = key;
                position++;
            }
        }

        private DataSnapshot snapshot(String key, Object value) {
            return new DataSnapshot(mQuery.getRef().child(key), value);
        }

        /** Runs the event on the main thread unless the listener was removed in the meantime. */
        private void deliver(final Runnable event) {
            final Repo repo = mQuery.mRepo;
            repo.post(new Runnable() {
                @Override
                public void run() {
                    if (repo.isRegistered(Registration.this)) event.run();
                }
            });
        }
    }
}
