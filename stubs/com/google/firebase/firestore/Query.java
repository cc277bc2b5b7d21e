/* Stand-in for Cloud Firestore: a small in-memory database, one per process (see README). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private final List<Object[]> filters;
    private final String orderField;
    private final Direction direction;
    private final int limit;

    Query(FirebaseFirestore db, String path, List<Object[]> filters, String orderField, Direction direction, int limit) {
        this.db = db; this.path = path; this.filters = filters;
        this.orderField = orderField; this.direction = direction; this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[]{field, Data.copy(value)});
        return new Query(db, path, f, orderField, direction, limit);
    }
    public Query orderBy(String field, Direction dir) { return new Query(db, path, filters, field, dir, limit); }
    public Query limit(long n) { return new Query(db, path, filters, orderField, direction, (int) n); }

    public Task<QuerySnapshot> get() { return Tasks.forResult(snapshot()); }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> l) {
        return db.listen(() -> l.onEvent(snapshot(), null));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    QuerySnapshot snapshot() {
        List<DocumentSnapshot> out = new ArrayList<>();
        synchronized (db) {
            for (Map.Entry<String, Map<String, Object>> e : db.docs.entrySet()) {
                String key = e.getKey();
                if (!key.startsWith(path + "/") || key.indexOf('/', path.length() + 1) >= 0) continue;
                DocumentSnapshot d = new DocumentSnapshot(key.substring(path.length() + 1), Data.copyMap(e.getValue()));
                boolean ok = orderField == null || d.get(orderField) != null;
                // Stored Java values are compared with Objects.equals, so a Long never matches a
                // Double of equal value, unlike Firestore, which compares numbers by value.
                for (Object[] f : filters) ok &= Objects.equals(d.get((String) f[0]), f[1]);
                if (ok) out.add(d);
            }
        }
        if (orderField != null) {
            out.sort((a, b) -> {
                int c = ((Comparable) a.get(orderField)).compareTo(b.get(orderField));
                return direction == Direction.DESCENDING ? -c : c;
            });
        }
        // A limit of zero means no limit here, whereas Firestore rejects a limit that is not
        // positive.
        return new QuerySnapshot(limit > 0 && out.size() > limit ? out.subList(0, limit) : out);
    }
}
