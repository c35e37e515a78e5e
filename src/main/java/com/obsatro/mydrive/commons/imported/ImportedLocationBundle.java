/*
 * A Parcelable that holds one optional label. The parcel carries only that string, written as null
 * when the label is absent. The string is read back through the same constructor, so an absent
 * label is still absent after the round trip.
 */
package com.obsatro.mydrive.commons.imported;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Optional;

/**
 * A place handed to the app by another app, with the label it was given there, if any.
 */
public class ImportedLocationBundle implements Parcelable {
    public static final Creator<ImportedLocationBundle> CREATOR = new Creator<ImportedLocationBundle>() {
        @Override
        public ImportedLocationBundle createFromParcel(Parcel in) {
            // Reads the one string that writeToParcel wrote; a null string becomes
            // Optional.absent().
            return new ImportedLocationBundle(in.readString());
        }

        @Override
        public ImportedLocationBundle[] newArray(int size) {
            return new ImportedLocationBundle[size];
        }
    };

    public final Optional<String> mLabel;

    public ImportedLocationBundle(String label) {
        mLabel = Optional.fromNullable(label);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mLabel.orNull());
    }
}
