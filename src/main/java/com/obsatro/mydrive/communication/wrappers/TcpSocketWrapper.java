package com.obsatro.mydrive.communication.wrappers;

import java.net.Socket;

/**
 * A socket that a server accepted, an SSLSocket when the server uses TLS.
 */
public class TcpSocketWrapper {
    private final Socket mSocket;

    public TcpSocketWrapper(Socket socket) {
        mSocket = socket;
    }

    public Socket getSocket() {
        return mSocket;
    }
}
