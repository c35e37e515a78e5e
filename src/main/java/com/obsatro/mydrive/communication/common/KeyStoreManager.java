package com.obsatro.mydrive.communication.common;

import android.content.Context;

import com.obsatro.mydrive.communication.helpers.CertificateHelper;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;

/**
 * The phone's TLS key store, in the app's files: the phone's own key with its self-signed
 * certificate (made the first time), and the certificates of the paired peers, one per common name.
 */
public class KeyStoreManager {
    private static final String KEY_STORE_FILE = "idx_keystore";
    private static final char[] PASSWORD = "mydrive".toCharArray();
    private static final String OWN_ALIAS = "phone";
    private static final String PEER_ALIAS_PREFIX = "peer:";
    private static final long VALIDITY_MS = 30L * 365 * 24 * 3600 * 1000;

    private final File mFile;
    private KeyStore mKeyStore;

    public KeyStoreManager(Context context) {
        mFile = new File(context.getFilesDir(), KEY_STORE_FILE);
    }

    /** Loads the key store, and makes the phone's key and certificate when there is none yet. */
    public synchronized void initialize() throws IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            if (mFile.exists()) {
                try (InputStream in = new FileInputStream(mFile)) {
                    keyStore.load(in, PASSWORD);
                }
            } else {
                keyStore.load(null, null);
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(256);
                KeyPair keyPair = generator.generateKeyPair();
                keyStore.setKeyEntry(OWN_ALIAS, keyPair.getPrivate(), PASSWORD, new Certificate[]{selfSigned(keyPair)});
                save(keyStore);
            }
            mKeyStore = keyStore;
        } catch (GeneralSecurityException | OperatorCreationException e) {
            throw new IOException("Cannot load the key store", e);
        }
    }

    public synchronized KeyManagerFactory getKeyManagerFactory()
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(mKeyStore, PASSWORD);
        return factory;
    }

    /** A trust manager that trusts the paired peers. */
    public synchronized AdditionalKeyStoresTrustManager getAdditionalKeyStoresTrustManager() throws KeyStoreException {
        return new AdditionalKeyStoresTrustManager(mKeyStore);
    }

    /** Whether the certificate is the one paired under its common name. */
    public synchronized boolean isClientCertificateTrusted(X509Certificate certificate)
            throws KeyStoreException, NoCommonNameCertificateException {
        return certificate != null
                && certificate.equals(mKeyStore.getCertificate(PEER_ALIAS_PREFIX + CertificateHelper.getCommonName(certificate)));
    }

    /**
     * The code that the user compares with the one the peer shows: the first four bytes of the
     * SHA-256 of the phone's certificate and then the peer's, as an unsigned number, modulo a
     * million, in six digits. Empty when there is no peer certificate.
     */
    public synchronized String createVerificationCode(X509Certificate certificate) {
        if (certificate == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(mKeyStore.getCertificate(OWN_ALIAS).getEncoded());
            long number = ByteBuffer.wrap(digest.digest(certificate.getEncoded())).getInt() & 0xffffffffL;
            return String.format(Locale.US, "%06d", number % 1000000);
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    /** Pairs the peer of this certificate, in place of one paired before under its common name. */
    public synchronized void addCertificateEntry(X509Certificate certificate) throws CertificateException {
        try {
            mKeyStore.setCertificateEntry(PEER_ALIAS_PREFIX + CertificateHelper.getCommonName(certificate), certificate);
            save(mKeyStore);
        } catch (KeyStoreException | NoSuchAlgorithmException | NoCommonNameCertificateException | IOException e) {
            throw new CertificateException("Cannot pair the certificate", e);
        }
    }

    /** Makes the trust manager trust the peers paired since it was made. */
    public synchronized void updateTrustManager(AdditionalKeyStoresTrustManager trustManager) throws CertificateException {
        try {
            trustManager.addKeyStores(mKeyStore);
        } catch (KeyStoreException e) {
            throw new CertificateException(e);
        }
    }

    private void save(KeyStore keyStore)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        try (OutputStream out = new FileOutputStream(mFile)) {
            keyStore.store(out, PASSWORD);
        }
    }

    private static X509Certificate selfSigned(KeyPair keyPair) throws OperatorCreationException, CertificateException {
        X500Name name = new X500Name("CN=MyDrive");
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now), new Date(now - 24 * 3600 * 1000), new Date(now + VALIDITY_MS), name,
                keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())));
    }
}
