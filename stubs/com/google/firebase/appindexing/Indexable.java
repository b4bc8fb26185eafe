/*
 * Stand-in for Firebase App Indexing (not served): an item for the on-device index, made by the
 * builders in builders.Indexables. Two indexables with the same URL are the same index entry.
 */
package com.google.firebase.appindexing;

public interface Indexable {
}
