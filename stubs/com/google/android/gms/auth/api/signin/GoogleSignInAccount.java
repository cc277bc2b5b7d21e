/* Stand-in for Google sign-in: the account picker is the user, whose result Intent names the account (see README). */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;
    GoogleSignInAccount(String idToken) { this.idToken = idToken; }
    public String getIdToken() { return idToken; }
}
