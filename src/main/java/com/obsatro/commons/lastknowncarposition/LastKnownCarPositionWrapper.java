package com.obsatro.commons.lastknowncarposition;

import android.content.res.Resources;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.R;

/**
 * Where the car was last seen, with its address; stored as JSON by the cloud synchronisation.
 */
public class LastKnownCarPositionWrapper {
    private final Coordinates mCoordinates;
    private final String mAddress;

    public LastKnownCarPositionWrapper(Coordinates coordinates, String address) {
        mCoordinates = coordinates;
        mAddress = address;
    }

    public Coordinates getCoordinates() {
        return mCoordinates;
    }

    public String getAddress() {
        return mAddress;
    }

    public boolean hasEmptyCoordinates() {
        return mCoordinates == null;
    }

    /** What the car's place is called in the user's language. */
    public String getLocalizedName(Resources resources) {
        return resources.getString(R.string.tt_mobile_map_locate_car);
    }
}
