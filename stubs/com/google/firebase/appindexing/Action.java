/*
 * Stand-in for Firebase App Indexing (not served): a user action on an object of the app (for
 * example viewing a message), logged with FirebaseUserActions.
 */
package com.google.firebase.appindexing;

public final class Action {
    private final String mType;
    private final String mObjectName;
    private final String mObjectUrl;
    private final boolean mUpload;

    private Action(String type, String objectName, String objectUrl, boolean upload) {
        mType = type;
        mObjectName = objectName;
        mObjectUrl = objectUrl;
        mUpload = upload;
    }

    @Override
    public String toString() {
        return mType + "(" + mObjectName + ", " + mObjectUrl + ", upload=" + mUpload + ")";
    }

    public static class Builder {
        public static final String VIEW_ACTION = "ViewAction";

        private final String mType;
        private String mObjectName;
        private String mObjectUrl;
        private boolean mUpload = true;

        public Builder(String type) {
            mType = type;
        }

        public Builder setObject(String name, String url) {
            mObjectName = name;
            mObjectUrl = url;
            return this;
        }

        public Builder setMetadata(Metadata.Builder metadata) {
            mUpload = metadata.mUpload;
            return this;
        }

        public Action build() {
            return new Action(mType, mObjectName, mObjectUrl, mUpload);
        }
    }

    public static class Metadata {
        private Metadata() {
        }

        public static class Builder {
            private boolean mUpload = true;

            public Builder setUpload(boolean upload) {
                mUpload = upload;
                return this;
            }
        }
    }
}
