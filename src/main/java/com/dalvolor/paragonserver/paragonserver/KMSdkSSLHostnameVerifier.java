/*
 * Checks hostnames by passing every call to the platform's default HTTPS hostname verifier, so the
 * results match HttpsURLConnection's own checks.
 */
package com.dalvolor.paragonserver.paragonserver;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class KMSdkSSLHostnameVerifier implements HostnameVerifier {
    private static final String CLASS_NAME = "KMSdkSSLHostnameVerifier";

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
