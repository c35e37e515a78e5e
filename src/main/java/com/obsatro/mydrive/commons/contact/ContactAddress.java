/*
 * Immutable holder of the four parts of a postal address. ContactsManager.editContactAddress
 * writes them into a contact's postal row and joins the non-empty ones into its formatted address.
 */
package com.obsatro.mydrive.commons.contact;

/**
 * A postal address to store in a contact.
 */
public class ContactAddress {
    private final String mStreet;
    private final String mPostcode;
    private final String mCity;
    private final String mCountry;

    public ContactAddress(String street, String postcode, String city, String country) {
        mStreet = street;
        mPostcode = postcode;
        mCity = city;
        mCountry = country;
    }

    public String getStreet() {
        return mStreet;
    }

    public String getPostcode() {
        return mPostcode;
    }

    public String getCity() {
        return mCity;
    }

    public String getCountry() {
        return mCountry;
    }
}
