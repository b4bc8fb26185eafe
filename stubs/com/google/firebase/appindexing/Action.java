/*
 * Stand-in for Firebase App Indexing (not served): a user action on an object of the app (for
 * example viewing a message), logged with FirebaseUserActions.
 */
package com.google.firebase.appindexing;

public final class Action {
    private Action() {
    }

    public static class Builder {
        public static final String VIEW_ACTION = "ViewAction";

        public Builder(String type) {
        }

        public Builder setObject(String name, String url) {
            return this;
        }

        public Builder setMetadata(Metadata.Builder metadata) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }

    public static class Metadata {
        private Metadata() {
        }

        public static class Builder {
            public Builder setUpload(boolean upload) {
                return this;
            }
        }
    }
}
