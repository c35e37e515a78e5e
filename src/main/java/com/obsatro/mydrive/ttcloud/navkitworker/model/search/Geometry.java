/*
 * Wraps a search result's Center, which stays null until setCenter is called or Gson fills it.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import java.io.Serializable;

/**
 * Where a result lies.
 */
public class Geometry implements Serializable {
    private Center center;

    public Center getCenter() {
        return center;
    }

    public void setCenter(Center center) {
        this.center = center;
    }
}
