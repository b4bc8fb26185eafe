/*
 * Part of the stand-in for the Firebase Realtime Database (not served): the placeholder that the
 * database replaces with its own time when a write is applied.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
