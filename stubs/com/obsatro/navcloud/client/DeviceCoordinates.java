/*
 * Stand-in for the cloud client library (outside code that cannot be had): the last position that
 * one of the user's devices told the cloud.
 */
package com.obsatro.navcloud.client;

import com.obsatro.navcloud.client.domain.Coordinates;

public class DeviceCoordinates {
    private final DeviceInfo mDevice;
    private final Coordinates mCoordinates;

    public DeviceCoordinates(DeviceInfo device, Coordinates coordinates) {
        mDevice = device;
        mCoordinates = coordinates;
    }

    public DeviceInfo getDevice() {
        return mDevice;
    }

    public Coordinates getCoordinates() {
        return mCoordinates;
    }
}
