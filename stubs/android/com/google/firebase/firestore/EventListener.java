// Stand-in for the Cloud Firestore client: in-memory collections and documents in the app process.
package com.google.firebase.firestore;

/**
 * Gets a query's snapshots: the current documents when attached, then each change.
 */
public interface EventListener<T> {

    void onEvent(T value, FirebaseFirestoreException error);
}
