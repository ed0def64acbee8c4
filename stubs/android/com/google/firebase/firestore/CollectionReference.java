// Stand-in for the Cloud Firestore client: in-memory collections and documents in the app process.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Collections;

/**
 * A collection at a path such as "motorists/{id}/commands"; as a query it holds all its
 * documents in id order.
 */
public class CollectionReference extends Query {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, Collections.emptyList(), Collections.emptyList(), -1);
    }

    public DocumentReference document(String documentPath) {
        String path = collectionPath + "/" + documentPath;
        int slash = path.lastIndexOf('/');
        return new DocumentReference(firestore, path.substring(0, slash), path.substring(slash + 1));
    }

    /**
     * Stores data (a map or POJO) as a new document with a random 20-character id.
     */
    public Task<DocumentReference> add(Object data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        DocumentReference document = document(id.toString());
        document.set(data);
        return Tasks.forResult(document);
    }
}
