/* Stand-in for Cloud Firestore: a small in-memory database, one per process (see README). */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stored values: deep copies, whole numbers as Long and fractions as Double, as Firestore reads them back. */
final class Data {
    private Data() {}

    static Object copy(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof Map) return copyMap((Map<?, ?>) v);
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) v) out.add(copy(o));
            return out;
        }
        // Any other value, including a custom object, is stored as the same reference here,
        // whereas Firestore converts objects to maps and rejects types it cannot store.
        return v;
    }

    static Map<String, Object> copyMap(Map<?, ?> m) {
        if (m == null) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), copy(e.getValue()));
        return out;
    }

    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object old = into.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) merge((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            else into.put(e.getKey(), copy(e.getValue()));
        }
    }

    @SuppressWarnings("unchecked")
    static void putPath(Map<String, Object> doc, String dotted, Object value) {
        String[] parts = dotted.split("\\.");
        Map<String, Object> cur = doc;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = cur.get(parts[i]);
            if (!(next instanceof Map)) { next = new LinkedHashMap<String, Object>(); cur.put(parts[i], next); }
            cur = (Map<String, Object>) next;
        }
        cur.put(parts[parts.length - 1], copy(value));
    }
}
