/*
 * Moves an InstalledPackage through a Parcel as a single JSON string. writeToParcel serializes the
 * wrapped package with Gson, and CREATOR reads that string back and deserializes it into a new
 * package. Both sides must therefore handle exactly that one string, in the same order.
 */
package com.obsatro.aivi.idxproxy.mapmanagement.wrappers;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;

/**
 * Carries an {@link InstalledPackage} in an intent (written as JSON).
 */
public class InstalledPackageParcelable implements Parcelable {
    public static final Creator<InstalledPackageParcelable> CREATOR = new Creator<InstalledPackageParcelable>() {
        @Override
        public InstalledPackageParcelable createFromParcel(final Parcel source) {
            // Must read exactly what writeToParcel wrote: the one JSON string, which Gson turns
            // back into an InstalledPackage.
            return new InstalledPackageParcelable(new Gson().fromJson(source.readString(), InstalledPackage.class));
        }

        @Override
        public InstalledPackageParcelable[] newArray(final int size) {
            return new InstalledPackageParcelable[size];
        }
    };

    private final InstalledPackage mInstalledPackage;

    public InstalledPackageParcelable(final InstalledPackage installedPackage) {
        mInstalledPackage = installedPackage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(new Gson().toJson(mInstalledPackage));
    }
}
