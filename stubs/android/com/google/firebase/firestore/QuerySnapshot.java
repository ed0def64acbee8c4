// Stand-in for the Cloud Firestore client: in-memory collections and documents in the app process.
package com.google.firebase.firestore;

import java.util.List;

/**
 * A query's result at one moment, with the documents that came into it since the listener's
 * previous snapshot as ADDED (all documents in the first one).
 */
public class QuerySnapshot {

    private final List<DocumentChange> documentChanges;

    QuerySnapshot(List<DocumentChange> documentChanges) {
        this.documentChanges = documentChanges;
    }

    public List<DocumentChange> getDocumentChanges() {
        return documentChanges;
    }
}
