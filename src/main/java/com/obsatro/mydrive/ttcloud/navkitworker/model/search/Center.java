/*
 * A Serializable latitude and longitude pair in degrees, each 0 until set, held inside Geometry
 * for a search result's position.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import java.io.Serializable;

/**
 * A result's position in degrees.
 */
public class Center implements Serializable {
    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
