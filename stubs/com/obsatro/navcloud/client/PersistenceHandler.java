/*
 * Stand-in for the cloud client library (outside code that cannot be had): where the client
 * keeps what must outlive the process (the session and the cloud's data), as text by key.
 */
package com.obsatro.navcloud.client;

public interface PersistenceHandler {
    void store(String key, String value);

    /** The value stored under the key, or null. */
    String load(String key);

    void remove(String key);
}
