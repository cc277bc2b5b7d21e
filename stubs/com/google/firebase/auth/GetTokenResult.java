/* Stand-in for Firebase Auth: Google ID tokens from the sign-in stand-in become the current user (see README). */
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;
    GetTokenResult(String token) { this.token = token; }
    public String getToken() { return token; }
}
