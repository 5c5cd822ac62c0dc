/*
 * STAND-IN for Google Play services' GoogleSignIn: keeps the last signed-in account for the
 * process, taken from the sign-in result intent (see GoogleSignInClient).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    static volatile GoogleSignInAccount sLastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastAccount;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(GoogleSignInClient.EXTRA_EMAIL);
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new Exception("Sign-in cancelled"));
        }
        sLastAccount = new GoogleSignInAccount(email, data.getStringExtra(GoogleSignInClient.EXTRA_DISPLAY_NAME));
        return Tasks.forResult(sLastAccount);
    }
}
