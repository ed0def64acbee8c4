// Stand-in for the Firebase Realtime Database client: an in-memory tree in the app process.
package com.google.firebase.database;

/**
 * Gets the children of a location: each existing child as added when attached, then every
 * added, changed or removed child. previousChildName is the key of the child before it in the
 * query's order, or null for the first.
 */
public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
