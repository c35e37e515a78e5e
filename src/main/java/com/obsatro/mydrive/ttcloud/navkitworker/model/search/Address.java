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
    private int icon;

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

    /** The place's name; a plain address has none. */
    public String getName() {
        return null;
    }

    /** The drawable shown for it on the map and in lists; 0 when none was given. */
    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    /** The first line of a free-form address ("Damrak 1, 1012 LG Amsterdam" gives "Damrak 1"). */
    public static String getStandardAddress(String freeformAddress) {
        return freeformAddress == null ? null : freeformAddress.split(",")[0].trim();
    }

    /** The street and house number, else the place, else the first line of the whole address. */
    public String getStandardAddressForSearchResult() {
        if (street != null && !street.isEmpty()) {
            return houseNumber == null || houseNumber.isEmpty() ? street : street + " " + houseNumber;
        }
        if (places != null && !places.isEmpty()) {
            return places.get(0);
        }
        return getStandardAddress(formattedAddress);
    }

    /** The address line under a place's name: as for a search result, else the name itself. */
    public String getStandardAddressForSearchResultWithName(String name) {
        String standardAddress = getStandardAddressForSearchResult();
        return standardAddress == null || standardAddress.isEmpty() ? name : standardAddress;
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
