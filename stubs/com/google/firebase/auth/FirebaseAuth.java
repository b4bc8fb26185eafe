/*
 * Stand-in for Firebase Authentication (a sign-in service, not served): signs in with a Google ID
 * token and keeps the signed-in user for the app process. The user is read from the token's
 * claims (sub as uid, name, picture), as Firebase reads them.
 */
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAuth {
    private static FirebaseAuth sInstance;
    private final FirebaseApp mApp;
    private FirebaseUser mCurrentUser;

    private FirebaseAuth(FirebaseApp app) {
        mApp = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null || sInstance.mApp != FirebaseApp.getInstance()) {
            sInstance = new FirebaseAuth(FirebaseApp.getInstance());
        }
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String[] parts = credential.mIdToken.split("\\.");
            JSONObject claims = new JSONObject(new String(
                    Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8"));
            String picture = claims.optString("picture", null);
            mCurrentUser = new FirebaseUser(claims.getString("sub"), claims.optString("name", null),
                    picture == null ? null : Uri.parse(picture));
            return Tasks.forResult(new AuthResult(mCurrentUser));
        } catch (JSONException | RuntimeException | java.io.UnsupportedEncodingException e) {
            return Tasks.forException(new FirebaseAuthException(
                    "The supplied auth credential is malformed: " + e.getMessage()));
        }
    }
}
