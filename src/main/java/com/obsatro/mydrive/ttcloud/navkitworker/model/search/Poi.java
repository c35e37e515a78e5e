package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

/**
 * A point of interest found by a search: an address with a name, a telephone number and a category.
 */
public class Poi extends Address {
    private String name;
    private String telephone;
    private PoiCategory category;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public PoiCategory getCategory() {
        return category;
    }

    public void setCategory(PoiCategory category) {
        this.category = category;
    }
}
