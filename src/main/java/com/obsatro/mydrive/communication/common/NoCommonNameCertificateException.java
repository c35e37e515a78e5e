package com.obsatro.mydrive.communication.common;

/**
 * Thrown when a certificate's subject holds no common name.
 */
public class NoCommonNameCertificateException extends Exception {
    public NoCommonNameCertificateException(String message) {
        super(message);
    }
}
