package com.obsatro.commons.events;

/**
 * The user's answer to a pairing prompt: accepted or denied.
 */
public class PairingAcceptedEvent {
    private final boolean mPairingAccepted;

    public PairingAcceptedEvent(boolean pairingAccepted) {
        mPairingAccepted = pairingAccepted;
    }

    public boolean isPairingAccepted() {
        return mPairingAccepted;
    }
}
