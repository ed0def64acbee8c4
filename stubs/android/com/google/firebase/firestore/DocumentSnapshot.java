// Stand-in for the Cloud Firestore client: in-memory collections and documents in the app process.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

/**
 * A document's data at one moment; later writes do not change it.
 */
public class DocumentSnapshot {

    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * The fields as String, Long, Double, Boolean, List and Map values; null if the document
     * does not exist.
     */
    public Map<String, Object> getData() {
        return data == null ? null : new HashMap<>(data);
    }

    /**
     * The fields mapped onto valueType by Gson: an object is made with its no-arg constructor and
     * its fields are set by name. The document id is not among them.
     */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Values.GSON.fromJson(Values.GSON.toJsonTree(data), valueType);
    }
}
