/*
 * Connects cloud synchronization and the model event bus to a bound map view Callback. The
 * listener methods hand destination, favorites and errors straight to the callback. The event-bus
 * subscriber is registered in onBind and removed in onUnbind; it records network and login state
 * under mStateMutex and posts UI updates through runOnUiThread. The remaining public methods
 * either pass UI actions to the callback or delegate to the synchronization manager or a contacts
 * manager. Every method that uses mCallback relies on onBind having run first.
 */
package com.obsatro.mydrive.trafficviewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.eventbus.Subscribe;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.contact.ContactAddress;
import com.obsatro.mydrive.commons.contact.ContactsManager;
import com.obsatro.mydrive.commons.events.NetworkConnectionState;
import com.obsatro.mydrive.commons.events.UserInfo;
import com.obsatro.mydrive.commons.models.ViewModel;
import com.obsatro.mydrive.trafficviewer.gui.SyncCloudDialog;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.navcloud.models.ViewModelWithCloudSynchronization;

import java.util.Date;
import java.util.Set;

import nl.nspyre.commons.logging.Logger;

/**
 * This model trigger a list of callback in order to populate the MAP view.
 */
public class MapViewModel extends ViewModelWithCloudSynchronization<MapViewModel.Callback>
  implements CloudSynchronizationManager.SynchronizationListener {
  private static final String TAG = MapViewModel.class.getCanonicalName();
  /**
   * Assigned in onBind and used directly by the forwarding methods, so they are meant to run only
   * while a view is bound.
   */
  @SuppressWarnings("WeakerAccess")
  protected MapViewModel.Callback mCallback;
  /**
   * Absent means no connection event has arrived since the last bind or unbind; present holds the
   * last reported value.
   */
  @SuppressWarnings("WeakerAccess")
  protected Optional<Boolean> mNetworkConnectionAvailable = Optional.absent();
  @SuppressWarnings("WeakerAccess")
  protected Optional<Boolean> mUserLoggedIn = Optional.absent();
  /**
   * Guards writes to the two state fields and the callback dispatch in notifyUi.
   */
  @SuppressWarnings("WeakerAccess")
  protected final Object mStateMutex = new Object();
  private final ModelSubscriptions mModelSubscriptions = new ModelSubscriptions();

  public MapViewModel(final Context context) {
    super(context);
  }

  @Override
  public void destinationUpdated(
      final Optional<Coordinates> coordinates, final Optional<Date> timeStamp,
      @Nullable final String destinationName) {
    mCallback.updateDestination(coordinates, destinationName);
  }

  @Override
  public void favoritesUpdated(final Set<FavoriteWrapper> favorites) {
    mCallback.updateFavorites(favorites);
  }

  @Override
  public void errorOccurred(final Exception e,
      final CloudSynchronizationManager.SynchronizationListener.ErrorSource source) {
    mCallback.reportError(e, source);
  }

  @Override
  protected void onBind(final MapViewModel.Callback mapViewCallback) {
    this.mCallback = mapViewCallback;
    // State is reset before the subscriber is registered, so values from an earlier binding cannot
    // leak into this one.
    mNetworkConnectionAvailable = Optional.absent();
    mUserLoggedIn = Optional.absent();
    getModelEventBus().register(mModelSubscriptions);
    mapViewCallback.onBound();
    super.onBind(mapViewCallback);
  }

  @Override
  protected void onUnbind() {
    // Unregistering before the reset stops an event handler from writing state that was just
    // cleared.
    getModelEventBus().unregister(mModelSubscriptions);
    mNetworkConnectionAvailable = Optional.absent();
    mUserLoggedIn = Optional.absent();
    super.onUnbind();
  }

  public void exitFromSearchMode() {
    mCallback.exitFromSearchMode();
  }

  @SuppressWarnings("WeakerAccess")
  protected void notifyUi(final CallbackCause cause) {
    // Bus events may arrive on any thread, so the callback is invoked on the UI thread, holding
    // mStateMutex while it runs.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        synchronized (mStateMutex) {
          switch (cause) {
          case USER_NOT_LOGGED_IN:
            mCallback.userNotLoggedIn();
            break;
          case NETWORK_CONNECTION_OK:
            mCallback.showMap();
            break;
          case NETWORK_NO_CONNECTION:
          // Any cause without its own case falls to the no-connection branch.
          default:
            mCallback.noNetworkConnection();
            break;
          }
        }
      }
    });
  }

  public void shareDestination(final Coordinates destinationLocation, final String addressLabel) {
    Log.d(TAG, "shareDestination: coordinate: " + destinationLocation
      + ", address: " + addressLabel);

    String geoUriString;
    // Without a label, 0,0 is the map position and the coordinates go in the query, e.g. lat
    // 52.37, lon 4.89 gives "geo:0,0?q=52.37,4.89"; with label "Main St" the result is
    // "geo:52.37,4.89?q=Main%20St".
    if (addressLabel == null) {
      geoUriString = "geo:0,0?q=" + destinationLocation.getLat()
        + "," + destinationLocation.getLon();
    } else {
      geoUriString = "geo:" + destinationLocation.getLat() + "," + destinationLocation.getLon()
        + "?q=" + Uri.encode(addressLabel);
    }
    Log.d(TAG, "shareDestination: uriString: " + geoUriString);
    Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUriString));
    getContext().startActivity(geoIntent);
  }

  public void sendDestination(final Coordinates destinationLocation,
                              @Nullable final String destinationName) {

    SyncCloudDialog.readyForDialog();
    Logger.d("sendDestinationToNavCloud: coordinate: " + destinationLocation);
    // The third argument to syncDestinationFromApp is always null here.
    getSynchronizationManager()
      .syncDestinationFromApp(destinationLocation, destinationName, null);
  }

  public FavoriteWrapper sendNewHomeLocationToCloud(
    final Coordinates homeCoordinate, @Nullable final String homeLocationName) {
    Log.d(TAG, "sendNewHomeLocationToNavCloud: coordinate: " + homeCoordinate);
    // Returns whatever FavoriteWrapper the manager produces for the new home favorite.
    return getSynchronizationManager().setHomeFavorite(
      homeCoordinate, homeLocationName);
  }

  public FavoriteWrapper sendNewWorkLocationToCloud(
      final Coordinates workCoordinate, @Nullable final String workLocationName) {
    Log.d(TAG, "sendNewWorkLocationToNavCloud: coordinate: " + workCoordinate);
    return getSynchronizationManager().setWorkFavorite(workCoordinate,
        workLocationName);
  }

  public void clearLastKnownCarPosition() {
    mCallback.clearLastKnownCarPosition();
  }

  public void updateContactAddress(long locationId, ContactAddress newContactAddress) {
    // Builds a fresh ContactsManager over the context's content resolver for each edit.
    new ContactsManager(getContext().getContentResolver()).editContactAddress(locationId, newContactAddress);
  }

  public void resetMarker(final Bundle restorationData) {
    mCallback.resetMarker(restorationData);
  }

  public void startAddingFavorite(
    final Coordinates coordinates, final String address,
      final Bundle backStackState) {
    mCallback.startAddFavoriteFragment(coordinates, address, backStackState);
  }

  public void removeFavorite(FavoriteWrapper favoriteWrapper) {
    getSynchronizationManager().removeFavorite(favoriteWrapper);
  }

  public void updateFavoriteAddress(
      FavoriteWrapper favoriteWrapper, final String newAddress) {
    // Only the favorite's coordinates are passed, so the manager identifies the favorite to update
    // by position.
    getSynchronizationManager().updateFavoriteAddress(favoriteWrapper.getCoordinates(),
        newAddress);
  }

  public boolean isHomeLocationPresent() {
    // True only when the manager currently holds a home favorite.
    return getSynchronizationManager().getHomeFavorite().isPresent();
  }


  public boolean isWorkLocationPresent() {
    return getSynchronizationManager().getWorkFavorite().isPresent();
  }

  public void balloonActionSelected() {
    mCallback.closeBalloons();
  }

  /**
   * A separate subscriber object, so registering and unregistering on the bus covers exactly these
   * two handlers.
   */
  @SuppressWarnings("WeakerAccess")
  private class ModelSubscriptions {

    @Subscribe
    public void networkConnectionStateChanged(final NetworkConnectionState networkConnectionState) {
      synchronized (mStateMutex) {
        mNetworkConnectionAvailable = Optional.of(networkConnectionState.isConnected());
      }
      // True maps to NETWORK_CONNECTION_OK and false to NETWORK_NO_CONNECTION; every connection
      // event produces one UI call.
      if (!mNetworkConnectionAvailable.get()) {
        notifyUi(CallbackCause.NETWORK_NO_CONNECTION);
      } else {
        notifyUi(CallbackCause.NETWORK_CONNECTION_OK);
      }
    }

    @Subscribe
    public void userStateChanged(final UserInfo newUserState) {
      synchronized (mStateMutex) {
        mUserLoggedIn = Optional.of(newUserState.isLoggedIn());
      }
      // Only a logged-out state reaches the UI; a logged-in event just updates mUserLoggedIn.
      if (!mUserLoggedIn.get()) {
        notifyUi(CallbackCause.USER_NOT_LOGGED_IN);
      }
    }
  }

  /**
   * Selects which callback method notifyUi invokes.
   */
  private enum CallbackCause {
    NETWORK_CONNECTION_OK, NETWORK_NO_CONNECTION, USER_NOT_LOGGED_IN
  }

  /**
   * Base callback interface to implement.
   */
  public interface Callback extends ViewModel.Callback {
    /**
     * Receives the sync manager's Optional unchanged, so an absent destination reaches the view as
     * absent.
     */
    void updateDestination(Optional<Coordinates> destination, @Nullable String destinationName);

    void updateFavorites(Set<FavoriteWrapper> favorites);

    void reportError(final Exception e,
        final CloudSynchronizationManager.SynchronizationListener.ErrorSource source);

    /**
     * showMap, userNotLoggedIn and noNetworkConnection are called only from notifyUi, on the UI
     * thread.
     */
    void showMap();

    void userNotLoggedIn();

    void noNetworkConnection();

    void exitFromSearchMode();

    void clearLastKnownCarPosition();

    void resetMarker(final Bundle restorationData);

    void startAddFavoriteFragment(
        Coordinates coordinates, String address,
        Bundle backStackState);

    void closeBalloons();
  }
}
