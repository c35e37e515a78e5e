/*
 * Holds one map point marker as plain values so it can be put in a Parcel and later rebuilt as a
 * live marker. writeToParcel writes latitude, longitude, the type's enum name and three strings in
 * a fixed order, and CREATOR reads them back in that same order through the constructor.
 * toGenericPointMarker then builds a new marker from these values with the view model, presenter
 * and callback it is given, since those are not stored.
 */
package com.obsatro.mydrive.trafficviewer.map.markers;

import android.os.Parcel;
import android.os.Parcelable;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.gui.MarkerCallback;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentPresenter;

/**
 * A GenericPointMarker kept as a Parcelable: its place, kind, addresses and name.
 */
public class GenericPointMarkerBundle implements MarkerBundle, Parcelable {
    public static final Creator<GenericPointMarkerBundle> CREATOR = new Creator<GenericPointMarkerBundle>() {
        @Override
        public GenericPointMarkerBundle createFromParcel(Parcel in) {
            // Reads must mirror writeToParcel exactly: Java evaluates arguments left to right, so
            // the first double is latitude and the second longitude, then type name, street and
            // house, formatted address and favourite name. valueOf throws IllegalArgumentException
            // if the stored name matches no MarkerType constant.
            return new GenericPointMarkerBundle(in.readDouble(), in.readDouble(), MarkerType.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public GenericPointMarkerBundle[] newArray(int size) {
            return new GenericPointMarkerBundle[size];
        }
    };

    private final double mLatitude;
    private final double mLongitude;
    private final MarkerType mType;
    private final String mStreetAndHouse;
    private final String mFormattedAddress;
    private final String mFavoriteName;

    GenericPointMarkerBundle(double latitude, double longitude, MarkerType type, String streetAndHouse,
                             String formattedAddress, String favoriteName) {
        mLatitude = latitude;
        mLongitude = longitude;
        mType = type;
        mStreetAndHouse = streetAndHouse;
        mFormattedAddress = formattedAddress;
        mFavoriteName = favoriteName;
    }

    @Override
    public Parcelable getParcelable() {
        return this;
    }

    @Override
    public GenericPointMarker toGenericPointMarker(MapViewModel viewModel, MapFragmentPresenter presenter,
                                                   MarkerCallback callback) {
        GenericPointMarker marker = new GenericPointMarker(new Coordinates(mLatitude, mLongitude), viewModel, presenter,
                mType, callback);
        marker.setAddresses(mStreetAndHouse, mFormattedAddress);
        marker.setFavoriteName(mFavoriteName);
        return marker;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(mLatitude);
        out.writeDouble(mLongitude);
        // The type is stored by its name, so mType must not be null here, and renaming a
        // MarkerType constant makes parcels written before the rename fail in valueOf.
        out.writeString(mType.name());
        out.writeString(mStreetAndHouse);
        out.writeString(mFormattedAddress);
        out.writeString(mFavoriteName);
    }
}
