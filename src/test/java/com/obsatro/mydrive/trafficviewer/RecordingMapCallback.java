/*
 * Records two of the map model's callbacks so a test can check them: the favourites set last
 * passed to updateFavorites and how often userNotLoggedIn ran. All other callbacks do nothing. A
 * test binds an instance to a MapViewModel and then reads the two package-private fields directly.
 */
package com.obsatro.mydrive.trafficviewer;

import android.os.Bundle;

import com.google.common.base.Optional;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager.SynchronizationListener.ErrorSource;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;

import java.util.Set;

/** The map screen's part for a MapViewModel under test: it keeps what the model last told it. */
public class RecordingMapCallback implements MapViewModel.Callback {
    /**
     * Holds the same set object the model passed in, not a copy, and is null until the model first
     * reports favourites.
     */
    Set<FavoriteWrapper> mFavorites;
    int mNotLoggedInCount;

    @Override
    public void updateDestination(Optional<Coordinates> destination, String destinationName) {
    }

    @Override
    public void updateFavorites(Set<FavoriteWrapper> favorites) {
        mFavorites = favorites;
    }

    @Override
    public void reportError(Exception e, ErrorSource source) {
    }

    @Override
    public void showMap() {
    }

    @Override
    public void userNotLoggedIn() {
        // Starts at zero and grows by one on each call.
        mNotLoggedInCount++;
    }

    @Override
    public void noNetworkConnection() {
    }

    @Override
    public void exitFromSearchMode() {
    }

    @Override
    public void clearLastKnownCarPosition() {
    }

    @Override
    public void resetMarker(Bundle restorationData) {
    }

    @Override
    public void startAddFavoriteFragment(Coordinates coordinates, String address, Bundle backStackState) {
    }

    @Override
    public void closeBalloons() {
    }

    @Override
    public void onBound() {
    }
}
