/*
 * Lets an SSLContext supplied by the caller be used where an SSLSocketFactory is expected, so that
 * context's key and trust setup applies to each socket it creates. The caller creates the factory,
 * lets a connection open sockets through it, and later calls closeSocket. closeSocket acts only on
 * the socket from the latest createSocket call, because each new socket replaces the stored one.
 */
package com.dalvolor.paragonserver.paragonserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that creates sockets from the given SSL context with all
 * supported protocols and cipher suites enabled, and keeps the last created socket.
 */
public class KMSdkSSLSocketFactory extends SSLSocketFactory {
    private static final String CLASS_NAME = "KMSdkSSLSocketFactory";

    /**
     * The initial context is replaced by the constructor argument. getInstance can throw
     * NoSuchAlgorithmException, so the constructor has to declare it.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");
    /**
     * The most recently created socket: set by each working createSocket and cleared by
     * closeSocket.
     */
    SSLSocket mSSLSocket;

    /**
     * Constructor with SSL Context.
     */
    public KMSdkSSLSocketFactory(SSLContext sslContext) throws KeyManagementException,
            NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        super();
        this.sslContext = sslContext;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return null;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return null;
    }

    /**
     * Layers TLS over a socket that is already connected. autoClose decides whether closing the
     * TLS socket also closes the socket underneath. The socket enables every protocol and cipher
     * suite it supports instead of its defaults.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {

        SSLSocketFactory factory = this.sslContext.getSocketFactory();
        SSLSocket sslSocket = (SSLSocket)factory.createSocket(socket, host, port, autoClose);
        sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());
        sslSocket.setEnabledCipherSuites(sslSocket.getSupportedCipherSuites());

        mSSLSocket = sslSocket;
        return sslSocket;
    }

    /**
     * Returns a socket that is not yet connected; the caller connects it later. Protocols and
     * suites are enabled the same way as above.
     */
    @Override
    public Socket createSocket() throws IOException {
        SSLSocketFactory factory = this.sslContext.getSocketFactory();
        SSLSocket socket = (SSLSocket) factory.createSocket();
        socket.setEnabledProtocols(socket.getSupportedProtocols());
        socket.setEnabledCipherSuites(socket.getSupportedCipherSuites());

        mSSLSocket = socket;
        return socket;
    }


    /**
     * A failure to close is printed, not thrown. The finally block clears the reference even then,
     * so a second call does nothing.
     */
    public void closeSocket() {
        if (mSSLSocket != null) {
            try {
                mSSLSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mSSLSocket = null;
            }
        }
    }

    // Not supported: returns null
    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return null;
    }

    // Not supported: returns null
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return null;
    }

    // Not supported: returns null
    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return null;
    }

    // Not supported: returns null
    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return null;
    }
}
