package com.obsatro.mydrive.ttcloud.navcloud.data;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * The address of a place as the cloud and the head unit share it: JSON with the free-form
 * address, where it came from and the ISO 3166 alpha-3 country code.
 */
public class FavoriteAddress {
    private final String freeformAddress;
    private String origin;
    private String countryCodeISO3;

    public FavoriteAddress(String freeformAddress) {
        this.freeformAddress = freeformAddress;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setCountryCodeISO3(String countryCodeISO3) {
        this.countryCodeISO3 = countryCodeISO3;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /** The free-form address in the JSON; null when there is none or the JSON cannot be read. */
    public static String parseAddressFromJson(String json) {
        try {
            FavoriteAddress address = json == null ? null : new Gson().fromJson(json, FavoriteAddress.class);
            return address == null ? null : address.freeformAddress;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
