/* Stand-in for Cloud Firestore: a small in-memory database, one per process (see README). */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) { this.id = id; this.data = data; }

    public String getId() { return id; }
    public boolean exists() { return data != null; }

    /** A field, or a nested one by its dotted path ("members.uid.status"). */
    public Object get(String field) {
        Object cur = data;
        for (String part : field.split("\\.")) {
            if (!(cur instanceof Map)) return null;
            cur = ((Map<?, ?>) cur).get(part);
        }
        return cur;
    }
    public String getString(String field) { Object o = get(field); return o instanceof String ? (String) o : null; }
    public Long getLong(String field) { Object o = get(field); return o instanceof Number ? ((Number) o).longValue() : null; }
}
