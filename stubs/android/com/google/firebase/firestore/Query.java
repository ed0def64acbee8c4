// Stand-in for the Cloud Firestore client: in-memory collections and documents in the app process.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The documents of a collection, ordered by fields and cut to a limit.
 */
public class Query {

    public enum Direction {
        ASCENDING, DESCENDING
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<String> orderFields;
    private final List<Direction> orderDirections;
    private final long limit;

    Query(FirebaseFirestore firestore, String collectionPath, List<String> orderFields, List<Direction> orderDirections, long limit) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.orderFields = orderFields;
        this.orderDirections = orderDirections;
        this.limit = limit;
    }

    /**
     * Only documents that have the field are in the result.
     */
    public Query orderBy(String field, Direction direction) {
        List<String> fields = new ArrayList<>(orderFields);
        List<Direction> directions = new ArrayList<>(orderDirections);
        fields.add(field);
        directions.add(direction);
        return new Query(firestore, collectionPath, fields, directions, limit);
    }

    public Query limit(long limit) {
        return new Query(firestore, collectionPath, orderFields, orderDirections, limit);
    }

    /**
     * The listener gets a snapshot on the main looper with every document of the result as ADDED,
     * then one after each write that brings documents into the result.
     */
    public void addSnapshotListener(EventListener<QuerySnapshot> listener) {
        firestore.addSnapshotListener(this, listener);
    }

    /**
     * The ids of the documents in the result, in its order (documents given as id to data).
     */
    List<String> run(Map<String, Map<String, Object>> documents) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            boolean hasFields = true;
            for (String field : orderFields) hasFields &= document.getValue().containsKey(field);
            if (hasFields) ids.add(document.getKey());
        }
        Direction last = orderDirections.isEmpty() ? Direction.ASCENDING : orderDirections.get(orderDirections.size() - 1);
        ids.sort((a, b) -> {
            for (int i = 0; i < orderFields.size(); i++) {
                int c = Values.compare(documents.get(a).get(orderFields.get(i)), documents.get(b).get(orderFields.get(i)));
                if (c != 0) return orderDirections.get(i) == Direction.DESCENDING ? -c : c;
            }
            int c = a.compareTo(b);
            return last == Direction.DESCENDING ? -c : c;
        });
        return limit >= 0 && ids.size() > limit ? ids.subList(0, (int) limit) : ids;
    }
}
