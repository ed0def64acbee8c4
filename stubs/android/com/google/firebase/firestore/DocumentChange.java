// Stand-in for the Cloud Firestore client: in-memory collections and documents in the app process.
package com.google.firebase.firestore;

/**
 * A document that came into a query's result (ADDED).
 */
public class DocumentChange {

    public enum Type {
        ADDED
    }

    private final Type type;
    private final QueryDocumentSnapshot document;

    DocumentChange(Type type, QueryDocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public Type getType() {
        return type;
    }

    public QueryDocumentSnapshot getDocument() {
        return document;
    }
}
