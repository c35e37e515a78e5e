/*
 * Stand-in for the cloud client library (outside code that cannot be had): the position of the
 * device the client speaks for; the app posts it on the cloud's bus to tell the cloud (null: none).
 */
package com.obsatro.navcloud.client.android;

import com.obsatro.navcloud.client.domain.Coordinates;

public class CurrentDeviceCoordinates {
    private final Coordinates mCoordinates;

    public CurrentDeviceCoordinates(Coordinates coordinates) {
        mCoordinates = coordinates;
    }

    public Coordinates getCoordinates() {
        return mCoordinates;
    }
}
