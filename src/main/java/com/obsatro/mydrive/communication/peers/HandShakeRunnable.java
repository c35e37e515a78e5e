package com.obsatro.mydrive.communication.peers;

import com.obsatro.mydrive.communication.AsyncSingleConnectionDevice;
import com.obsatro.mydrive.communication.common.AdditionalKeyStoresTrustManager;
import com.obsatro.mydrive.communication.common.KeyStoreManager;
import com.obsatro.mydrive.communication.common.NoCommonNameCertificateException;
import com.obsatro.mydrive.communication.wrappers.TcpSocketWrapper;

import java.io.IOException;
import java.security.KeyStoreException;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLSocket;

import nl.nspyre.commons.logging.Logger;

/**
 * Runs the TLS handshake of an accepted connection and tells the delegate the outcome: a paired
 * peer's connection is the result; a peer with an unknown certificate, which the trust manager
 * refuses, is asked to pair (and connects again once it is); any other failure restarts listening.
 * Only connections that become the result stay open.
 */
public class HandShakeRunnable implements Runnable {
    private final TcpSocketWrapper mSocketWrapper;
    private final HandShakeDelegate mDelegate;
    private final AdditionalKeyStoresTrustManager mTrustManager;
    private final KeyStoreManager mKeyStoreManager;

    /** The executor is the one the handshake runs on; the handshake needs nothing more of it. */
    public HandShakeRunnable(TcpSocketWrapper socketWrapper, ExecutorService executorService, HandShakeDelegate delegate,
            AdditionalKeyStoresTrustManager trustManager, KeyStoreManager keyStoreManager) {
        mSocketWrapper = socketWrapper;
        mDelegate = delegate;
        mTrustManager = trustManager;
        mKeyStoreManager = keyStoreManager;
    }

    @Override
    public void run() {
        boolean handShaken = false;
        try {
            ((SSLSocket) mSocketWrapper.getSocket()).startHandshake();
            handShaken = true;
        } catch (IOException e) {
            Logger.d("Handshake failed: " + e);
        }
        try {
            boolean trusted = mDelegate.isTrustedConnection(mTrustManager, mKeyStoreManager);
            if (handShaken && trusted) {
                mDelegate.setResult(mSocketWrapper);
                return;
            }
            AsyncSingleConnectionDevice.closeQuietly(mSocketWrapper.getSocket());
            if (trusted) {
                mDelegate.onHandShakeRequiresRestartListening();
            } else {
                mDelegate.startPairing(mTrustManager, mKeyStoreManager);
            }
        } catch (NoCommonNameCertificateException | KeyStoreException e) {
            Logger.w(e, "Cannot check the peer's certificate");
            AsyncSingleConnectionDevice.closeQuietly(mSocketWrapper.getSocket());
            mDelegate.onHandShakeRequiresRestartListening();
        }
    }
}
