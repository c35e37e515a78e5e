package com.obsatro.mydrive.ttcloud.navcloud.data;

import com.google.common.base.Objects;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.navcloud.client.domain.Favorite;

import java.io.Serializable;

/**
 * A cloud favourite as the app shows it, equal to another wrapping the same favourite; or the
 * car's last known position shown among them (isLKCP), which wraps no cloud favourite.
 */
public class FavoriteWrapper implements Serializable {
    private final Favorite mFavorite;
    private final Coordinates mCarCoordinates;
    private final String mCarAddress;
    private final String mCarName;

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

    /** The free-form address, or null when none is known. */
    public String getAddress() {
        return isLKCP() ? mCarAddress : FavoriteAddress.parseAddressFromJson(mFavorite.getLocation().getAddress());
    }

    /** The name the user gave it, or null. */
    public String getName() {
        return isLKCP() ? mCarName : mFavorite.getName();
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
