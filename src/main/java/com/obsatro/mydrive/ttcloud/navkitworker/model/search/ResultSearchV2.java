/*
 * Fields are matched by name to one entry of the JSON reply: the entry's type, score and distance,
 * and nested point-of-interest, address and position objects. Each nested object stays null when
 * the JSON lacks it.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import java.util.List;

/**
 * One result of a search API v2 reply, filled by Gson.
 */
public class ResultSearchV2 {
    String type;
    double score;
    double dist;
    PoiV2 poi;
    AddressV2 address;
    PositionV2 position;

    static class PoiV2 {
        String name;
        String phone;
        List<ClassificationV2> classifications;
    }

    static class ClassificationV2 {
        String code;
        List<NameV2> names;
    }

    static class NameV2 {
        String name;
    }

    static class AddressV2 {
        String streetNumber;
        String streetName;
        String municipalitySubdivision;
        String postalCode;
        String countryCodeISO3;
        String freeformAddress;
    }

    /**
     * Degrees; both stay 0 when the JSON has no position values.
     */
    static class PositionV2 {
        double lat;
        double lon;
    }

    /**
     * Shows only type and distance, not the nested objects.
     */
    @Override
    public String toString() {
        return "ResultSearchV2{type='" + type + "', dist=" + dist + '}';
    }
}
