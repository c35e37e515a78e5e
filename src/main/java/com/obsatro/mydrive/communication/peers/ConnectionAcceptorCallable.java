/*
 * Listens on a server socket, plain or TLS with required client certificates, and returns the
 * connection passed to setResult, or null if stopped first. In TLS mode each accepted socket goes
 * to a HandShakeRunnable on the executor, which calls back through isTrustedConnection,
 * startPairing and setResult. While a pairing waits for the user, a newer connection's handshake
 * is parked until acceptPairRequest stores the certificate and runs it. A main-thread timeout, a
 * restart request or an applink-disconnect broadcast closes the socket through stopPairing, and
 * call() then reopens it. finishCallable() or close() end the loop from another thread.
 */
package com.obsatro.mydrive.communication.peers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import com.obsatro.commons.events.PairingAcceptedEvent;
import com.obsatro.commons.events.PairingFinishedEvent;
import com.obsatro.mydrive.communication.common.AdditionalKeyStoresTrustManager;
import com.obsatro.mydrive.communication.common.KeyStoreManager;
import com.obsatro.mydrive.communication.common.NoCommonNameCertificateException;
import com.obsatro.mydrive.communication.notifications.PairVerifyNotification;
import com.obsatro.mydrive.communication.wrappers.TcpSocketWrapper;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;

import nl.nspyre.commons.logging.Logger;

/**
 * Listens to incoming connections and returns the first accepted TcpSocketWrapper.
 */
public class ConnectionAcceptorCallable implements Callable<TcpSocketWrapper>, HandShakeDelegate {
    private static final int LISTEN_BACKLOG = 5;

    private static final String CONNECTED_STATE_KEY = "connected_state";
    private static final String CONNECTED_STATE_ACTION = "com.obsatro.mydrive.applink.action.CONNECTED_STATE_CHANGED";

    private static final String SSL_CONTEXT_PROTOCOL = "TLSv1.2";

    /**
     * Milliseconds the user has to answer a pairing request before stopPairing runs.
     */
    private static final int PAIRING_USERINPUT_TIMEOUT = 60000;

    private final Context mContext;
    private final PairingListener mPairingListener;
    private final KeyStoreManager mKeyStoreManager;
    private final boolean mIsSSLEnabled;
    private final Handler mHandler;
    private final ExecutorService mExecutorService;
    private final PairingDelegate mPairingDelegate;
    private ServerSocket mServerSocket;
    private AdditionalKeyStoresTrustManager mAdditionalKeyStoresTrustManager;
    /**
     * Cleared only by finishCallable; volatile so the call() thread sees a change made on another
     * thread.
     */
    private volatile boolean mIsListening = true;
    /**
     * While true, handshakes for new connections are parked in mHandShake instead of run.
     */
    private volatile boolean mIsPairingInProgress = false;
    /**
     * Guards the trust manager, the parked handshake and the pairing flag, which the accept
     * thread, executor threads and main thread all touch.
     */
    private final Object mPairingInProgressSynchronizator = new Object();

    /**
     * Only one handshake is parked; a newer connection during pairing replaces an earlier one.
     */
    private HandShakeRunnable mHandShake = null;

    private TcpSocketWrapper mSocketResult;
    /**
     * Identity of the active timeout; a replaced runnable compares unequal and does nothing.
     */
    private Runnable mTimeOutPairing;

    /**
     * Opened after the first TLS socket attempt, whether it worked or not, and never closed again.
     */
    private final ConditionVariable mSocketCreated;
    /**
     * Consecutive accept or open failures; reset to 0 after a successful accept.
     */
    private int mServerSocketFailureCounter = 0;

    /**
     * From the 6th failure in a row onward, each failure sleeps 1 s before reopening.
     */
    private final int MAX_SERVER_SOCK_FAILURE_BEFORE_SLEEP = 5;

