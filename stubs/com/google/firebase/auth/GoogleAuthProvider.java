/* Stand-in for Firebase Auth: Google ID tokens from the sign-in stand-in become the current user (see README). */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) { return new AuthCredential(idToken); }
}
