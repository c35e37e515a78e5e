package com.obsatro.mydrive.commons.contact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts, through the contacts provider.
 */
public class ContactsManager {
    private final ContentResolver mContentResolver;

    public ContactsManager(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    /** Writes the address into the contact's postal address row with that id. */
    public void editContactAddress(long locationId, ContactAddress address) {
        List<String> parts = new ArrayList<>();
        for (String part : new String[] {address.getStreet(), address.getPostcode(), address.getCity(),
                address.getCountry()}) {
            if (!TextUtils.isEmpty(part)) {
                parts.add(part);
            }
        }
        ContentValues values = new ContentValues();
        values.put(StructuredPostal.STREET, address.getStreet());
        values.put(StructuredPostal.POSTCODE, address.getPostcode());
        values.put(StructuredPostal.CITY, address.getCity());
        values.put(StructuredPostal.COUNTRY, address.getCountry());
        values.put(StructuredPostal.FORMATTED_ADDRESS, TextUtils.join(", ", parts));
        mContentResolver.update(Data.CONTENT_URI, values, Data._ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {String.valueOf(locationId), StructuredPostal.CONTENT_ITEM_TYPE});
    }
}
