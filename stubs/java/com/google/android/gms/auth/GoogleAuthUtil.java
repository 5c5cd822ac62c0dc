/*
 * STAND-IN for Google Play services' GoogleAuthUtil, as google-api-client's
 * GoogleAccountCredential calls it. The token of an account is "stand-in-token:<account name>";
 * the Drive stand-in server (stubs/server) is started with the token it accepts.
 */
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("No account");
        }
        return "stand-in-token:" + accountName;
    }

    public static void clearToken(Context context, String token) {
    }
}
