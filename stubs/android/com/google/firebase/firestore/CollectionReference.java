// Stand-in for the Cloud Firestore client: in-memory collections and documents in the app process.
package com.google.firebase.firestore;

import java.util.Collections;

/**
 * A collection at a path such as "motorists/{id}/commands"; as a query it holds all its
 * documents in id order.
 */
public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, Collections.emptyList(), Collections.emptyList(), -1);
    }

    public DocumentReference document(String documentPath) {
        String path = collectionPath + "/" + documentPath;
        int slash = path.lastIndexOf('/');
        return new DocumentReference(firestore, path.substring(0, slash), path.substring(slash + 1));
    }
}
