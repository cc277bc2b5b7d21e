/* Stand-in for Cloud Firestore: a small in-memory database, one per process (see README). */
package com.google.firebase.firestore;

public interface EventListener<T> { void onEvent(T value, FirebaseFirestoreException error); }
