package com.obsatro.commons.events;

/**
 * Posted sticky when a pairing has ended, with whether the paired peer got connected.
 */
public class PairingFinishedEvent {
    private final boolean mConnected;

    public PairingFinishedEvent(boolean connected) {
        mConnected = connected;
    }
}
