/*
 * Stand-in for the map SDK (outside code that cannot be had): one address found for a position.
 */
package com.obsatro.lbs.sdk.geolocation;

public class ReverseGeocodeData {
    public String formattedAddress;
    public String street;
    public String houseNumber;
    public String countryISO3;
}
