/*
 * Stand-in for the cloud client library (outside code that cannot be had): posted sticky on the
 * cloud's bus while no session is open, so the app signs the user in.
 */
package com.obsatro.navcloud.client.android;

public class NeedCredentials {
    @Override
    public String toString() {
        return "NeedCredentials";
    }
}
