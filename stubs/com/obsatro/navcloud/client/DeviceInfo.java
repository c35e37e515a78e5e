/*
 * Stand-in for the cloud client library (outside code that cannot be had): the device a client
 * speaks for.
 */
package com.obsatro.navcloud.client;

public final class DeviceInfo {
    private final String mId;
    private final String mName;

    public DeviceInfo(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }
}
