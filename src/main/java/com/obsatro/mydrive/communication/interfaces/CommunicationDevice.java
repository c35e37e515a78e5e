package com.obsatro.mydrive.communication.interfaces;

/**
 * A link to one peer, such as the car's head unit. The calls return at once; the work runs on the
 * device's own queue, and the subscriptions hear there of the link opening, of each piece of data
 * received and of the link closing.
 */
public interface CommunicationDevice {
    /** Starts the device: it waits for its peer, and the link opens when the peer comes. */
    void open();

    /** Stops the device; an open link closes. */
    void close();

    /** Drops the open link, if there is one; the device is done with it as if the peer had left. */
    void disconnect();

    /** Sends the data over the open link; without one it is dropped. */
    void write(byte[] data);

    void subscribe(CommunicationSubscription subscription);

    void unsubscribe(CommunicationSubscription subscription);

    /** What a device tells its subscribers. */
    interface CommunicationSubscription {
        void connectionOpened();

        void dataReceived(byte[] data);

        /** Called once for each link that opened, whichever side ended it. */
        void connectionClosed();
    }
}
