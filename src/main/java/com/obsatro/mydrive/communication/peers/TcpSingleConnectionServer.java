package com.obsatro.mydrive.communication.peers;

import android.content.Context;

import com.obsatro.mydrive.bluetooth.BuildConfig;
import com.obsatro.mydrive.communication.AsyncSingleConnectionDevice;
import com.obsatro.mydrive.communication.common.KeyStoreManager;
import com.obsatro.mydrive.communication.notifications.PairVerifyNotification;
import com.obsatro.mydrive.communication.wrappers.TcpSocketWrapper;

import java.io.IOException;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.nspyre.commons.threading.NamedQueue;

/**
 * A TCP server that takes one peer, such as the car's head unit, on the given port (0: a port the
 * system picks) through a ConnectionAcceptorCallable: over TLS, where a peer with an unknown
 * certificate is paired once the user accepts the verification code that PairVerifyNotification
 * shows, unless BuildConfig.DISABLE_SSL. The port listeners hear each port it listens on, and the
 * given port once it stops listening.
 */
public class TcpSingleConnectionServer extends AsyncSingleConnectionDevice implements PairingListener, PairingDelegate {

    /** Hears on which port the server listens. */
    public interface PortChangedListener {
        void onPortChanged(int newPort);
    }

    private final Context mContext;
    private final int mPort;
    private final KeyStoreManager mKeyStoreManager;
    private final ExecutorService mHandShakeExecutor = Executors.newCachedThreadPool();
    private final Set<PortChangedListener> mPortChangedListeners = new CopyOnWriteArraySet<>();
    private volatile ConnectionAcceptorCallable mAcceptor;

    public TcpSingleConnectionServer(Thread.UncaughtExceptionHandler uncaughtExceptionHandler, int port, Context context) {
        super(new NamedQueue(TcpSingleConnectionServer.class.getSimpleName()), uncaughtExceptionHandler);
        mContext = context;
        mPort = port;
        mKeyStoreManager = new KeyStoreManager(context);
    }

    public void registerPortChangedListener(PortChangedListener listener) {
        mPortChangedListeners.add(listener);
    }

    public void unregisterPortChangedListener(PortChangedListener listener) {
        mPortChangedListeners.remove(listener);
    }

    @Override
    protected Link waitForPeer() throws IOException {
        ConnectionAcceptorCallable acceptor = new ConnectionAcceptorCallable(mContext, this, mKeyStoreManager,
                !BuildConfig.DISABLE_SSL, mHandShakeExecutor, mPort, this);
        mAcceptor = acceptor;
        TcpSocketWrapper socketWrapper;
        try {
            if (!isWanted()) {
                throw new IOException("Closed");
            }
            socketWrapper = acceptor.call();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            mAcceptor = null;
        }
        if (socketWrapper == null) {
            throw new IOException("Closed");
        }
        Socket socket = socketWrapper.getSocket();
        return new Link(socket.getInputStream(), socket.getOutputStream(), socket);
    }

    @Override
    protected void cancelWaiting() {
        ConnectionAcceptorCallable acceptor = mAcceptor;
        if (acceptor != null) {
            acceptor.close();
        }
    }

    @Override
    public void notifyPortChanged(int port) {
        for (PortChangedListener listener : mPortChangedListeners) {
            listener.onPortChanged(port);
        }
    }

    @Override
    public boolean isAutoAcceptEnabled() {
        return BuildConfig.AUTO_ACCEPT_ENABLED;
    }

    /** Without notifications the prompt cannot show, and the pairing times out. */
    @Override
    public void startPairing(String verificationCode) {
        if (PairVerifyNotification.isEnabled(mContext)) {
            new PairVerifyNotification(mContext, verificationCode).show();
        }
    }
}
