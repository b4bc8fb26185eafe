/*
 * Part of the stand-in for the Firebase Realtime Database (not served): a location in the tree,
 * with writes, removal and push keys that sort in creation order.
 */
package com.google.firebase.database;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int[] sLastRandomChars = new int[12];
    private static long sLastPushTime;

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(Repo repo, String path) {
        super(repo, path, null, false, null);
    }

    /**
     * Firebase's child throws DatabaseException for paths holding '.', '#', '$', '[' or ']'; this
     * stub joins any segments and only skips empty ones.
     */
    public DatabaseReference child(String path) {
        StringBuilder joined = new StringBuilder(mPath);
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return new DatabaseReference(mRepo, joined.toString());
    }

    public DatabaseReference push() {
        return child(nextPushKey());
    }

    public String getKey() {
        return mPath.isEmpty() ? null : mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        write(Collections.singletonMap(mPath, value), listener);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(child(entry.getKey()).mPath, entry.getValue());
        }
        write(values, listener);
    }

    public void removeValue() {
        setValue(null);
    }

    private void write(Map<String, Object> values, final CompletionListener listener) {
        mRepo.write(values);
        if (listener != null) {
            // The listener is posted right after the in-memory write, always with a null error;
            // Firebase calls it once the server has committed the write.
            mRepo.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null, DatabaseReference.this);
                }
            });
        }
    }

    /** 8 characters of time, then 12 random ones, counted up when the time repeats. */
    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now <= sLastPushTime) {
            int at = sLastRandomChars.length - 1;
            while (at > 0 && sLastRandomChars[at] == 63) sLastRandomChars[at--] = 0;
            sLastRandomChars[at]++;
            now = sLastPushTime;
        } else {
            for (int i = 0; i < sLastRandomChars.length; i++) sLastRandomChars[i] = RANDOM.nextInt(64);
            sLastPushTime = now;
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) key[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 0; i < sLastRandomChars.length; i++) key[8 + i] = PUSH_CHARS.charAt(sLastRandomChars[i]);
        return new String(key);
    }
}
