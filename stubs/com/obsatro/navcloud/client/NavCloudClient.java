/*
 * Stand-in for the cloud client library (outside code that cannot be had): a client of one
 * cloud server, with its configuration.
 */
package com.obsatro.navcloud.client;

public final class NavCloudClient {
    private final NavCloudServer mServer;
    private final ClientConfig mConfig;

    NavCloudClient(NavCloudServer server, ClientConfig config) {
        mServer = server;
        mConfig = config;
    }
}
