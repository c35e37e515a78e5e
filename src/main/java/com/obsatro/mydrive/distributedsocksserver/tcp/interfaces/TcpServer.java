package com.obsatro.mydrive.distributedsocksserver.tcp.interfaces;

import java.io.IOException;
import java.net.Socket;

/**
 * The TCP side of the SOCKS relay: it opens the TCP connections that the head unit asks for and
 * reads each on a thread of its own.
 */
public interface TcpServer {
    /** Connects to the host and port, then hands the client what the connection reads, until it ends. */
    void connect(String host, int port, Client client);

    /** The user of one connection; it is called on the connection's thread. */
    interface Client {
        /** The connection is open; throwing ends it. */
        void connected(Socket socket) throws IOException;

        /** Data read from the connection; reading waits until this returns. */
        void received(byte[] data);

        /** The connection failed or ended; called once, last. */
        void ended();
    }
}
