package com.obsatro.aivi.idxproxy.idxservice;

import com.obsatro.mydrive.communication.peers.TcpSingleConnectionServer;

/**
 * Lets others hear on which port the IDX server waits for the head unit.
 */
public interface IdxPortChangeSubscriber {
    void registerPortChangedListener(TcpSingleConnectionServer.PortChangedListener portChangedListener);

    void unregisterPortChangedListener(TcpSingleConnectionServer.PortChangedListener portChangedListener);
}
