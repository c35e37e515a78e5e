/*
 * Holds the user's favourites in an insertion-ordered map keyed by favourite id and keeps it in
 * step with a cloud event bus. An incoming Favorites event replaces the whole map and notifies
 * listeners. Local changes edit the map and then, when a bus is registered, post the full list as
 * a sticky event instead of notifying; the bus delivers that event back to onEventMainThread,
 * which notifies. Access to the map is synchronised on the map itself, and listeners get new
 * FavoriteWrapper sets built from it.
 */
package com.obsatro.mydrive.ttcloud.navcloud.data;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.navcloud.client.Favorites;
import com.obsatro.navcloud.client.domain.Favorite;
import com.obsatro.navcloud.client.domain.Location;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the user's favourites in step with the cloud: it takes the list the cloud posts, and
 * posts the whole new list on each change made here. Its listeners hear every new list.
 */
public class FavoritesManager {
    public interface OnFavoritesChangedListener {
        void onFavoritesChanged(Set<FavoriteWrapper> favorites);
    }

    /**
     * Copy-on-write, so a listener may add or remove listeners during notifyListeners without a
     * ConcurrentModificationException.
     */
    private final Set<OnFavoritesChangedListener> mListeners = new CopyOnWriteArraySet<>();
    /**
     * A put with an id already present replaces that favourite and keeps its position; a new id
     * goes to the end.
     */
    private final Map<String, Favorite> mFavorites = new LinkedHashMap<>();
    private EventBus mCloudBus;

    public FavoritesManager(Context context) {
    }

    public void addOnFavoritesChangedListener(OnFavoritesChangedListener listener) {
        mListeners.add(listener);
    }

    public void removeOnFavoritesChangedListener(OnFavoritesChangedListener listener) {
        mListeners.remove(listener);
    }

    public void registerToNavCloud(EventBus cloudBus) {
        mCloudBus = cloudBus;
        // registerSticky hands over the last sticky Favorites already posted, so the map can be
        // filled as soon as this registers.
        cloudBus.registerSticky(this);
    }

    public void unregisterFromNavCloud() {
        if (mCloudBus != null) {
            mCloudBus.unregister(this);
            mCloudBus = null;
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(Favorites favorites) {
        // Full replacement: a favourite held here but absent from the posted list is dropped.
        synchronized (mFavorites) {
            mFavorites.clear();
            for (Favorite favorite : favorites.getFavorites()) {
                mFavorites.put(favorite.getId(), favorite);
            }
        }
        notifyListeners();
    }

    public Set<FavoriteWrapper> getLocalFavorites() {
        Set<FavoriteWrapper> wrappers = new LinkedHashSet<>();
        synchronized (mFavorites) {
            for (Favorite favorite : mFavorites.values()) {
                wrappers.add(new FavoriteWrapper(favorite));
            }
        }
        return wrappers;
    }

    /**
     * Keys compare by Coordinates equality; when two favourites give equal keys, the one later in
     * iteration order is kept.
     */
    public Map<Coordinates, FavoriteWrapper> getFavoritesMap() {
        Map<Coordinates, FavoriteWrapper> map = new HashMap<>();
        for (FavoriteWrapper wrapper : getLocalFavorites()) {
            map.put(wrapper.getCoordinates(), wrapper);
        }
        return map;
    }

    public Optional<FavoriteWrapper> getHomeLocation() {
        return find(Favorite.Kind.HOME);
    }

    public Optional<FavoriteWrapper> getWorkLocation() {
        return find(Favorite.Kind.WORK);
    }

    /** Adds the favourite; a new home or work takes the place of the one there was. */
    public FavoriteWrapper addFavorite(CloudSynchronizationManager.FavoriteType type, Coordinates coordinates,
                                       @Nullable String address, @Nullable String alias) {
        // valueOf throws IllegalArgumentException if no Favorite.Kind shares the FavoriteType's
        // name.
        Favorite.Kind kind = Favorite.Kind.valueOf(type.name());
        Favorite favorite = new Favorite(kind, alias, location(coordinates, address));
        synchronized (mFavorites) {
            // Only REGULAR favourites may repeat; any other kind replaces the existing one of that
            // kind. find takes the same lock again, which Java monitors allow.
            if (kind != Favorite.Kind.REGULAR) {
                Optional<FavoriteWrapper> previous = find(kind);
                if (previous.isPresent()) {
                    mFavorites.remove(previous.get().getFavorite().getId());
                }
            }
            mFavorites.put(favorite.getId(), favorite);
        }
        publish();
        return new FavoriteWrapper(favorite);
    }

    public void removeFavorite(Favorite favorite) {
        synchronized (mFavorites) {
            mFavorites.remove(favorite.getId());
        }
        publish();
    }

    public void updateFavoriteAddress(Favorite favorite, String address) {
        Location old = favorite.getLocation();
        synchronized (mFavorites) {
            // Keeps the old coordinates and writes a new address JSON, so the old origin and
            // country code are lost; an id no longer in the map is added again.
            mFavorites.put(favorite.getId(), favorite.withLocation(
                    new Location(old.getLatitudeE6(), old.getLongitudeE6(), new FavoriteAddress(address).toJson())));
        }
        publish();
    }

    /** Forgets the favourites here, as on logging out; the cloud keeps them. */
    public void clearFavorites() {
        synchronized (mFavorites) {
            mFavorites.clear();
        }
        // Nothing is posted to the bus here, unlike the other changes, so only listeners hear of
        // it.
        notifyListeners();
    }

    private Optional<FavoriteWrapper> find(Favorite.Kind kind) {
        synchronized (mFavorites) {
            for (Favorite favorite : mFavorites.values()) {
                if (favorite.getKind() == kind) {
                    // The first match in map order is returned.
                    return Optional.of(new FavoriteWrapper(favorite));
                }
            }
        }
        return Optional.absent();
    }

    private static Location location(Coordinates coordinates, @Nullable String address) {
        // The cast truncates toward zero, while FavoriteWrapper.getLocation rounds: a latitude of
        // 52.3676549 is stored as 52367654, not 52367655. A null address gives a null address
        // JSON.
        return new Location((int) (coordinates.getLat() * 1E6), (int) (coordinates.getLon() * 1E6),
                address == null ? null : new FavoriteAddress(address).toJson());
    }

    /** Sends the list to the cloud, which hands it back; without the cloud only the listeners hear. */
    private void publish() {
        if (mCloudBus != null) {
            synchronized (mFavorites) {
                mCloudBus.postSticky(new Favorites(mFavorites.values()));
            }
        } else {
            // With no bus registered, listeners are told directly so local changes still reach
            // them.
            notifyListeners();
        }
    }

    private void notifyListeners() {
        // One set is built and shared by every listener in this round.
        Set<FavoriteWrapper> favorites = getLocalFavorites();
        for (OnFavoritesChangedListener listener : mListeners) {
            listener.onFavoritesChanged(favorites);
        }
    }
}
