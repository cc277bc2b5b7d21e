/* Stand-in for Firebase Auth: Google ID tokens from the sign-in stand-in become the current user (see README). */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private FirebaseUser current;

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return current; }

    /** The Google ID token carries the account's email and name; the uid follows from the email. */
    public Task<FirebaseUser> signInWithCredential(AuthCredential cred) {
        try {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(cred.idToken), StandardCharsets.UTF_8));
            String email = claims.getString("email");
            String uid = UUID.nameUUIDFromBytes(("google:" + email).getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "").substring(0, 28);
            current = new FirebaseUser(uid, email, claims.optString("name", null));
            return Tasks.forResult(current);
        } catch (Exception e) {
            return Tasks.forException(new Exception("invalid Google ID token"));
        }
    }

    public void signOut() { current = null; }

    /** For the relay stand-in: the uid an ID token was issued to, or null. */
    public static String verifyIdToken(String token) { return token == null ? null : TOKENS.get(token); }
}
