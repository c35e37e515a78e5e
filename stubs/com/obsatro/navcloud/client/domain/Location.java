/*
 * Stand-in for the cloud client library (outside code that cannot be had): a place in the
 * cloud's data, in micro-degrees, with its address as the app's address JSON.
 */
package com.obsatro.navcloud.client.domain;

import com.google.common.base.Objects;

import java.io.Serializable;

public class Location implements Serializable {
    private final int latitudeE6;
    private final int longitudeE6;
    private final String address;

    public Location(int latitudeE6, int longitudeE6) {
        this(latitudeE6, longitudeE6, null);
    }

    public Location(int latitudeE6, int longitudeE6, String address) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
        this.address = address;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Location)) {
            return false;
        }
        Location that = (Location) other;
        return latitudeE6 == that.latitudeE6 && longitudeE6 == that.longitudeE6
                && Objects.equal(address, that.address);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(latitudeE6, longitudeE6, address);
    }

    @Override
    public String toString() {
        return "Location{" + latitudeE6 + ", " + longitudeE6 + ", " + address + '}';
    }
}
