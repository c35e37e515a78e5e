/*
 * Reads and writes the phone's contact postal addresses through a ContentResolver.
 * getContactAddresses turns each structured-postal row into a ContactBundle with no coordinates.
 * editContactAddress rewrites one such row by its data row id. isContactEditable reports whether a
 * contact has at least one raw contact that is not read-only.
 */
package com.obsatro.mydrive.commons.contact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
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
        // locationId is a data row id, the same value that getContactAddresses puts in
        // ContactBundle.addressId, not a contact id. Null or empty parts are left out of the
        // joined text; for example "Street 1", "", "City", "Country" gives "Street 1, City,
        // Country".
        List<String> parts = new ArrayList<>();
        for (String part : new String[] {address.getStreet(), address.getPostcode(), address.getCity(),
                address.getCountry()}) {
            if (!TextUtils.isEmpty(part)) {
                parts.add(part);
            }
        }
        ContentValues values = new ContentValues();
        // The separate columns still receive each part, empty or null ones included.
        values.put(StructuredPostal.STREET, address.getStreet());
        values.put(StructuredPostal.POSTCODE, address.getPostcode());
        values.put(StructuredPostal.CITY, address.getCity());
        values.put(StructuredPostal.COUNTRY, address.getCountry());
        values.put(StructuredPostal.FORMATTED_ADDRESS, TextUtils.join(", ", parts));
        // The MIMETYPE condition limits the update to postal rows. When no row matches, nothing
        // changes and no error is raised.
        mContentResolver.update(Data.CONTENT_URI, values, Data._ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {String.valueOf(locationId), StructuredPostal.CONTENT_ITEM_TYPE});
    }

    /** The contacts' postal addresses, one each, by the contacts' names; not yet placed (0, 0). */
    public List<ContactBundle> getContactAddresses() {
        List<ContactBundle> addresses = new ArrayList<>();
        Cursor cursor = mContentResolver.query(StructuredPostal.CONTENT_URI, new String[] {StructuredPostal.CONTACT_ID,
                StructuredPostal._ID, StructuredPostal.DISPLAY_NAME, StructuredPostal.PHOTO_THUMBNAIL_URI,
                StructuredPostal.FORMATTED_ADDRESS}, null, null, StructuredPostal.DISPLAY_NAME);
        // A null cursor yields an empty list.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // The formatted address serves as both the shown address and the route
                    // address. Latitude and longitude are 0 and 0 here.
                    String address = cursor.getString(4);
                    // The column indexes follow the projection's order: 0 contact id, 1 data row
                    // id, 2 name, 3 photo thumbnail, 4 formatted address.
                    addresses.add(new ContactBundle(cursor.getLong(0), cursor.getLong(1), cursor.getString(2),
                            cursor.getString(3), address, address, 0, 0));
                }
            } finally {
                // finally closes the cursor even when reading a row throws.
                cursor.close();
            }
        }
        return addresses;
    }

    /** Whether the contact has a part that the app may change (not read-only). */
    public boolean isContactEditable(long contactId) {
        // One writable raw contact is enough for the whole contact to count as editable.
        Cursor cursor = mContentResolver.query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID},
                RawContacts.CONTACT_ID + "=? AND " + RawContacts.RAW_CONTACT_IS_READ_ONLY + "=0",
                new String[] {String.valueOf(contactId)}, null);
        if (cursor == null) {
            // A null cursor counts as not editable.
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
