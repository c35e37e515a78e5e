package com.obsatro.mydrive.communication.peers;

/**
 * Hears on which port a server listens.
 */
public interface PairingListener {
    /** The port the server listens on now; the configured port when it stops listening. */
    void notifyPortChanged(int port);
}
