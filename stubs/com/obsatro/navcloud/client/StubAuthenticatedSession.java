/*
 * Stand-in for the cloud client library (outside code that cannot be had): a session opened
 * without signing in, for test builds (see android.StubSessionFactory).
 */
package com.obsatro.navcloud.client;

public class StubAuthenticatedSession extends AuthenticatedSession {
    /** Told what a stub session stores; test builds hand one in. */
    public interface StorageListener {
    }

    public StubAuthenticatedSession(String username) {
        super(username);
    }
}
