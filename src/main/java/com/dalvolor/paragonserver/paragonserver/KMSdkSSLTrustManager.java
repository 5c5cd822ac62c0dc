package com.dalvolor.paragonserver.paragonserver;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.X509TrustManager;

public class KMSdkSSLTrustManager implements X509TrustManager {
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
        if (certificate != null) {
            for (int i=0; i<certificate.length; i++)
            {
                issuersList.add(certificate[i]);
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return (X509Certificate[]) issuersList.toArray(new X509Certificate[0]);
    }
}
