/*
 * Part of the stand-in for Firebase Authentication (not served): the signed-in user.
 */
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String mUid;
    private final String mDisplayName;
    private final Uri mPhotoUrl;

    FirebaseUser(String uid, String displayName, Uri photoUrl) {
        mUid = uid;
        mDisplayName = displayName;
        mPhotoUrl = photoUrl;
    }

    public String getUid() {
        return mUid;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl;
    }
}
