/* Stand-in for Cloud Firestore: a small in-memory database, one per process (see README). */
package com.google.firebase.firestore;

public final class SetOptions {
    private SetOptions() {}
    public static SetOptions merge() { return new SetOptions(); }
}
