// Stand-in for the Cloud Firestore client: in-memory collections and documents in the app process.
package com.google.firebase.firestore;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Document data as stored: maps of String, Long, Double, Boolean, List and Map values. Objects
 * go in and out through Gson, so a POJO is stored as its fields.
 */
final class Values {

    static final Gson GSON = new Gson();

    private Values() {
    }

    /**
     * A map or POJO given to set, add or update as document data.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> fromObject(Object data) {
        return (Map<String, Object>) fromJson(GSON.toJsonTree(data));
    }

    static Object fromValue(Object value) {
        return value == null ? null : fromJson(GSON.toJsonTree(value));
    }

    private static Object fromJson(JsonElement element) {
        if (element.isJsonNull()) return null;
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) return primitive.getAsBoolean();
            if (primitive.isString()) return primitive.getAsString();
            Number number = primitive.getAsNumber();
            if (number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte) {
                return number.longValue();
            }
            return number.doubleValue();
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) list.add(fromJson(item));
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            map.put(entry.getKey(), fromJson(entry.getValue()));
        }
        return map;
    }

    /**
     * The value at a dotted field path ("a.b"), or null when a part is missing.
     */
    static Object get(Map<String, Object> data, String field) {
        Object value = data;
        for (String part : field.split("\\.")) {
            if (!(value instanceof Map)) return null;
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    static boolean has(Map<String, Object> data, String field) {
        Object value = data;
        for (String part : field.split("\\.")) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(part)) return false;
            value = ((Map<?, ?>) value).get(part);
        }
        return true;
    }

    /**
     * A copy of data with value at the dotted field path; the maps along the path are copied.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> with(Map<String, Object> data, String field, Object value) {
        Map<String, Object> copy = new LinkedHashMap<>(data);
        int dot = field.indexOf('.');
        if (dot < 0) {
            copy.put(field, value);
        } else {
            String part = field.substring(0, dot);
            Object child = copy.get(part);
            Map<String, Object> childMap = child instanceof Map ? (Map<String, Object>) child : new LinkedHashMap<>();
            copy.put(part, with(childMap, field.substring(dot + 1), value));
        }
        return copy;
    }

    /**
     * Orders values by type (null, booleans, numbers, strings, lists, maps), then by value.
     */
    static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        if (value instanceof List) return 4;
        return 5;
    }
}
