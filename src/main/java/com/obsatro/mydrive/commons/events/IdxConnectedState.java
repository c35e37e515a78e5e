package com.obsatro.mydrive.commons.events;

/**
 * Whether the car's head unit is linked over IDX; posted sticky on the default bus by IdxService.
 */
public class IdxConnectedState {
    private final boolean mConnected;

    public IdxConnectedState(boolean connected) {
        mConnected = connected;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
