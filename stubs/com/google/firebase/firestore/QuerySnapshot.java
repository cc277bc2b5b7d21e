/* Stand-in for Cloud Firestore: a small in-memory database, one per process (see README). */
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot {
    private final List<DocumentSnapshot> docs;
    QuerySnapshot(List<DocumentSnapshot> docs) { this.docs = docs; }
    public List<DocumentSnapshot> getDocuments() { return docs; }
}
