// Stand-in for the Firebase Realtime Database client: an in-memory tree in the app process.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The app's database: one in-memory tree shared by every reference made in the process, the
 * app's and a test's alike. Data lives as long as the process (a new Application starts with an
 * empty tree). Listeners are called on the main looper, once when attached and after each write
 * that changes the data they watch.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final Application application;
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;

    private FirebaseDatabase(Application application) {
        this.application = application;
    }

    public static synchronized FirebaseDatabase getInstance() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || instance.application != application) {
            instance = new FirebaseDatabase(application);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /**
     * Writes every node (path to node, null deletes) as one change, then tells the listeners.
     */
    synchronized void write(Map<List<String>, Object> nodes) {
        for (Map.Entry<List<String>, Object> entry : nodes.entrySet()) {
            root = Node.set(root, entry.getKey(), 0, entry.getValue());
        }
        for (Registration registration : registrations) {
            Object now = Node.get(root, registration.query.path);
            if (!Objects.equals(now, registration.last)) {
                Object before = registration.last;
                registration.last = now;
                registration.changed(before, now);
            }
        }
    }

    synchronized void addValueEventListener(Query query, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(query, listener, null, Node.get(root, query.path));
        registration.changed(null, registration.last);
        if (!once) registrations.add(registration);
    }

    synchronized void addChildEventListener(Query query, ChildEventListener listener) {
        Registration registration = new Registration(query, null, listener, Node.get(root, query.path));
        registration.changed(null, registration.last);
        registrations.add(registration);
    }

    /**
     * Detaches the listener from every query it was added to.
     */
    synchronized void removeEventListener(Object listener) {
        registrations.removeIf(r -> r.valueListener == listener || r.childListener == listener);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        Object last;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener, Object last) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.last = last;
        }

        /**
         * Posts the events for the data at the query's path going from before to now: the whole
         * value for a value listener; removed, then added and changed children for a child
         * listener.
         */
        void changed(Object before, Object now) {
            String orderByChild = query.orderByChild;
            if (valueListener != null) {
                DataSnapshot snapshot = new DataSnapshot(now, orderByChild);
                post(() -> valueListener.onDataChange(snapshot));
                return;
            }
            Map<String, Object> oldChildren = Node.children(before);
            Map<String, Object> newChildren = Node.children(now);
            for (String key : Node.orderedKeys(before, orderByChild)) {
                if (!newChildren.containsKey(key)) {
                    DataSnapshot snapshot = new DataSnapshot(oldChildren.get(key), null);
                    post(() -> childListener.onChildRemoved(snapshot));
                }
            }
            String previous = null;
            for (String key : Node.orderedKeys(now, orderByChild)) {
                DataSnapshot snapshot = new DataSnapshot(newChildren.get(key), null);
                String previousKey = previous;
                if (!oldChildren.containsKey(key)) {
                    post(() -> childListener.onChildAdded(snapshot, previousKey));
                } else if (!Objects.equals(oldChildren.get(key), newChildren.get(key))) {
                    post(() -> childListener.onChildChanged(snapshot, previousKey));
                }
                previous = key;
            }
        }
    }
}
