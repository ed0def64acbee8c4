// Stand-in for the Firebase Realtime Database client: an in-memory tree in the app process.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A location of the tree to read and write. Writes apply at once; their tasks are complete.
 */
public class DatabaseReference extends Query {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandomChars = new int[12];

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
     * A child with a new unique key: 8 characters of the current time and 12 random ones, so keys
     * sort in the order they were made. Keys made in the same millisecond count up from the last.
     */
    public DatabaseReference push() {
        return child(nextPushKey());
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

    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;

        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (sameTime) {
            int i = 11;
            while (i >= 0 && lastRandomChars[i] == 63) {
                lastRandomChars[i] = 0;
                i--;
            }
            if (i >= 0) lastRandomChars[i]++;
        } else {
            for (int i = 0; i < 12; i++) lastRandomChars[i] = random.nextInt(64);
        }
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandomChars[i]);
        return new String(key);
    }
}
