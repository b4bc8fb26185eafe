/*
 * Part of the stand-in for the Firebase Realtime Database (not served): a failed read or write.
 * The in-memory tree has no rules and no network, so nothing fails there.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String mMessage;

    private DatabaseError(String message) {
        mMessage = message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + mMessage);
    }
}
