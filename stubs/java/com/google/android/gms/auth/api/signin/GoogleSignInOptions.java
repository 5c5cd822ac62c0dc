/*
 * STAND-IN for Google Play services' GoogleSignInOptions: what a sign-in asks for.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<Scope>(), false);

    final List<Scope> mScopes;
    final boolean mEmail;

    private GoogleSignInOptions(List<Scope> scopes, boolean email) {
        mScopes = scopes;
        mEmail = email;
    }

    public static final class Builder {
        private final List<Scope> mScopes;
        private boolean mEmail;

        public Builder(GoogleSignInOptions options) {
            mScopes = new ArrayList<>(options.mScopes);
            mEmail = options.mEmail;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            mScopes.add(scope);
            mScopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public Builder requestEmail() {
            mEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mScopes, mEmail);
        }
    }
}
