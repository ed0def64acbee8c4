// Stand-in for the Firebase Realtime Database client: an in-memory tree in the app process.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tree's nodes and their conversions. A node is null (no data), a String, Long, Double or
 * Boolean leaf, or a non-empty TreeMap of child nodes in key order. Lists are kept as maps with
 * the keys "0", "1", ... Objects go in and out through Gson, so a POJO is stored as its
 * properties and read back through its no-arg constructor.
 */
final class Node {

    static final Gson GSON = new Gson();

    /**
     * Keys that are 32-bit integers come first, in numeric order, then the others as strings.
     */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = asInt(a);
        Integer ib = asInt(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private Node() {
    }

    /**
     * "a/b", "/a/b/" and "a//b" all give [a, b].
     */
    static List<String> parsePath(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) segments.add(segment);
        }
        return segments;
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /**
     * Returns a new tree with value at path. The maps along the path are copied, not changed,
     * and maps left empty are dropped.
     */
    static Object set(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) copy.putAll(children(node));
        String key = path.get(index);
        Object child = set(copy.get(key), path, index + 1, value);
        if (child == null) copy.remove(key);
        else copy.put(key, child);
        return copy.isEmpty() ? null : copy;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    /**
     * The child keys in key order, or ordered by the number at orderByChild below each child
     * (missing values first; ties in key order).
     */
    static List<String> orderedKeys(Object node, String orderByChild) {
        Map<String, Object> children = children(node);
        List<String> keys = new ArrayList<>(children.keySet());
        if (orderByChild != null) {
            List<String> path = parsePath(orderByChild);
            keys.sort((a, b) -> {
                int c = compareValues(get(children.get(a), path), get(children.get(b), path));
                return c != 0 ? c : KEY_ORDER.compare(a, b);
            });
        }
        return keys;
    }

    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) return Boolean.compare(a != null, b != null);
        return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }

    /**
     * A value given to setValue or updateChildren as a node: maps, lists, POJOs (their Gson
     * properties; null properties are left out), strings, numbers and booleans.
     */
    static Object fromValue(Object value) {
        return value == null ? null : fromJson(GSON.toJsonTree(value));
    }

    private static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) return primitive.getAsBoolean();
            if (primitive.isString()) return primitive.getAsString();
            Number number = primitive.getAsNumber();
            double d = number.doubleValue();
            if (number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte) {
                return number.longValue();
            }
            if (d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15) return (long) d;
            return d;
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                Object child = fromJson(array.get(i));
                if (child != null) map.put(String.valueOf(i), child);
            }
        } else {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                Object child = fromJson(entry.getValue());
                if (child != null) map.put(entry.getKey(), child);
            }
        }
        return map.isEmpty() ? null : map;
    }

    static JsonElement toJson(Object node) {
        if (node == null) return JsonNull.INSTANCE;
        if (node instanceof String) return new JsonPrimitive((String) node);
        if (node instanceof Boolean) return new JsonPrimitive((Boolean) node);
        if (node instanceof Number) return new JsonPrimitive((Number) node);
        Map<String, Object> children = children(node);
        if (isArray(children)) {
            JsonArray array = new JsonArray();
            for (Object child : toList(children)) array.add(toJson(child));
            return array;
        }
        JsonObject object = new JsonObject();
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            object.add(entry.getKey(), toJson(entry.getValue()));
        }
        return object;
    }

    /**
     * The node as plain Java values: Map, List (for array-like maps), String, Long, Double,
     * Boolean.
     */
    static Object toJava(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> children = children(node);
        if (isArray(children)) {
            List<Object> list = new ArrayList<>();
            for (Object child : toList(children)) list.add(toJava(child));
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            map.put(entry.getKey(), toJava(entry.getValue()));
        }
        return map;
    }

    /**
     * A map reads as a list when all its keys are indexes and more than half of the indexes up to
     * the largest one are present.
     */
    private static boolean isArray(Map<String, Object> children) {
        int max = -1;
        for (String key : children.keySet()) {
            Integer index = asInt(key);
            if (index == null || index < 0) return false;
            max = Math.max(max, index);
        }
        return max >= 0 && max < 2 * children.size();
    }

    private static List<Object> toList(Map<String, Object> children) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            int index = asInt(entry.getKey());
            while (list.size() < index) list.add(null);
            list.add(entry.getValue());
        }
        return list;
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }
}
