/*
 * Holds status and error codes shared by the request tasks and configures HTTPS connections. The
 * plugin treats SUCCESS (HTTP 200) as the only successful code. The ERR values are small integers
 * that tasks put into DPResponse in place of an HTTP status.
 */
package com.dalvolor.paragonserver.paragonserver;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class DPCommon {

    public static final int SUCCESS                	= 200;
    public static final int ERR_NONE                = 0;
    public static final int ERR_CONNECT             = 1;
    public static final int ERR_WRITE               = 2;
    public static final int ERR_SSLWRITE            = 3;
    public static final int ERR_READ                = 4;
    public static final int ERR_READ_SOCKTIMEOUT    = 5;
    public static final int ERR_500ERR_NOBODY		= 6;
    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    public static final int SIZE_READBUFF         	= 1024 * 1024;
    public static final int mSendErrPosition        = 0;
    /**
     * Timeouts in milliseconds: 10,000 for connect and 5,000 for read. HttpDiscoverTask sets its
     * own 15,000 instead.
     */
    public static final int mConnectTimeout         = 10 * 1000;
    public static final int mReadTimeout            = 5 * 1000;

    /**
     * Configures the given connection in place and returns it. It returns null when any of the
     * four caught security exceptions occurs, so callers must check for null before connecting.
     */
    public static HttpsURLConnection setSSLSettings(HttpsURLConnection conn){
        SSLContext            sslcontext = null;
        KMSdkSSLSocketFactory ksf        = null;
        TrustManager[]        tm         = new TrustManager[1];

        try {
            sslcontext = SSLContext.getInstance("TLS");
            // The socket factory is built from the context before init runs, so it receives the
            // same context object that init then sets up with the trust manager.
            ksf        = new KMSdkSSLSocketFactory(sslcontext);
            tm[0]      = new KMSdkSSLTrustManager();
            sslcontext.init(null, tm, null);
            conn.setSSLSocketFactory(ksf);
            KMSdkSSLHostnameVerifier khv = new KMSdkSSLHostnameVerifier();
            conn.setHostnameVerifier(khv);

        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (KeyManagementException e) {
            return null;
        } catch (UnrecoverableKeyException e) {
            return null;
        } catch (KeyStoreException e) {
            return null;
        }
        return conn;
    }
}
