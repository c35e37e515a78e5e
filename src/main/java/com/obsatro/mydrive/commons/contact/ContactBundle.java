/*
 * Immutable, parcelable record of one postal address of a contact. The constructor wraps each
 * nullable string in a Guava Optional, and writeToParcel unwraps it with orNull, so a null string
 * survives the trip through a Parcel. CREATOR reads the values back in the order writeToParcel
 * writes them: two longs, four strings, then two doubles. If one side changes without the other,
 * the values land in the wrong fields.
 */
package com.obsatro.mydrive.commons.contact;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Optional;

/**
 * A contact's postal address as the app shows it: the contact (contactId), its address row
 * (addressId, -1 for none), its name and photo, the address as shown and as routed to, and the
 * place it lies at.
 */
public class ContactBundle implements Parcelable {
    public static final Creator<ContactBundle> CREATOR = new Creator<ContactBundle>() {
        @Override
        public ContactBundle createFromParcel(Parcel in) {
            // The read order matches both the constructor's parameters and the write order in
            // writeToParcel.
            return new ContactBundle(in.readLong(), in.readLong(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readDouble(), in.readDouble());
        }

        @Override
        public ContactBundle[] newArray(int size) {
            return new ContactBundle[size];
        }
    };

    public final long contactId;
    public final long addressId;
    public final Optional<String> displayName;
    public final Optional<String> thumbnailUri;
    public final Optional<String> displayAddress;
    public final Optional<String> routeAddress;
    public final double latitude;
    public final double longitude;

    public ContactBundle(long contactId, long addressId, String displayName, String thumbnailUri,
                         String displayAddress, String routeAddress, double latitude, double longitude) {
        this.contactId = contactId;
        this.addressId = addressId;
        // fromNullable turns null into absent, so readers test isPresent or use orNull instead of
        // checking for null.
        this.displayName = Optional.fromNullable(displayName);
        this.thumbnailUri = Optional.fromNullable(thumbnailUri);
        this.displayAddress = Optional.fromNullable(displayAddress);
        this.routeAddress = Optional.fromNullable(routeAddress);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(contactId);
        out.writeLong(addressId);
        out.writeString(displayName.orNull());
        out.writeString(thumbnailUri.orNull());
        out.writeString(displayAddress.orNull());
        out.writeString(routeAddress.orNull());
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }
}
