// Stand-in for the Firebase Realtime Database client: an in-memory tree in the app process.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

/**
 * The data at a location when an event was made; later writes do not change it.
 */
public class DataSnapshot {

    private final Object node;
    private final String orderByChild;

    DataSnapshot(Object node, String orderByChild) {
        this.node = node;
        this.orderByChild = orderByChild;
    }

    /**
     * The data as Map, List, String, Long, Double or Boolean; null when there is none.
     */
    public Object getValue() {
        return Node.toJava(node);
    }

    /**
     * The data mapped onto valueType by Gson: an object is made with its no-arg constructor and
     * its fields are set by name. Null when there is no data.
     */
    public <T> T getValue(Class<T> valueType) {
        return node == null ? null : Node.GSON.fromJson(Node.toJson(node), valueType);
    }

    /**
     * The children in the order of the query that made this snapshot.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (String childKey : Node.orderedKeys(node, orderByChild)) {
            children.add(new DataSnapshot(Node.children(node).get(childKey), null));
        }
        return children;
    }
}
