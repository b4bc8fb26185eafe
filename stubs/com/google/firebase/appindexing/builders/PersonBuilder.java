/*
 * Stand-in for Firebase App Indexing (not served): builds a Person for the on-device index.
 */
package com.google.firebase.appindexing.builders;

public final class PersonBuilder extends IndexableBuilder<PersonBuilder> {
    public PersonBuilder setIsSelf(boolean isSelf) {
        return put("isSelf", isSelf);
    }
}
