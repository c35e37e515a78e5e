package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * An address found by a search.
 */
public class Address implements Serializable {
    private MatchQuality matchQuality;
    private Geometry geometry;
    private String street;
    private String houseNumber;
    private List<String> places;
    private List<String> postcodes;
    private String countryCode;
    private String formattedAddress;

    public MatchQuality getMatchQuality() {
        return matchQuality;
    }

    public void setMatchQuality(MatchQuality matchQuality) {
        this.matchQuality = matchQuality;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public List<String> getPlaces() {
        return places;
    }

    public void setPlaces(List<String> places) {
        this.places = places;
    }

    public List<String> getPostcodes() {
        return postcodes;
    }

    public void setPostcodes(List<String> postcodes) {
        this.postcodes = postcodes;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }


    /**
     * The ISO 3166 alpha-2 code of the country a free-form address ends with, by its code or its
     * English name; an unknown two-letter ending is handed back as it is, and otherwise "".
     */
    public static String getCountryCode(String freeformAddress) {
        String[] parts = freeformAddress == null ? new String[] {""} : freeformAddress.split(",");
        String country = parts[parts.length - 1].trim();
        for (String code : Locale.getISOCountries()) {
            if (code.equalsIgnoreCase(country)
                    || new Locale("", code).getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(country)) {
                return code;
            }
        }
        return country.length() == 2 ? country.toUpperCase(Locale.US) : "";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + formattedAddress + '}';
    }
}
