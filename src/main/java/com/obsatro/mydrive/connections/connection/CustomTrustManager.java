/*
 * Wraps the platform's default X.509 trust manager, built over an in-memory key store that holds
 * only the given certificate, and forwards every check to it, so a chain is judged by the default
 * algorithm against that one anchor, with no system roots.
 */
package com.obsatro.mydrive.connections.connection;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the servers whose certificate chains lead to the one given certificate.
 */
public class CustomTrustManager implements X509TrustManager {
    /** The trust manager could not be made for the certificate. */
    public static class TrustManagerInitializationException extends Exception {
        TrustManagerInitializationException(Throwable cause) {
            super(cause);
        }
    }

    private final X509TrustManager mTrustManager;

    public CustomTrustManager(X509Certificate certificate) throws TrustManagerInitializationException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null makes an empty key store to fill in memory; nothing is read from
            // or written to disk.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("server", certificate);
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            X509TrustManager found = null;
            // If the factory gave several X.509 managers, the loop keeps the last one.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    found = (X509TrustManager) manager;
                }
            }
            // An X.509 manager is required because each override delegates to it.
            if (found == null) {
                throw new TrustManagerInitializationException(new KeyStoreException("No X.509 trust manager"));
            }
            mTrustManager = found;
        } catch (GeneralSecurityException | IOException e) {
            throw new TrustManagerInitializationException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mTrustManager.getAcceptedIssuers();
    }
}
