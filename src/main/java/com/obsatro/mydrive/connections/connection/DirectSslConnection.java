/*
 * Builds a TLS context whose only trust source is a CustomTrustManager for the given certificate;
 * null key managers mean the app presents no certificate of its own, and null randomness lets the
 * platform choose its default source.
 */
package com.obsatro.mydrive.connections.connection;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * TLS connections straight to a server that shows the given certificate.
 */
public final class DirectSslConnection {
    private DirectSslConnection() {
    }

    public static SSLContext initializeSslContext(X509Certificate certificate) throws NoSuchAlgorithmException,
            CustomTrustManager.TrustManagerInitializationException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new CustomTrustManager(certificate)}, null);
        return context;
    }
}
