/*
 * Stand-in for the map-update library (outside code that cannot be had): the update the map server
 * offers for an installed package, and its size in bytes.
 */
package com.obsatro.mapupdatelibrary.types;

public class UpdatePackage {
    private String updateId;
    private long size;

    public String getUpdateId() {
        return updateId;
    }

    public long getSize() {
        return size;
    }
}
