/* Stand-in for Cloud Firestore: a small in-memory database, one per process (see README). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;

public class CollectionReference extends Query {
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore db, String path) { super(db, path, new ArrayList<>(), null, null, 0); }

    public DocumentReference document(String id) { return new DocumentReference(db, path + "/" + id); }

    /** A new document under a generated 20-character id. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(abc.charAt(RANDOM.nextInt(abc.length())));
        DocumentReference ref = document(id.toString());
        return ref.set(data).continueWith(t -> ref);
    }
}
