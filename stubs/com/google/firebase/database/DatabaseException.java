/*
 * Part of the stand-in for the Firebase Realtime Database (not served).
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
