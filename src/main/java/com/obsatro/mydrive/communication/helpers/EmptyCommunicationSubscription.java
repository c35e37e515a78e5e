package com.obsatro.mydrive.communication.helpers;

import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;

/**
 * A subscription that ignores everything; subclasses override what they need.
 */
public class EmptyCommunicationSubscription implements CommunicationDevice.CommunicationSubscription {
    @Override
    public void connectionOpened() {
    }

    @Override
    public void dataReceived(byte[] data) {
    }

    @Override
    public void connectionClosed() {
    }
}
