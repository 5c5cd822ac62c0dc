/*
 * STAND-IN for Google Play services' Scope: an OAuth 2.0 scope.
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }
}
