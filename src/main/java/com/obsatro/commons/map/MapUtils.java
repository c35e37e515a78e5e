package com.obsatro.commons.map;

import android.location.Location;

import com.obsatro.lbs.sdk.util.Coordinates;

/**
 * Distances between positions on the map.
 */
public final class MapUtils {
    private MapUtils() {
    }

    /** True when the two positions lie at most the given number of metres apart; false when one is unknown. */
    public static boolean isLocationInRange(Coordinates first, Coordinates second, int metres) {
        return first != null && second != null
                && getDistance(first.getLat(), first.getLon(), second.getLat(), second.getLon()) <= metres;
    }

    /** The distance between the two positions in metres. */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        float[] distance = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, distance);
        return distance[0];
    }
}
