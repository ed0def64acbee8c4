// Stand-in for the Firebase Realtime Database client: an in-memory tree in the app process.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A location of the tree to read and write. Writes apply at once; their tasks are complete.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null);
    }

    /**
     * pathString may hold several segments ("a/b"); leading and trailing slashes are ignored.
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Node.parsePath(pathString));
        return new DatabaseReference(database, childPath);
    }

    /**
     * A child with a new unique key, a random UUID.
     */
    public DatabaseReference push() {
        return child(UUID.randomUUID().toString());
    }

    /**
     * The last segment of the path, or null at the root.
     */
    public String getKey() {
        return key();
    }

    /**
     * Replaces the data here; null deletes it.
     */
    public Task<Void> setValue(Object value) {
        database.write(Collections.singletonMap(path, Node.fromValue(value)));
        return Tasks.forResult(null);
    }

    /**
     * Writes each value at its path relative to here ("a/b" allowed), all in one change.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> nodes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            List<String> childPath = new ArrayList<>(path);
            childPath.addAll(Node.parsePath(entry.getKey()));
            nodes.put(childPath, Node.fromValue(entry.getValue()));
        }
        database.write(nodes);
        return Tasks.forResult(null);
    }
}
