package com.obsatro.mydrive.communication.peers;

/**
 * Asks the user whether an unknown peer may pair.
 */
public interface PairingDelegate {
    /** True when every peer is paired without asking. */
    boolean isAutoAcceptEnabled();

    /** Shows the verification code that the peer shows too; the answer comes as a PairingAcceptedEvent. */
    void startPairing(String verificationCode);
}
