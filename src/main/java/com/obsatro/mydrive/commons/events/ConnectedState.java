package com.obsatro.mydrive.commons.events;

/**
 * Whether the phone is connected to the car's head unit; posted on the "ModelEventBus".
 */
public class ConnectedState {
    private final boolean mConnected;

    public ConnectedState(boolean connected) {
        mConnected = connected;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
