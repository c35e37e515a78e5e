package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import java.io.Serializable;

/**
 * A point of interest's category: its shown name and the service's category key.
 */
public class PoiCategory implements Serializable {
    private String name;
    private String typeID;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTypeID(String typeID) {
        this.typeID = typeID;
    }

    public PoiCategoryType getType() {
        return PoiCategoryType.getPoiCategoryFromRestKey(typeID);
    }
}
