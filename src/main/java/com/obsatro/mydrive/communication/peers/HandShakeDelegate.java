package com.obsatro.mydrive.communication.peers;

import com.obsatro.mydrive.communication.common.AdditionalKeyStoresTrustManager;
import com.obsatro.mydrive.communication.common.KeyStoreManager;
import com.obsatro.mydrive.communication.common.NoCommonNameCertificateException;
import com.obsatro.mydrive.communication.wrappers.TcpSocketWrapper;

import java.security.KeyStoreException;

/**
 * What a HandShakeRunnable reports its handshake's outcome to.
 */
public interface HandShakeDelegate {
    /** The peer's certificate is unknown: ask the user to pair it. */
    void startPairing(AdditionalKeyStoresTrustManager additionalKeyStoresTrustManager, KeyStoreManager keyStoreManager);

    /** Whether the certificate that the peer offered is a paired one. */
    boolean isTrustedConnection(AdditionalKeyStoresTrustManager additionalKeyStoresTrustManager, KeyStoreManager keyStoreManager)
            throws NoCommonNameCertificateException, KeyStoreException;

    /** The handshake with a paired peer succeeded: this is the connection. */
    void setResult(TcpSocketWrapper tcpSocketWrapper);

    /** The handshake with a paired peer failed: start listening afresh. */
    void onHandShakeRequiresRestartListening();
}
