/* Stand-in for Google sign-in: the account picker is the user, whose result Intent names the account (see README). */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /** The account picker; its result carries the extras "email" and "displayName". */
    public Intent getSignInIntent() { return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN"); }
    public Task<Void> signOut() { return Tasks.forResult(null); }
}
