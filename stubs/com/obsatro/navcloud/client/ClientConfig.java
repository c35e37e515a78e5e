/*
 * Stand-in for the cloud client library (outside code that cannot be had): how a client
 * introduces itself to the cloud, by application id, with or without a client certificate.
 */
package com.obsatro.navcloud.client;

import java.security.cert.Certificate;

public final class ClientConfig {
    private final String mApplicationId;
    private final Certificate mCertificate;

    private ClientConfig(String applicationId, Certificate certificate) {
        mApplicationId = applicationId;
        mCertificate = certificate;
    }

    public static ClientConfig plain(String applicationId) {
        return new ClientConfig(applicationId, null);
    }

    public static ClientConfig secure(String applicationId, Certificate certificate) {
        return new ClientConfig(applicationId, certificate);
    }
}
