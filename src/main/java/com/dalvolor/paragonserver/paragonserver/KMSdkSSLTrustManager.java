/*
 * Server chains are checked by the platform's default trust manager, and a chain it accepts is
 * then added to a list. Client chains are only added to the list. getAcceptedIssuers returns that
 * list.
 */
package com.dalvolor.paragonserver.paragonserver;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class KMSdkSSLTrustManager implements X509TrustManager {
    /**
     * Grows with every chain recorded, keeps duplicates, and is never cleared.
     */
    private ArrayList<X509Certificate> issuersList = new ArrayList<X509Certificate>();

    @Override
    public void checkClientTrusted(X509Certificate[] certificate, String authType) throws CertificateException{
        if (certificate != null) {
            for (int i=0; i<certificate.length; i++)
            {
                issuersList.add(certificate[i]);
            }
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certificate, String authType) throws CertificateException{
        // The platform check runs first, so a rejected chain throws CertificateException before
        // anything is added.
        systemTrustManager().checkServerTrusted(certificate, authType);
        if (certificate != null) {
            for (int i=0; i<certificate.length; i++)
            {
                issuersList.add(certificate[i]);
            }
        }
    }

    // The platform's own check: the server's chain must lead to a trusted certificate
    private static X509TrustManager systemTrustManager() throws CertificateException {
        try {
            // With a null KeyStore, the factory uses the platform's default trust store. A new
            // factory is built on every check.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns a new array holding a snapshot of the list; it is empty until a chain has been
        // recorded.
        return issuersList.toArray(new X509Certificate[0]);
    }
}
