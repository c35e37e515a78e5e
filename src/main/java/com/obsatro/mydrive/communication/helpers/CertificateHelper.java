/*
 * Static helpers with no shared state and no required call order. One reads the subject common
 * name from an X.509 certificate through SpongyCastle. The other derives a device identifier by
 * hashing the hardware serial with the SHA-256 constant and Base64-encoding the digest.
 */
package com.obsatro.mydrive.communication.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.google.common.base.Charsets;
import com.obsatro.mydrive.communication.common.NoCommonNameCertificateException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import nl.nspyre.commons.logging.Logger;

import org.spongycastle.asn1.x500.AttributeTypeAndValue;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.util.encoders.Base64;

/**
 * Contains helper methods for certificate support.
 */
public class CertificateHelper {
    private static final String MESSAGE_DIGEST_ALGORITHM = "SHA-256";

    /**
     * Get common name of certificate.
     *
     * @param certificate Received certificate.
     * @return The common name.
     * @throws NoCommonNameCertificateException if certificate does not contain a common name.
     */
    @NonNull
    public static String getCommonName(@NonNull X509Certificate certificate)
            throws NoCommonNameCertificateException {
        X500Name x500name;
        // A certificate that cannot be encoded is reported as a missing common name, so callers
        // handle only one exception type.
        try {
            x500name = new JcaX509CertificateHolder(certificate).getSubject();
        } catch (CertificateEncodingException e) {
            throw new NoCommonNameCertificateException("Failed getting CommonName for client certificate");
        }

        if (x500name != null) {
            // Only the first CN entry and its first attribute are used, so a subject with several
            // common names yields the first.
            RDN cn[] = x500name.getRDNs(BCStyle.CN);
            if (cn != null && cn.length > 0) {
                RDN first = cn[0];
                AttributeTypeAndValue firstValue = first.getFirst();
                if (firstValue != null) {
                    return firstValue.getValue().toString();
                }
            }
        }

        // Reached when the subject is null, has no CN entry, or the first CN entry has no
        // attribute.
        throw new NoCommonNameCertificateException("No CommonName provided in client certificate");
    }

    public static String getDeviceId(Context context) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(MESSAGE_DIGEST_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            Logger.e(e, "Could not get MessageDigest \"" + MESSAGE_DIGEST_ALGORITHM + "\"");
            // Callers must handle a null identifier when SHA-256 is not available.
            return null;
        }

        byte[] deviceSerial;
        // On Android O and later with READ_PHONE_STATE granted, the serial comes from
        // Build.getSerial(); otherwise it comes from the Build.SERIAL field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            deviceSerial = Build.getSerial().getBytes();
        } else {
            deviceSerial = Build.SERIAL.getBytes(Charsets.UTF_8);
        }
        // A SHA-256 digest is 32 bytes, so the Base64 result is 44 characters, and the same serial
        // always gives the same string.
        return new String(Base64.encode(messageDigest.digest(deviceSerial)));
    }
}
