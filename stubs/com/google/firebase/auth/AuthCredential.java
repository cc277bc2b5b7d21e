/* Stand-in for Firebase Auth: Google ID tokens from the sign-in stand-in become the current user (see README). */
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;
    AuthCredential(String idToken) { this.idToken = idToken; }
}
