/*
 * Stand-in for the IDX protocol library (outside code that cannot be had): a position in degrees.
 */
package com.obsatro.idxlibrary.types;

public class Coordinates {
    private final double mLatitude;
    private final double mLongitude;

    public Coordinates(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
