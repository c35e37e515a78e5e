/*
 * Stand-in for the cloud client library (outside code that cannot be had): a failure to reach
 * the cloud; also posted sticky on the cloud's bus.
 */
package com.obsatro.navcloud.client;

public class NavCloudCommunicationException extends Exception {
    public NavCloudCommunicationException(String message) {
        super(message);
    }
}
