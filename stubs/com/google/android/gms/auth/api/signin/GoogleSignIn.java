/* Stand-in for Google sign-in: the account picker is the user, whose result Intent names the account (see README). */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity a, GoogleSignInOptions options) { return new GoogleSignInClient(); }

    /** The picked account with an ID token of its email and name; cancelled (12501) without one. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        if (email == null) return Tasks.forException(new ApiException(new Status(12501)));
        try {
            JSONObject claims = new JSONObject().put("email", email).put("name", data.getStringExtra("displayName"));
            String token = Base64.getUrlEncoder().encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
            return Tasks.forResult(new GoogleSignInAccount(token));
        } catch (org.json.JSONException e) {
            return Tasks.forException(new ApiException(new Status(10)));
        }
    }
}
