// Stand-in for the Firebase Realtime Database client: an in-memory tree in the app process.
package com.google.firebase.database;

import java.util.List;

/**
 * A location of the tree, optionally ordered by a child's value, to attach listeners to.
 */
public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    /**
     * Path below each child whose value orders the children; null orders them by key.
     */
    final String orderByChild;

    Query(FirebaseDatabase database, List<String> path, String orderByChild) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addValueEventListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addValueEventListener(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildEventListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeEventListener(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeEventListener(listener);
    }
}
