/*
 * Stand-in for the cloud client library (outside code that cannot be had): the cloud's
 * addresses. The cloud itself is kept in-process (android.NavCloud), so nothing is dialled.
 */
package com.obsatro.navcloud.client;

import java.net.URL;
import java.security.spec.X509EncodedKeySpec;

public final class NavCloudServer {
    private final URL mServerUrl;
    private final URL mStreamingUrl;

    private NavCloudServer(URL serverUrl, URL streamingUrl) {
        mServerUrl = serverUrl;
        mStreamingUrl = streamingUrl;
    }

    public static NavCloudServer createNavCloudServer(URL serverUrl, URL streamingUrl, X509EncodedKeySpec[] pins) {
        return new NavCloudServer(serverUrl, streamingUrl);
    }

    public NavCloudClient createClient(ClientConfig config) {
        return new NavCloudClient(this, config);
    }
}
