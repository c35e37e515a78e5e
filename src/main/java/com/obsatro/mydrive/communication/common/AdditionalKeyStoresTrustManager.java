package com.obsatro.mydrive.communication.common;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager of a server that takes paired clients only: it trusts a client whose
 * certificate is one of the certificate entries of its key stores, and keeps the certificate that
 * the last client offered, trusted or not, so that an unknown client can be asked to pair.
 */
public class AdditionalKeyStoresTrustManager implements X509TrustManager {
    private final Set<X509Certificate> mTrustedCertificates = new CopyOnWriteArraySet<>();
    private volatile X509Certificate mClientCertificate;

    public AdditionalKeyStoresTrustManager(KeyStore... keyStores) throws KeyStoreException {
        addKeyStores(keyStores);
    }

    /** Trusts the certificate entries of these key stores too. */
    public void addKeyStores(KeyStore... keyStores) throws KeyStoreException {
        for (KeyStore keyStore : keyStores) {
            for (String alias : Collections.list(keyStore.aliases())) {
                Certificate certificate = keyStore.getCertificate(alias);
                if (keyStore.isCertificateEntry(alias) && certificate instanceof X509Certificate) {
                    mTrustedCertificates.add((X509Certificate) certificate);
                }
            }
        }
    }

    /** The certificate that the last client offered, or null. */
    public X509Certificate getClientCertificate() {
        return mClientCertificate;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mClientCertificate = chain == null || chain.length == 0 ? null : chain[0];
        if (mClientCertificate == null || !mTrustedCertificates.contains(mClientCertificate)) {
            throw new CertificateException("The client is not paired");
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Trusts clients only");
    }

    /** None named, so that a client that is not paired yet still offers its certificate. */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
