// Stand-in for the Cloud Firestore client: in-memory collections and documents in the app process.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A document of a collection. Writes apply at once; their tasks are complete.
 */
public class DocumentReference {

    private final FirebaseFirestore firestore;
    final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, this.collectionPath + "/" + id + "/" + collectionPath);
    }

    /**
     * Replaces the document's data with data (a map or POJO), creating the document if needed.
     */
    public Task<Void> set(Object data) {
        firestore.write(this, Values.fromObject(data));
        return Tasks.forResult(null);
    }

    /**
     * Sets fields given as field, value, field, value...; the other fields stay. Fails when the
     * document does not exist.
     */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        synchronized (firestore) {
            Map<String, Object> data = firestore.read(this);
            if (data == null) {
                return Tasks.forException(new FirebaseFirestoreException("No document to update: " + collectionPath + "/" + id));
            }
            data = new LinkedHashMap<>(data);
            data.put(field, Values.fromValue(value));
            for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
                data.put((String) moreFieldsAndValues[i], Values.fromValue(moreFieldsAndValues[i + 1]));
            }
            firestore.write(this, data);
        }
        return Tasks.forResult(null);
    }

    /**
     * The document as it is now; the snapshot has no data when there is no such document.
     */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(firestore.read(this)));
    }
}
