/*
 * Holds the car's last known place as coordinates, an address and a name. equals and hashCode
 * cover all three fields, so two wrappers for the same place compare equal and hash alike.
 * createEmpty builds the unknown-position value, with null coordinates and an empty address.
 */
package com.obsatro.commons.lastknowncarposition;

import android.content.res.Resources;

import com.google.common.base.Objects;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.R;

/**
 * Where the car was last seen, with its name and address; stored as JSON by the cloud
 * synchronisation. Without coordinates (or at 0,0) it says the car's position is unknown.
 */
public class LastKnownCarPositionWrapper {
    private Coordinates mCoordinates;
    private String mAddress;
    /**
     * The constructor does not set it, so it is null until setName is called; equals and hashCode
     * still include it.
     */
    private String mName;

    public LastKnownCarPositionWrapper(Coordinates coordinates, String address) {
        mCoordinates = coordinates;
        mAddress = address;
    }

    public static LastKnownCarPositionWrapper createEmpty() {
        return new LastKnownCarPositionWrapper(null, "");
    }

    public Coordinates getCoordinates() {
        return mCoordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        mCoordinates = coordinates;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Only the exact point 0,0 counts as empty besides null. For example, lat 0 with lon 5 is a
     * known position, as is a point 0.0001 degrees from 0,0.
     */
    public boolean hasEmptyCoordinates() {
        return mCoordinates == null || (mCoordinates.getLat() == 0 && mCoordinates.getLon() == 0);
    }

    /** What the car's place is called in the user's language. */
    public String getLocalizedName(Resources resources) {
        // Does not use mName: the text always comes from the string resource.
        return resources.getString(R.string.tt_favorite_mycar);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LastKnownCarPositionWrapper)) {
            return false;
        }
        LastKnownCarPositionWrapper that = (LastKnownCarPositionWrapper) other;
        return Objects.equal(mCoordinates, that.mCoordinates) && Objects.equal(mAddress, that.mAddress)
                && Objects.equal(mName, that.mName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mCoordinates, mAddress, mName);
    }

    @Override
    public String toString() {
        return "LastKnownCarPositionWrapper{" + mCoordinates + ", " + mName + ", " + mAddress + '}';
    }
}
