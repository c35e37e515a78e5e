/*
 * A value event for the phone's network connection. Its equals and hashCode compare only the flag,
 * so NetworkConnectionModel can tell that a new reading matches the state already on the bus.
 */
package com.obsatro.mydrive.commons.events;

/**
 * Whether the phone has a network connection; posted on the "ModelEventBus".
 */
public class NetworkConnectionState {
    private final boolean mConnected;

    public NetworkConnectionState(boolean connected) {
        mConnected = connected;
    }

    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NetworkConnectionState && mConnected == ((NetworkConnectionState) other).mConnected;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: true hashes to 1 and false to 0.
        return mConnected ? 1 : 0;
    }

    @Override
    public String toString() {
        return "NetworkConnectionState{" + mConnected + '}';
    }
}
