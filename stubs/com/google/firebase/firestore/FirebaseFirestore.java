/* Stand-in for Cloud Firestore: a small in-memory database, one per process (see README). */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    /** Document path ("col/id") to its data. */
    final Map<String, Map<String, Object>> docs = new TreeMap<>();
    final List<Runnable> listeners = new ArrayList<>();
    final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String path) { return new CollectionReference(this, path); }

    /** Tells every listener, on the main thread, after a write. */
    void changed() {
        List<Runnable> copy;
        synchronized (this) { copy = new ArrayList<>(listeners); }
        for (Runnable r : copy) main.post(r);
    }

    ListenerRegistration listen(Runnable r) {
        synchronized (this) { listeners.add(r); }
        main.post(r);
        return () -> { synchronized (this) { listeners.remove(r); } };
    }
}
