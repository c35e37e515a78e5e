/*
 * Stand-in for the cloud client library (outside code that cannot be had): a position in the
 * cloud's data, in micro-degrees.
 */
package com.obsatro.navcloud.client.domain;

public class Coordinates {
    private final int latitudeE6;
    private final int longitudeE6;

    public Coordinates(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Coordinates && latitudeE6 == ((Coordinates) other).latitudeE6
                && longitudeE6 == ((Coordinates) other).longitudeE6;
    }

    @Override
    public int hashCode() {
        return 31 * latitudeE6 + longitudeE6;
    }

    @Override
    public String toString() {
        return "Coordinates{" + latitudeE6 + ", " + longitudeE6 + '}';
    }
}
