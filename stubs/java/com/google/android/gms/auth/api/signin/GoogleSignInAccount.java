/*
 * STAND-IN for Google Play services' GoogleSignInAccount: the signed-in Google account.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {

    private final String mEmail;
    private final String mDisplayName;

    GoogleSignInAccount(String email, String displayName) {
        mEmail = email;
        mDisplayName = displayName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Account getAccount() {
        return new Account(mEmail, "com.google");
    }
}