    private final BroadcastReceiver mApplinkConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an explicit false stops pairing; a missing extra or true is ignored.
            if (intent.hasExtra(CONNECTED_STATE_KEY)) {
                boolean applinkConnected = intent.getBooleanExtra(CONNECTED_STATE_KEY, false);
                if (!applinkConnected) {
                    Logger.i("ApplinkDisconnected Intent is received.");
                    stopPairing();
                }
            }
        }
    };
    private int mPort;

    public ConnectionAcceptorCallable(
            Context context,
            PairingListener pairingListener,
            KeyStoreManager keyStoreManager,
            boolean isSSLEnabled,
            ExecutorService executorService,
            int port,
            PairingDelegate pairingDelegate) {
        mContext = context;
        mPairingListener = pairingListener;
        mKeyStoreManager = keyStoreManager;
        mIsSSLEnabled = isSSLEnabled;
        mHandler = new Handler(Looper.getMainLooper());
        mExecutorService = executorService;
        mPort = port;
        mPairingDelegate = pairingDelegate;

        mSocketCreated = new ConditionVariable();
    }

    public int getPort() {
        // Waits until the TLS branch of startListening has finished its first socket attempt.
        mSocketCreated.block();
        return mPort;
    }

    @Override
    public void startPairing(AdditionalKeyStoresTrustManager additionalKeyStoresTrustManager, KeyStoreManager keyStoreManager) {
        showPairNotification(additionalKeyStoresTrustManager, keyStoreManager);
    }

    @Override
    public boolean isTrustedConnection(AdditionalKeyStoresTrustManager additionalKeyStoresTrustManager, KeyStoreManager keyStoreManager)
            throws NoCommonNameCertificateException, KeyStoreException {
        boolean connectionTrusted;
        // The lock keeps this key store query from interleaving with acceptPairRequest adding a
        // certificate.
        synchronized (mPairingInProgressSynchronizator) {
            if (additionalKeyStoresTrustManager == null) {
                throw new NoCommonNameCertificateException("ConnectionAcceptorCallable.isTrustedConnection()" +
                        "mAdditionalKeyStoresTrustManager == null");
            }

            if (keyStoreManager == null) {
                throw new NoCommonNameCertificateException("Certificate not found.");
            }

            connectionTrusted = keyStoreManager.isClientCertificateTrusted(additionalKeyStoresTrustManager.getClientCertificate());
        }

        return connectionTrusted;
    }

    @Override
    public TcpSocketWrapper call() throws Exception {

        // The receiver and the sticky subscription last exactly as long as call(); both are
        // released however the loop ends.
        mContext.registerReceiver(mApplinkConnectReceiver, new IntentFilter(CONNECTED_STATE_ACTION));
        // Sticky registration also delivers an already posted PairingAcceptedEvent to
        // onEventBackgroundThread right away.
        EventBus.getDefault().registerSticky(this);

        try {
            // A failed first open is only logged; the loop then finds no socket and tries again.
            startListening();
        } catch (Exception e) {
            Logger.e(e, "StartListening() failed");
        }

        try {
            while (mIsListening) {
                try {
                    // A missing or closed socket means pairing was stopped or the socket failed,
                    // so pairing state is cleared before a new socket and trust manager are made.
                    if (mServerSocket == null || mServerSocket.isClosed()) {
                        stopPairing();

                        if (mIsListening) {
                            startListening();
                        }
                    }
                    // Blocks until a client connects; closing the socket from another thread makes
                    // this throw IOException, which is how stops and resets break the wait.
                    final Socket socket = mServerSocket.accept();

                    TcpSocketWrapper socketWrapper = new TcpSocketWrapper(socket);
                    if (mIsSSLEnabled) {
                        synchronized (mPairingInProgressSynchronizator) {
                            // The handshake captures the current trust manager under the lock, so
                            // stopPairing cannot swap it out midway.
                            HandShakeRunnable handShakeRunnable =
                                    new HandShakeRunnable(
                                            socketWrapper,
                                            mExecutorService,
                                            this,
                                            mAdditionalKeyStoresTrustManager,
                                            mKeyStoreManager);
                            if (!mIsPairingInProgress) {
                                mExecutorService.execute(handShakeRunnable);
                            } else {
                                mHandShake = handShakeRunnable;
                            }
                        }
                    } else {
                        // Without TLS, the first connection becomes the result and ends the loop.
                        setResult(socketWrapper);
                    }
                    mServerSocketFailureCounter = 0;
                } catch (IOException e) {
                    // Reached on real I/O errors and also on the close done by finishCallable or
                    // stopPairing; with listening off, no reopen happens and the loop exits.
                    closeSocket();
                    mServerSocketFailureCounter++;
                    Logger.w(e, "getConnectedSocket() failed "
                            + mServerSocketFailureCounter + " times in a row!");
                    if (mServerSocketFailureCounter > MAX_SERVER_SOCK_FAILURE_BEFORE_SLEEP) {
                        Thread.sleep(1000);
                    }

                    if (mIsListening) {
                        try {
                            startListening();
                        } catch (IOException reopenFailure) {
                            // The loop retries on the next pass, counting this failure there.
                            Logger.w(reopenFailure, "StartListening() failed");
                        }
                    }
                }
            }
        } finally {
            mContext.unregisterReceiver(mApplinkConnectReceiver);
            EventBus.getDefault().unregister(this);
        }
        // A null result here means the loop was stopped before any connection was set.
        mPairingListener.notifyPortChanged(mPort);
        return mSocketResult;
    }

    /**
     * Open server ServerSocket, that accepts incoming connections from applications.
     *
     * @throws java.io.IOException if the server socket could not be created
     */
    private void startListening() throws IOException {
        Logger.i(String.format("Start server (SSL: %s) on port %d", mIsSSLEnabled, mPort));

        if (mIsSSLEnabled) {
            // The trust manager is fetched again on every open and kept for the handshakes that
            // follow, so a reopened socket picks up certificates added during pairing.
            mKeyStoreManager.initialize();
            SSLServerSocket sslServerSocket = null;
            SSLContext context;
            try {
                KeyManagerFactory keyManagerFactory = mKeyStoreManager.getKeyManagerFactory();
                synchronized (mPairingInProgressSynchronizator) {
                    Logger.d("Init trust manager factory; this = " + this);
                    mAdditionalKeyStoresTrustManager = mKeyStoreManager.getAdditionalKeyStoresTrustManager();
                    Logger.d("new TrustManager = " + mAdditionalKeyStoresTrustManager);
                    Logger.d("Init SSL context; this = " + this);
                    context = SSLContext.getInstance(SSL_CONTEXT_PROTOCOL);
                    context.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{mAdditionalKeyStoresTrustManager}, null);

                    Logger.d("Get factory and socket");
                    SSLServerSocketFactory factory = context.getServerSocketFactory();
                    sslServerSocket = (SSLServerSocket) factory.createServerSocket(mPort, LISTEN_BACKLOG);
                    // Clients must present a certificate, which the trust manager and the pairing
                    // flow then check.
                    sslServerSocket.setNeedClientAuth(true);
                    sslServerSocket.setReuseAddress(true);
                }
            } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyManagementException exception) {
                // These failures are only logged; sslServerSocket stays null and the IOException
                // below reports them.
                Logger.w(exception, "TLS initialize exception");
            } finally {
                // Opened in finally so getPort() is released even when socket creation fails.
                mSocketCreated.open();
            }

            if (sslServerSocket == null) {
                throw new IOException("Failed to create ssl server socket");
            } else {
                mServerSocket = sslServerSocket;
            }
        } else {
            mServerSocket = new ServerSocket(mPort);
        }
        // finishCallable() may have run while this socket was opening, after its close; closing
        // this one too keeps accept() from waiting on it.
        if (!mIsListening) {
            closeSocket();
        }
        // Reports the port actually bound; with port 0 the system chooses one.
        int port = mServerSocket.getLocalPort();
        mPairingListener.notifyPortChanged(port);
    }

    private void closeSocket() {
        // Close errors are ignored and the field keeps the closed socket, so call() detects
        // isClosed() and reopens.
        if (mServerSocket != null) {
            Logger.i("closeSocket");
            try {
                mServerSocket.close();
            } catch (IOException e) {
                Logger.w(e, "Error closing mCommunication server socket; ignoring.");
            }
        }
    }

    @Override
    public void setResult(TcpSocketWrapper tcpSocketWrapper) {
        // Posts a positive PairingFinishedEvent in TLS mode, then ends the loop.
        mSocketResult = tcpSocketWrapper;
        postPairRequestAnswerFromHeadUnit(true);
        finishCallable();
    }

    /**
     * Restart Listening.
     */
    @Override
    public void onHandShakeRequiresRestartListening() {
        // The socket closed by stopPairing makes accept() throw, and call() reopens with a newly
        // fetched trust manager.
        this.stopPairing();
    }

    /**
     * Finish the callable (call() method).
     */
    public void finishCallable() {
        synchronized(this) { // WARNING: Do not do any call()-blocking activity in this.
            // Only the flag is set under this lock; the later socket close is what wakes accept().
            mIsListening = false;
        }
        stopTimeOutRunnable();
        closeSocket();
    }

    private void showPairNotification(AdditionalKeyStoresTrustManager additionalKeyStoresTrustManager, KeyStoreManager keyStoreManager) {
        stopTimeOutRunnable();
        String vc = keyStoreManager.createVerificationCode(additionalKeyStoresTrustManager.getClientCertificate());

        // An empty code skips pairing entirely and leaves no pending state.
        if (!vc.isEmpty()) {
            synchronized (mPairingInProgressSynchronizator) {
                mIsPairingInProgress = true;
            }

            // Auto-accept stores the certificate at once; otherwise a stale sticky
            // PairingFinishedEvent is removed, the delegate shows the code, and the 60 s timer
            // starts.
            if (mPairingDelegate.isAutoAcceptEnabled()) {
                acceptPairRequest();
            } else {
                EventBus.getDefault().removeStickyEvent(PairingFinishedEvent.class);
                mPairingDelegate.startPairing(vc);
                startTimeOutRunnable();
            }
        }
    }

    /**
     * Clean up and prepare listening
     */
    private void stopPairing() {
        // cancel() also broadcasts the pair-timeout intent.
        PairVerifyNotification.cancel(mContext);

        synchronized (mPairingInProgressSynchronizator) {
            // Dropping the trust manager and parked handshake and closing the socket makes call()
            // start over with a new socket.
            mAdditionalKeyStoresTrustManager = null;
            mHandShake = null;
            closeSocket();
            mIsPairingInProgress = false;
        }
        stopTimeOutRunnable();
    }

    /**
     * Stops listening and any pairing that may be in progress.
     */
    public void close() {
        // Setting the listening flag first keeps call() from reopening the socket that stopPairing
        // closes.
        finishCallable();
        stopPairing();
    }

    /**
     * Stops the timeout timer
     */
    private void stopTimeOutRunnable() {
        synchronized(this) { // WARNING: Do not do any call()-blocking activity in this.
            if (mTimeOutPairing != null) {
                // Removing the callback keeps a pending timeout from firing after the pairing was
                // answered or stopped.
                mHandler.removeCallbacks(mTimeOutPairing);
                mTimeOutPairing = null;
                Logger.i("Cancel TimeOutRunnable");
            }
        }
    }

    /**
     * Start the timeout timer
     */
    private void startTimeOutRunnable() {
        synchronized(this) { // WARNING: Do not do any call()-blocking activity in this.
            mTimeOutPairing = new Runnable() {
                @Override
                public void run() {
                    // Guards against a replaced runnable that was already running on the main
                    // thread.
                    if (this == mTimeOutPairing) {
                        Logger.i("Pairing TimeOut has been exceeded");
                        stopPairing();
                    }
                }
            };

            // Runs on the main looper after 60000 ms.
            mHandler.postDelayed(mTimeOutPairing, PAIRING_USERINPUT_TIMEOUT);
        }
    }

    /**
     * Posts the result of the pairing as a sticky PairingFinishedEvent.
     *
     * @param answer boolean answer
     */
    private void postPairRequestAnswerFromHeadUnit(boolean answer) {
        synchronized(this) { // WARNING: Do not do any call()-blocking activity in this.
            // Without TLS no event is posted.
            if (mIsSSLEnabled) {
                stopTimeOutRunnable();
                // Sticky, so subscribers that register later still get the answer;
                // showPairNotification removes it before the next pairing.
                EventBus.getDefault().postSticky(new PairingFinishedEvent(answer));
            }
        }
    }

    /**
     * Callback when pairing is confirmed
     */
    public void acceptPairRequest() {
        if (mIsSSLEnabled) {
            // Restarting the timer gives the remaining handshake a fresh 60 s after acceptance.
            stopTimeOutRunnable();
            startTimeOutRunnable();

            try {
                synchronized (mPairingInProgressSynchronizator) {
                    // The certificate is stored and the trust manager updated before the parked
                    // handshake runs.
                    if (mKeyStoreManager != null && mAdditionalKeyStoresTrustManager != null
                            && mAdditionalKeyStoresTrustManager.getClientCertificate() != null) {
                        mKeyStoreManager.addCertificateEntry(mAdditionalKeyStoresTrustManager.getClientCertificate());
                        mKeyStoreManager.updateTrustManager(mAdditionalKeyStoresTrustManager);
                    }
                    mIsPairingInProgress = false;
                    // A connection that arrived while the user was deciding is handshaked now.
                    if (mHandShake != null) {
                        mExecutorService.execute(mHandShake);
                    }
                }
            } catch (CertificateException e) {
                // A certificate error is only logged, and the parked handshake is not started.
                Logger.e(e, "Exception");
            }
        }
    }

    public void onEventBackgroundThread(PairingAcceptedEvent event) {
        // A false answer is ignored here, leaving the timeout to stop pairing.
        if (event.isPairingAccepted()) {
            acceptPairRequest();
        }
    }
}
