/*
 * Stand-in for the cloud client library (outside code that cannot be had): the user's
 * favourites, posted sticky on the cloud's bus. The cloud posts them when they change there; the
 * app posts the whole new list to change them.
 */
package com.obsatro.navcloud.client;

import com.obsatro.navcloud.client.domain.Favorite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Favorites {
    private final List<Favorite> mFavorites;

    public Favorites(Collection<Favorite> favorites) {
        mFavorites = new ArrayList<>(favorites);
    }

    public List<Favorite> getFavorites() {
        return mFavorites;
    }
}
