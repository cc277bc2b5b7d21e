/* Stand-in for Firebase Auth: Google ID tokens from the sign-in stand-in become the current user (see README). */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    private final String uid, email, name;

    FirebaseUser(String uid, String email, String name) { this.uid = uid; this.email = email; this.name = name; }

    public String getUid() { return uid; }
    public String getEmail() { return email; }
    public String getDisplayName() { return name; }

    /** A fresh random token that FirebaseAuth.verifyIdToken maps back to this user. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        String token = UUID.randomUUID().toString();
        FirebaseAuth.TOKENS.put(token, uid);
        return Tasks.forResult(new GetTokenResult(token));
    }
}
