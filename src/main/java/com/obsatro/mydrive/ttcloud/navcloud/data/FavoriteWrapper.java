package com.obsatro.mydrive.ttcloud.navcloud.data;

import android.content.res.Resources;

import com.google.common.base.Objects;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeData;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeListener;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocoder;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;
import com.obsatro.navcloud.client.domain.Favorite;
import com.obsatro.navcloud.client.domain.Location;

import java.io.Serializable;
import java.util.Vector;

/**
 * A cloud favourite as the app shows it, equal to another wrapping the same favourite; or the
 * car's last known position shown among them (isLKCP), which wraps no cloud favourite.
 */
public class FavoriteWrapper implements Serializable {
    /** Hears that the address looked up for a favourite without one has arrived. */
    public interface OnAddressReceivedListener {
        void onAddressDataReceived();
    }

    private final Favorite mFavorite;
    private final Coordinates mCarCoordinates;
    private final String mCarAddress;
    private final String mCarName;
    private String mGeocodedAddress;

    public FavoriteWrapper(Favorite favorite) {
        mFavorite = favorite;
        mCarCoordinates = null;
        mCarAddress = null;
        mCarName = null;
    }

    /** The car's last known position. */
    public FavoriteWrapper(Coordinates coordinates, String address, String name) {
        mFavorite = null;
        mCarCoordinates = coordinates;
        mCarAddress = address;
        mCarName = name;
    }

    public Favorite getFavorite() {
        return mFavorite;
    }

    public boolean isLKCP() {
        return mFavorite == null;
    }

    public boolean isHome() {
        return !isLKCP() && mFavorite.isHome();
    }

    public boolean isWork() {
        return !isLKCP() && mFavorite.isWork();
    }

    public Coordinates getCoordinates() {
        return isLKCP() ? mCarCoordinates : new Coordinates(mFavorite.getLocation().getLatitudeE6() / 1E6,
                mFavorite.getLocation().getLongitudeE6() / 1E6);
    }

    public Location getLocation() {
        return isLKCP() ? new Location((int) Math.round(mCarCoordinates.getLat() * 1E6),
                (int) Math.round(mCarCoordinates.getLon() * 1E6)) : mFavorite.getLocation();
    }

    /** The free-form address (or the one looked up for it), or null when none is known. */
    public String getAddress() {
        String address = isLKCP() ? mCarAddress : FavoriteAddress.parseAddressFromJson(mFavorite.getLocation().getAddress());
        return address == null || address.isEmpty() ? mGeocodedAddress : address;
    }

    public boolean hasAddress() {
        return getAddress() != null && !getAddress().isEmpty();
    }

    /** Looks up the address at the favourite's place; the listener hears when one was found. */
    public void requestGeocodeAddress(final OnAddressReceivedListener listener) {
        ReverseGeocoder.reverseGeocode(getCoordinates(), new ReverseGeocodeListener() {
            @Override
            public void handleReverseGeocode(Vector<ReverseGeocodeData> addresses, Object payload) {
                if (!addresses.isEmpty()) {
                    mGeocodedAddress = addresses.firstElement().formattedAddress;
                    listener.onAddressDataReceived();
                }
            }

            @Override
            public void handleError(Object payload) {
            }
        }, null);
    }

    /** The name the user gave it, or null. */
    public String getName() {
        return isLKCP() ? mCarName : mFavorite.getName();
    }

    /** The name the user gave it, else what it is (home, work, the car), else its first address line. */
    public String getLocalizedName(Resources resources) {
        if (getName() != null && !getName().isEmpty()) {
            return getName();
        }
        return isLKCP() ? resources.getString(R.string.tt_favorite_mycar)
                : isHome() ? resources.getString(R.string.tt_mobile_favorite_home)
                : isWork() ? resources.getString(R.string.tt_mobile_favorite_work)
                : Address.getStandardAddress(getAddress());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FavoriteWrapper)) {
            return false;
        }
        FavoriteWrapper that = (FavoriteWrapper) other;
        return isLKCP() ? that.isLKCP() && Objects.equal(mCarCoordinates, that.mCarCoordinates)
                : !that.isLKCP() && mFavorite.getId().equals(that.mFavorite.getId());
    }

    @Override
    public int hashCode() {
        return isLKCP() ? Objects.hashCode(mCarCoordinates) : mFavorite.getId().hashCode();
    }
}
