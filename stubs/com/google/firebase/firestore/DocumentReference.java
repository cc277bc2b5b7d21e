/* Stand-in for Cloud Firestore: a small in-memory database, one per process (see README). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) { this.db = db; this.path = path; }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public Task<DocumentSnapshot> get() { return Tasks.forResult(snapshot()); }

    private DocumentSnapshot snapshot() {
        synchronized (db) { return new DocumentSnapshot(getId(), Data.copyMap(db.docs.get(path))); }
    }

    public Task<Void> set(Map<String, Object> data) {
        synchronized (db) { db.docs.put(path, Data.copyMap(data)); }
        db.changed();
        return Tasks.forResult(null);
    }

    /** Merges nested maps into the stored document, creating it when absent. */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        synchronized (db) {
            Map<String, Object> cur = db.docs.get(path);
            if (cur == null) db.docs.put(path, Data.copyMap(data));
            else Data.merge(cur, data);
        }
        db.changed();
        return Tasks.forResult(null);
    }

    /** Sets fields by dotted paths; fails when the document does not exist. */
    public Task<Void> update(Map<String, Object> fields) {
        synchronized (db) {
            Map<String, Object> cur = db.docs.get(path);
            if (cur == null) return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: " + path));
            for (Map.Entry<String, Object> e : fields.entrySet()) Data.putPath(cur, e.getKey(), e.getValue());
        }
        db.changed();
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> l) {
        // The listener runs once on registration and again after every write to any document here,
        // unlike Firestore, which calls it only when this document's snapshot changes.
        return db.listen(() -> l.onEvent(snapshot(), null));
    }
}
