/*
 * Reads the certificate in the app's raw services_certificate resource once and hands the same
 * X509Certificate to every later caller, so the file is parsed at most once per process.
 */
package com.obsatro.mydrive.connections.connection;

import android.content.Context;

import com.obsatro.mydrive.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The account service's certificate, which the app ships (R.raw.services_certificate), read once.
 */
public final class CertificateCache {
    private static X509Certificate sTomTomCertificate;

    private CertificateCache() {
    }

    public static synchronized X509Certificate getTomTomCertificate(Context context) throws CertificateException {
        // Synchronized keeps two threads from parsing at once; a failed read leaves the field
        // null, so the next call tries again.
        if (sTomTomCertificate == null) {
            try (InputStream in = context.getResources().openRawResource(R.raw.services_certificate)) {
                sTomTomCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            } catch (IOException e) {
                throw new CertificateException("Cannot read the certificate", e);
            }
        }
        return sTomTomCertificate;
    }
}
