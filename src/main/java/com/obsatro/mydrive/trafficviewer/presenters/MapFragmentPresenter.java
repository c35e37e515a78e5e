/*
 * Links the map view to the app's route state and the phone's location. The constructor subscribes
 * to the location provider's event bus once. resume and pause start and stop location updates and
 * add and remove this presenter as a route listener, so route callbacks reach the view only
 * between them. Location events update mCurrentLocation and the chevron, and route callbacks
 * toggle the planning progress and draw or clear the route. Places picked on the map leave as
 * local broadcasts carrying coordinates, address and, for a destination, the travel mode.
 */
package com.obsatro.mydrive.trafficviewer.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.eventbus.Subscribe;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.MyDriveServices;
import com.obsatro.mydrive.commons.locationprovider.CombinedLocationProvider;
import com.obsatro.mydrive.managers.LocationManager;
import com.obsatro.mydrive.managers.RouteManager;
import com.obsatro.mydrive.mvp.MyDrivePresenter;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

/**
 * The map screen's presenter. While resumed it shows the app's route (RouteManager) and the
 * phone's location on the map; it hands places chosen on the map to the activity's route planner,
 * through the planner's local broadcasts.
 */
public class MapFragmentPresenter implements MyDrivePresenter, RouteManager.RouteListener {
    private final Context mContext;
    private final MapFragmentContract.ViewActions mViewActions;
    private final RouteManager mRouteManager;
    private final LocationManager mLocationManager;
    private final CombinedLocationProvider mLocationProvider;
    /**
     * Null until resume finds a last known location or the first location event arrives;
     * locationChanged treats null as "no fix yet".
     */
    @Nullable
    private Coordinates mCurrentLocation;

    /**
     * @param context     the context of the app's services
     * @param activity    the screen the map is on
     * @param viewActions the map
     */
    public MapFragmentPresenter(Context context, Activity activity, MapFragmentContract.ViewActions viewActions) {
        // The application context is kept rather than the given one; it is used only for
        // LocalBroadcastManager.
        mContext = context.getApplicationContext();
        mViewActions = viewActions;
        MyDriveServices services = new MyDriveServices(activity);
        mRouteManager = services.getRouteManager();
        mLocationManager = services.getLocationManager();
        mLocationProvider = new CombinedLocationProvider(activity);
        // Guava's EventBus calls the @Subscribe method locationChanged for each LocationEvent
        // posted on this bus.
        mLocationProvider.getEventBus().register(this);
    }

    @Override
    public void resume() {
        // Seeding from the last known fix means that, when one exists, the first later event is
        // not taken as the first, so handleInitialPanningAndZooming is not triggered.
        Location lastKnown = mLocationManager.getLastKnownLocation();
        if (lastKnown != null) {
            mCurrentLocation = new Coordinates(lastKnown.getLatitude(), lastKnown.getLongitude());
        }
        mViewActions.setShowGPSLocation(mLocationManager.isLocationEnabled());
        mLocationProvider.start();
        // Route callbacks start only after location is set up; pause undoes both in reverse order.
        mRouteManager.addListener(this);
    }

    @Override
    public void pause() {
        mRouteManager.removeListener(this);
        mLocationProvider.stop();
    }

    @Override
    public void destroy() {
    }

    /** The phone's new location: the first one also sets the map's first view. */
    @Subscribe
    public void locationChanged(CombinedLocationProvider.LocationEvent event) {
        // Optional.get throws IllegalStateException when absent, so this handler needs every event
        // to carry a location.
        Location location = event.getLocation().get();
        // Must be read before mCurrentLocation is overwritten on the next line.
        boolean firstLocation = mCurrentLocation == null;
        mCurrentLocation = new Coordinates(location.getLatitude(), location.getLongitude());
        mViewActions.setCurrentLocationProvider(location.getProvider());
        mViewActions.updateChevron(mCurrentLocation, location.getAccuracy());
        if (firstLocation) {
            mViewActions.handleInitialPanningAndZooming();
        }
    }

    /** The phone's location, or null while it is unknown. */
    @Nullable
    public Coordinates getCurrentLocation() {
        return mCurrentLocation;
    }

    public void focusOnCurrentLocation() {
        mViewActions.animateToCurrentLocation();
    }

    public void clickOnLocateMeButton() {
        if (mLocationManager.isLocationEnabled()) {
            focusOnCurrentLocation();
        } else {
            // With location off the map is not moved; the user is asked for access instead.
            mViewActions.getLocationAccessFromUser();
        }
    }

    public void clickOnLocateCarButton() {
        mViewActions.animateToCarLocation();
    }

    /** Makes the place the planner's destination, to be planned in the travel mode. */
    public void setRoutePlannerDestination(Coordinates destination, String address,
                                           RoutingQueryBuilder.TravelMode travelMode) {
        // The mode is saved on the view before broadcasting; it travels as its ordinal, so the
        // receiver must map it back using the same TravelMode order.
        mViewActions.saveSelectedRouteType(travelMode);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("route_planner_fill_dest_act")
                .putExtra("route_planner_fill_dest_lat", destination.getLat())
                .putExtra("route_planner_fill_dest_lon", destination.getLon())
                .putExtra("route_planner_fill_dest_mode", travelMode.ordinal())
                .putExtra("route_planner_fill_dest_address", address));
    }

    /** Makes the place the planner's origin. */
    public void setRoutePlannerOrigin(Coordinates origin, String address) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("route_planner_fill_orig_act")
                .putExtra("route_planner_fill_orig_lat", origin.getLat())
                .putExtra("route_planner_fill_orig_lon", origin.getLon())
                .putExtra("route_planner_fill_orig_address", address));
    }

    /** The address of the place is known now: the planner shows it for a destination still loading it. */
    public void sendResolvedDestinationAddress(Coordinates destination, String address) {
        // Reuses the destination's lat, lon and address extra keys from
        // setRoutePlannerDestination, under a different action and without a mode.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("route_planner_fill_resolved_dest_act")
                .putExtra("route_planner_fill_dest_lat", destination.getLat())
                .putExtra("route_planner_fill_dest_lon", destination.getLon())
                .putExtra("route_planner_fill_dest_address", address));
    }

    // RouteManager.RouteListener

    @Override
    public void routeOriginChanged(@Nullable Coordinates origin, @Nullable String address) {
        // A null origin leaves the map's origin marker unchanged; nothing is cleared here.
        if (origin != null) {
            mViewActions.updateRouteOrigin(origin, address);
        }
    }

    @Override
    public void routeDestinationChanged(@Nullable Coordinates destination, @Nullable String address) {
        // A null destination likewise changes neither the marker nor the shortcut button.
        if (destination != null) {
            mViewActions.updateRouteDestination(destination, address);
            mViewActions.updateShortcutButton(destination, address);
        }
    }

    @Override
    public void routePlanningStarted() {
        mViewActions.showRoutePlanningProgress();
    }

    @Override
    public void routeCalculated(CalculateRouteResponse route) {
        mViewActions.hideRoutePlanningProgress();
        mViewActions.showRoute(route);
    }

    @Override
    public void routePlanningFailed() {
        mViewActions.hideRoutePlanningProgress();
        mViewActions.showRouteErrorMessage();
    }

    @Override
    public void routeCleared() {
        // Progress is hidden as well, so a clear that follows routePlanningStarted with no result
        // leaves no progress shown.
        mViewActions.hideRoutePlanningProgress();
        mViewActions.clearRoute();
        mViewActions.hideTrafficInformationBar();
    }
}
