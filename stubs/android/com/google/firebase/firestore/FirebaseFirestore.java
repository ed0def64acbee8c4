// Stand-in for the Cloud Firestore client: in-memory collections and documents in the app process.
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The app's database: in-memory collections of documents shared by every reference made in the
 * process, the app's and a test's alike. Data lives as long as the process (a new Application
 * starts empty). Snapshot listeners are called on the main looper.
 */
public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private final Application application;
    /**
     * Collection path to documents (id to data). Stored data maps are replaced, never changed.
     */
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseFirestore(Application application) {
        this.application = application;
    }

    public static synchronized FirebaseFirestore getInstance() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || instance.application != application) {
            instance = new FirebaseFirestore(application);
        }
        return instance;
    }

    /**
     * collectionPath is a collection's id, or a path such as "motorists/{id}/commands".
     */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized Map<String, Object> read(DocumentReference document) {
        return documents(document.collectionPath).get(document.getId());
    }

    /**
     * Stores the document's new data, then sends each listener of its collection the changes of
     * its query's result.
     */
    synchronized void write(DocumentReference document, Map<String, Object> data) {
        documents(document.collectionPath).put(document.getId(), data);
        for (Registration registration : registrations) {
            if (registration.query.collectionPath.equals(document.collectionPath)) {
                registration.update();
            }
        }
    }

    synchronized void addSnapshotListener(Query query, EventListener<QuerySnapshot> listener) {
        Registration registration = new Registration(query, listener);
        registrations.add(registration);
        registration.update();
    }

    private TreeMap<String, Map<String, Object>> documents(String collectionPath) {
        TreeMap<String, Map<String, Object>> documents = collections.get(collectionPath);
        if (documents == null) {
            documents = new TreeMap<>();
            collections.put(collectionPath, documents);
        }
        return documents;
    }

    private class Registration {
        final Query query;
        final EventListener<QuerySnapshot> listener;
        /**
         * The result of the last run, id to data; null before the first.
         */
        Map<String, Map<String, Object>> last;

        Registration(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        /**
         * Runs the query; posts a snapshot if this is the first or documents came into the result:
         * those as ADDED in the result's order.
         */
        void update() {
            TreeMap<String, Map<String, Object>> documents = documents(query.collectionPath);
            Map<String, Map<String, Object>> before = last == null ? Collections.emptyMap() : last;
            Map<String, Map<String, Object>> now = new LinkedHashMap<>();
            for (String id : query.run(documents)) now.put(id, documents.get(id));

            List<DocumentChange> changes = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> entry : now.entrySet()) {
                if (!before.containsKey(entry.getKey())) {
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, new QueryDocumentSnapshot(entry.getValue())));
                }
            }
            boolean first = last == null;
            last = now;
            if (!first && changes.isEmpty()) return;
            QuerySnapshot snapshot = new QuerySnapshot(changes);
            new Handler(Looper.getMainLooper()).post(() -> listener.onEvent(snapshot, null));
        }
    }
}
