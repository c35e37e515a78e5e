/*
 * Stand-in for the cloud client library (outside code that cannot be had): the event posted
 * sticky on the cloud's bus once a session is open for a user.
 */
package com.obsatro.navcloud.client;

public class AuthenticatedSession {
    private final String mUsername;

    public AuthenticatedSession(String username) {
        mUsername = username;
    }

    public String getUsername() {
        return mUsername;
    }

    @Override
    public String toString() {
        return "AuthenticatedSession{" + mUsername + '}';
    }
}
