package com.obsatro.mydrive.ttcloud.navcloud.data;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.navcloud.client.domain.Favorite;

import java.io.Serializable;

/**
 * A cloud favourite as the app shows it: equal to another wrapping the same favourite.
 */
public class FavoriteWrapper implements Serializable {
    private final Favorite mFavorite;

    public FavoriteWrapper(Favorite favorite) {
        mFavorite = favorite;
    }

    public Favorite getFavorite() {
        return mFavorite;
    }

    public Coordinates getCoordinates() {
        return new Coordinates(mFavorite.getLocation().getLatitudeE6() / 1E6,
                mFavorite.getLocation().getLongitudeE6() / 1E6);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FavoriteWrapper
                && mFavorite.getId().equals(((FavoriteWrapper) other).mFavorite.getId());
    }

    @Override
    public int hashCode() {
        return mFavorite.getId().hashCode();
    }
}
