/*
 * Each connect runs on a pooled thread of its own. The thread opens the socket with a timeout,
 * hands it to the client, passes the client every chunk it reads until end of stream or an error,
 * and finally calls ended. Open sockets are tracked so that stop can close them; closing makes
 * their blocked reads fail, which ends their threads.
 */
package com.obsatro.mydrive.distributedsocksserver.tcp;

import com.obsatro.mydrive.communication.AsyncSingleConnectionDevice;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.nspyre.commons.logging.Log;
import nl.nspyre.commons.logging.Logger;
import nl.nspyre.commons.service.annotation.Component;
import nl.nspyre.commons.service.annotation.Deactivate;

/**
 * The chain's TCP side: a thread for each connection; stopping closes them all.
 */
@Component
@Log(tag = "TcpServer")
public class TcpServerImpl implements TcpServer {
    /**
     * A connect that takes longer than 15 seconds throws and ends the connection.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_BUFFER_SIZE = 16 * 1024;

    private final ExecutorService mThreads = Executors.newCachedThreadPool();
    /**
     * A concurrent set, because each connection thread adds and removes its own socket while stop
     * may be iterating.
     */
    private final Set<Socket> mSockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());

    @Override
    public void connect(final String host, final int port, final Client client) {
        mThreads.execute(() -> {
            Socket socket = new Socket();
            mSockets.add(socket);
            try {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
                client.connected(socket);
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                // read returns -1 at end of stream, which ends the loop; a closed socket makes it
                // throw instead.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Passes a copy of only the bytes read, because the buffer is reused by the
                    // next read.
                    client.received(Arrays.copyOf(buffer, count));
                }
            } catch (IOException e) {
                Logger.d("Connection to " + host + ":" + port + " ended: " + e);
            } finally {
                mSockets.remove(socket);
                AsyncSingleConnectionDevice.closeQuietly(socket);
                // Runs on every path, whether the connect failed, connected threw, or the stream
                // ended, so the client is always told last.
                client.ended();
            }
        });
    }

    @Deactivate
    public void stop() {
        for (Socket socket : mSockets) {
            AsyncSingleConnectionDevice.closeQuietly(socket);
        }
        mThreads.shutdown();
    }
}
