package com.obsatro.mydrive.communication;

import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import nl.nspyre.commons.logging.Logger;
import nl.nspyre.commons.threading.NamedQueue;

/**
 * A device that serves one link: open() starts a thread of its own that waits for the peer, then
 * reads the link until it ends, from either side. Calls and callbacks run in order on the device's
 * queue; a failure there or on that thread, or a peer that cannot be waited for, goes to the
 * uncaught-exception handler. After the link ends the device is done; open() starts it again.
 */
public abstract class AsyncSingleConnectionDevice implements CommunicationDevice {
    private static final int READ_BUFFER_SIZE = 4096;

    /** An open link: its two streams, and the socket they belong to. */
    public static final class Link {
        final InputStream mIn;
        final OutputStream mOut;
        final Closeable mSocket;

        public Link(InputStream in, OutputStream out, Closeable socket) {
            mIn = in;
            mOut = out;
            mSocket = socket;
        }

        void close() {
            closeQuietly(mOut);
            closeQuietly(mIn);
            closeQuietly(mSocket);
        }
    }

    private final NamedQueue mQueue;
    private final Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;
    private final Set<CommunicationSubscription> mSubscriptions = new CopyOnWriteArraySet<>();
    private volatile Thread mThread;
    private volatile Link mLink;

    protected AsyncSingleConnectionDevice(NamedQueue queue, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        mQueue = queue;
        mUncaughtExceptionHandler = uncaughtExceptionHandler;
    }

    /** Waits for the peer and returns its link; throws when waiting fails or is cancelled. */
    protected abstract Link waitForPeer() throws IOException;

    /** Ends a waitForPeer() that is under way, or one that is about to start. */
    protected abstract void cancelWaiting();

    /** False once close() has been called for the thread that asks. */
    protected boolean isWanted() {
        return Thread.currentThread() == mThread;
    }

    @Override
    public void open() {
        runOnQueue(() -> {
            if (mThread == null) {
                mThread = new Thread(this::serve, getClass().getSimpleName());
                mThread.setUncaughtExceptionHandler(mUncaughtExceptionHandler);
                mThread.start();
            }
        });
    }

    @Override
    public void close() {
        runOnQueue(() -> {
            Thread thread = mThread;
            mThread = null;
            cancelWaiting();
            dropLink();
            if (thread != null) {
                thread.interrupt();
            }
        });
    }

    @Override
    public void disconnect() {
        runOnQueue(this::dropLink);
    }

    @Override
    public void write(final byte[] data) {
        runOnQueue(() -> {
            Link link = mLink;
            if (link != null) {
                try {
                    link.mOut.write(data);
                    link.mOut.flush();
                } catch (IOException e) {
                    Logger.w(e, "Writing to the link failed, dropping it");
                    dropLink();
                }
            }
        });
    }

    @Override
    public void subscribe(CommunicationSubscription subscription) {
        mSubscriptions.add(subscription);
    }

    @Override
    public void unsubscribe(CommunicationSubscription subscription) {
        mSubscriptions.remove(subscription);
    }

    private void serve() {
        final Link link;
        try {
            link = waitForPeer();
        } catch (IOException e) {
            if (isWanted()) {
                mUncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e);
            }
            return;
        }
        mLink = link;
        if (!isWanted()) {
            link.close();
            return;
        }
        runOnQueue(() -> {
            for (CommunicationSubscription subscription : mSubscriptions) {
                subscription.connectionOpened();
            }
        });
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        try {
            for (int count; (count = link.mIn.read(buffer)) > 0; ) {
                final byte[] data = Arrays.copyOf(buffer, count);
                runOnQueue(() -> {
                    for (CommunicationSubscription subscription : mSubscriptions) {
                        subscription.dataReceived(data);
                    }
                });
            }
        } catch (IOException e) {
            Logger.d("Link ended: " + e);
        }
        mLink = null;
        link.close();
        runOnQueue(() -> {
            for (CommunicationSubscription subscription : mSubscriptions) {
                subscription.connectionClosed();
            }
        });
    }

    /** Closes the link, and interrupts its reader, which a closed stream does not always wake. */
    private void dropLink() {
        Link link = mLink;
        Thread reader = mThread;
        if (link != null) {
            link.close();
            if (reader != null) {
                reader.interrupt();
            }
        }
    }

    private void runOnQueue(final Runnable task) {
        mQueue.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                mUncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e);
            }
        });
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            Logger.d("Closing failed: " + e);
        }
    }
}
