package com.obsatro.commons.lastknowncarposition;

import com.obsatro.lbs.sdk.util.Coordinates;

/**
 * Where the car was last seen, with its address; stored as JSON by the cloud synchronisation.
 */
public class LastKnownCarPositionWrapper {
    private final Coordinates mCoordinates;
    private final String mAddress;

    public LastKnownCarPositionWrapper(Coordinates coordinates, String address) {
        mCoordinates = coordinates;
        mAddress = address;
    }
}
