package com.obsatro.mydrive.gui.presenters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.eventbus.Subscribe;
import com.obsatro.commons.events.IDXProtocolVersionChecker;
import com.obsatro.commons.map.MapUtils;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.MyDriveServices;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.authentication.AuthenticatorController;
import com.obsatro.mydrive.commons.Constants;
import com.obsatro.mydrive.commons.events.PndConnectionState;
import com.obsatro.mydrive.managers.LocationManager;
import com.obsatro.mydrive.managers.RouteManager;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;
import com.obsatro.navcloud.client.android.NeedCredentials;

import nl.nspyre.commons.logging.Logger;

/**
 * Base implementation of the main activity presenter.
 */
public abstract class MainActivityPresenterBase implements MainActivityContract.UserActions {

    @NonNull
    protected final MainActivityContract.ViewActions mViewActions;
    @NonNull
    protected final Activity mCallerActivity;
    @NonNull
    protected final Context mAppContext;
    @NonNull
    protected final MyDriveServices mMyDriveServices;
    @NonNull
    protected RouteManager mRouteManager;
    @NonNull
    protected LocationManager mLocationManager;

    @Nullable
    private Coordinates mRouteOriginCoordinates;
    @Nullable
    private Coordinates mRouteDestinationCoordinates;
    @Nullable
    private String mRouteOriginAddress;
    @Nullable
    private String mRouteDestinationAddress;

    @Nullable
    private Coordinates mCurrentPedestrianDestination;

    /**
     * Last current location coordinates.
     */
    @Nullable
    private Coordinates mLastCurrentCoordinates;
    /**
     * Flag to indicate whether the IDX mismatch error screen may still be shown.
     */
    private boolean mShowIdxMismatchErrorScreen = true;

    /**
     * Is the route planner closed.
     */
    protected boolean mIsRoutePlannerClosed = true;

    /**
     * This {@link BroadcastReceiver} is responsible for setting the outgoing location in route planner.
     */
    protected final BroadcastReceiver mSetRoutePlannerOriginReceiver = new BroadcastReceiver() {
        // This function will be called when there is broadcast for route planner
        @Override
        public void onReceive(Context context, Intent intent) {
            // Opening first can fill the origin with the current location; the origin from the
            // intent set below then replaces it.
            showRoutePlanner();

            // A missing extra falls back to 0, giving coordinates (0, 0).
            double originLat = intent.getDoubleExtra("route_planner_fill_orig_lat", 0);
            double originLon = intent.getDoubleExtra("route_planner_fill_orig_lon", 0);

            String originName = intent.getStringExtra("route_planner_fill_orig_address");
            // An empty name or the favorite "no name" text is shown as the loading address, which
            // mPlanRouteResolveDestinationReceiver later replaces.
            if (TextUtils.isEmpty(originName) || context.getString(R.string.tt_mobile_add_favorite_no_name).equals(originName)) {
                originName = getLoadingDestinationAddressString();
            }
            setRoutePlannerOrigin(new Coordinates(originLat, originLon), originName);
        }
    };

    /**
     * This {@link BroadcastReceiver} is responsible for setting a new route destination in route planner
     * and automatically plans the route.
     */
    protected final BroadcastReceiver mPlanRouteToDestinationReceiver = new BroadcastReceiver() {
        /**
         * Will be called when there is broadcast.
         *
         * @param context application context
         * @param intent  received intent with extras
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Opening first can fill the origin, so the destination set below can be planned
            // straight away.
            showRoutePlanner();

            Coordinates destinationPosition = new Coordinates(
                    intent.getDoubleExtra("route_planner_fill_dest_lat", 0),
                    intent.getDoubleExtra("route_planner_fill_dest_lon", 0));

            // The extra must hold a valid TravelMode ordinal; when it is missing, 0 selects the
            // first constant, and any other value outside the enum's range throws
            // ArrayIndexOutOfBoundsException.
            final RoutingQueryBuilder.TravelMode travelMode = RoutingQueryBuilder.TravelMode.values()[intent.getIntExtra
                    ("route_planner_fill_dest_mode", 0)];

            String destinationName = intent.getStringExtra("route_planner_fill_dest_address");

            // Reset on every new destination so only a pedestrian destination is tracked for
            // arrival.
            mCurrentPedestrianDestination = null;
            if (RoutingQueryBuilder.TravelMode.PEDESTRIAN.equals(travelMode)) {
                mCurrentPedestrianDestination = destinationPosition;
            }

            if (TextUtils.isEmpty(destinationName) || context.getString(R.string.tt_mobile_add_favorite_no_name).equals(destinationName)) {
                destinationName = getLoadingDestinationAddressString();
            }

            setRoutePlannerDestination(destinationPosition, destinationName, travelMode);
        }
    };

    /**
     * This {@link BroadcastReceiver} is responsible for filling in the resolved address of a destination
     * that is still shown as the loading address.
     */
    protected final BroadcastReceiver mPlanRouteResolveDestinationReceiver = new BroadcastReceiver() {
        /**
         * Will be called when there is broadcast.
         *
         * @param context application context
         * @param intent  received intent with extras
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only acts while the planner is open and the destination still shows the loading
            // text, so an address the user has picked is never overwritten.
            if (!mIsRoutePlannerClosed && isDestinationLoadingAddress()) {
                /* The route planner is open and the destination address is still the loading one. */
                Coordinates destinationPosition = new Coordinates(
                        intent.getDoubleExtra("route_planner_fill_dest_lat", 0),
                        intent.getDoubleExtra("route_planner_fill_dest_lon", 0));

                // Coordinates.equals must match the pending destination exactly, so a resolved
                // address for any other position, such as one arriving after the destination
                // changed, is dropped.
                if (destinationPosition.equals(mRouteDestinationCoordinates)) {
                    /* The loading address is waiting for the address at mRouteDestinationCoordinates. */
                    final String destinationAddress = intent.getStringExtra("route_planner_fill_dest_address");
                    mViewActions.fillRoutePlannerDestinationTextView(destinationAddress);
                    mRouteDestinationCoordinates = destinationPosition;
                    mRouteDestinationAddress = destinationAddress;
                }
            }
            // An origin shown as the loading address at that position takes the address too.
            if (!mIsRoutePlannerClosed && getLoadingDestinationAddressString().equals(mRouteOriginAddress)
                    && new Coordinates(intent.getDoubleExtra("route_planner_fill_dest_lat", 0),
                    intent.getDoubleExtra("route_planner_fill_dest_lon", 0)).equals(mRouteOriginCoordinates)) {
                mRouteOriginAddress = intent.getStringExtra("route_planner_fill_dest_address");
                mViewActions.fillRoutePlannerOriginTextView(mRouteOriginAddress);
            }
        }
    };

    /**
     * This {@link LocationListener} keeps the last current location and updates the route planner origin
     * when it is set to the current location.
     */
    protected final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Coordinates currentLocation = new Coordinates(location.getLatitude(), location.getLongitude());

                setLastCurrentCoordinates(currentLocation);

                // An open planner with an empty origin takes the first location that arrives.
                if (TextUtils.isEmpty(mRouteOriginAddress) && !mIsRoutePlannerClosed) {
                    // the route planner is open without an origin, so use the location we have now
                    setRoutePlannerOrigin(getLastCurrentCoordinates(), getCurrentLocationString());
                } else if (isOriginCurrentLocation()) {
                    // origin mode current location, so updating it
                    mRouteOriginCoordinates = getLastCurrentCoordinates();
                }

                // Arrival at a pedestrian destination within range 10, as
                // MapUtils.isLocationInRange measures it, closes the planner and clears the
                // destination in the view.
                if (mCurrentPedestrianDestination != null
                        && MapUtils.isLocationInRange(mCurrentPedestrianDestination, currentLocation,
                        10)) {
                    // Cleared before hiding so later location updates do not trigger this again.
                    mCurrentPedestrianDestination = null;
                    hideRoutePlanner();
                    mViewActions.clearDestination();
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * This {@link BroadcastReceiver} is responsible for being notified about the result of Apps matching the IDX Protocol
     * versions.
     */
    protected final BroadcastReceiver mIdxProtocolMatchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            checkIdxMatch(context);
        }
    };

    /**
     * Constructor.
     *
     * @param callerActivity caller activity
     * @param viewActions    Caller view from which we are acting
     */
    public MainActivityPresenterBase(@NonNull Activity callerActivity, @NonNull MainActivityContract.ViewActions viewActions) {
        mViewActions = viewActions;
        mCallerActivity = callerActivity;
        // Services are built on the application context, not the activity.
        mAppContext = callerActivity.getApplicationContext();
        mMyDriveServices = new MyDriveServices(mAppContext);
        mRouteManager = mMyDriveServices.getRouteManager();
        mLocationManager = mMyDriveServices.getLocationManager();
    }

    /**
     * Ask router to start planning route.
     */
    @Override
    public void planRoute() {
        if (mRouteOriginCoordinates != null && mRouteDestinationCoordinates != null) {
            RoutingQueryBuilder.TravelMode travelMode = RoutingQueryBuilder.TravelMode.CAR;
            SharedPreferences sharedPreferences = mMyDriveServices.getAppContext().getSharedPreferences(Constants.ROUTE_TYPE_PREFERENCES_KEY,
                    Context.MODE_PRIVATE);
            // A stored "Type" of CAR or PEDESTRIAN plans that mode; any other stored value plans
            // nothing. Without a stored value, CAR is used.
            if (sharedPreferences.contains(Constants.ROUTE_TYPE_KEY)) {
                int intType = sharedPreferences.getInt(Constants.ROUTE_TYPE_KEY, travelMode.ordinal());
                if (intType == RoutingQueryBuilder.TravelMode.CAR.ordinal()) {
                    planRoute(mRouteOriginCoordinates, mRouteDestinationCoordinates, RoutingQueryBuilder.TravelMode.CAR);
                } else if (intType == RoutingQueryBuilder.TravelMode.PEDESTRIAN.ordinal()) {
                    planRoute(mRouteOriginCoordinates, mRouteDestinationCoordinates, RoutingQueryBuilder.TravelMode.PEDESTRIAN);
                }
            } else {
                planRoute(mRouteOriginCoordinates, mRouteDestinationCoordinates, travelMode);
            }
        }
    }

    /**
     * The origin field is clicked on a route planner.
     */
    @Override
    public void clickOnCurrentLocation() {
        // Location off asks the user for access; location on with no fix yet only shows a waiting
        // toast.
        if (!mLocationManager.isLocationEnabled()) {
            mViewActions.getLocationAccessFromUser();
        } else if (mLastCurrentCoordinates != null) {
            setRoutePlannerOrigin(mLastCurrentCoordinates, getCurrentLocationString());
        } else {
            mViewActions.showWaitingForLocationToast();
        }
    }

    /**
     * Set the specified plan route origin.
     *
     * @param routeOriginCoordinates coordinates of origin address of plan route.
     * @param routeOriginAddress     address of origin address of plan route.
     */
    @Override
    public void setRoutePlannerOrigin(@Nullable Coordinates routeOriginCoordinates, @Nullable String routeOriginAddress) {
        mViewActions.fillRoutePlannerOriginTextView(routeOriginAddress);
        // Fields must be set before planRoute(), which reads them rather than the arguments.
        mRouteOriginCoordinates = routeOriginCoordinates;
        mRouteOriginAddress = routeOriginAddress;

        // Plans only once both ends are known; until then only the field and the route manager are
        // updated.
        planRoute();
        mRouteManager.updateRouteOrigin(routeOriginCoordinates, routeOriginAddress);
    }

    /**
     * Set the specified plan route destination.
     *
     * @param routeDestinationCoordinates coordinates of destination address of plan route,
     * @param routeDestinationAddress     address of destination of plan route,
     * @param travelMode                  the way to approach the destination.
     */
    @Override
    public void setRoutePlannerDestination(@Nullable Coordinates routeDestinationCoordinates, @Nullable String routeDestinationAddress,
                                           @Nullable RoutingQueryBuilder.TravelMode travelMode) {
        mViewActions.fillRoutePlannerDestinationTextView(routeDestinationAddress);
        mRouteDestinationCoordinates = routeDestinationCoordinates;
        mRouteDestinationAddress = routeDestinationAddress;

        // A null travel mode stores the destination without planning a route.
        if (mRouteOriginCoordinates != null && mRouteDestinationCoordinates != null && travelMode != null) {
            planRoute(mRouteOriginCoordinates, mRouteDestinationCoordinates, travelMode);
        }

        mRouteManager.updateRouteDestination(routeDestinationCoordinates, routeDestinationAddress);
    }

    /**
     * Show route planner.
     */
    @Override
    public void showRoutePlanner() {
        mViewActions.showRoutePlanner();

        // When the planner was closed, start from the last known current location.
        if (mIsRoutePlannerClosed && mLastCurrentCoordinates != null) {
            setRoutePlannerOrigin(mLastCurrentCoordinates, getCurrentLocationString());
        }

        // Cleared last so the check above still sees the planner as it was before this call.
        mIsRoutePlannerClosed = false;
    }

    /**
     * Hide route planner.
     */
    @Override
    public void hideRoutePlanner() {
        mRouteManager.clearRoute(true);

        // Clearing the origin address here lets the location listener refill the origin the next
        // time the planner is open.
        mRouteOriginCoordinates = null;
        mRouteDestinationCoordinates = null;
        mRouteOriginAddress = null;
        mRouteDestinationAddress = null;
        mViewActions.fillRoutePlannerOriginTextView("");
        mViewActions.fillRoutePlannerDestinationTextView("");
        mViewActions.hideRoutePlanner();

        mIsRoutePlannerClosed = true;
    }

    @Override
    public void requestAuthentication() {
    }

    /**
     * Check if the origin field is the current location.
     *
     * @return True if the origin is set to current location, otherwise false
     */
    public boolean isOriginCurrentLocation() {
        // Current-location mode is recognised only by the origin address matching the localized
        // resource string, so any origin whose address equals that text counts as the current
        // location.
        return getCurrentLocationString().equals(mRouteOriginAddress);
    }

    /**
     * Check if the destination field is the loading address (waiting for the favorite address from position).
     *
     * @return True if the destination is set to loading address, otherwise false
     */
    public boolean isDestinationLoadingAddress() {
        // True only while the destination still shows the localized loading text.
        return getLoadingDestinationAddressString().equals(mRouteDestinationAddress);
    }

    /* private interface */

    private void planRoute(@NonNull Coordinates routeOriginCoordinates, @NonNull Coordinates routeDestinationCoordinates,
                           @NonNull RoutingQueryBuilder.TravelMode travelMode) {
        // The previous route is cleared before each new request.
        mRouteManager.clearRoute(false);

        mRouteManager.planCarRoute(routeOriginCoordinates, routeDestinationCoordinates, true,
                null, null, travelMode);
    }

    @Nullable
    private Coordinates getLastCurrentCoordinates() {
        return mLastCurrentCoordinates;
    }

    void setLastCurrentCoordinates(@Nullable Coordinates lastCurrentCoordinates) {
        mLastCurrentCoordinates = lastCurrentCoordinates;
    }

    /**
     * Get the 'Current Location' string.
     *
     * @return Return the 'Current Location' string.
     */
    String getCurrentLocationString() {
        return mMyDriveServices.getAppContext().getString(R.string.tt_mobile_plan_route_current_location);
    }

    /**
     * Get the 'Loading Destination' address string.
     *
     * @return Return the 'Loading Destination' address string.
     */
    String getLoadingDestinationAddressString() {
        return mMyDriveServices.getAppContext().getString(R.string.tt_mobile_plan_route_loading_destination_address);
    }

    /**
     * Check the IDX match version.
     *
     * @param context an Android context to pass
     */
    protected void checkIdxMatch(Context context) {
        if (!IDXProtocolVersionChecker.getIdxProtocolMatch(context)) {
            // The error screen appears at most once until applinkConnected sets the flag again.
            if (mShowIdxMismatchErrorScreen) {
                mShowIdxMismatchErrorScreen = false;
                mViewActions.showIDXMismatchErrorScreen();
            }
        }
    }

    /**
     * Allows the IDX mismatch error screen to be shown again once the PND is enabled but not connected.
     *
     * @param connectionState the package received in the event
     */
    @Subscribe
    public void applinkConnected(final PndConnectionState connectionState) {
        // Only ENABLED_NOT_CONNECTED sets the flag again; other states leave it unchanged.
        if (connectionState != null) {
            if (connectionState.getState()
                    == PndConnectionState.ConnectionState.ENABLED_NOT_CONNECTED) {
                // Emitted event is "enable" not "connected"
                mShowIdxMismatchErrorScreen = true;
            }
        }
    }

    public void onEventMainThread(NeedCredentials needCredentials) {
        // Ignored when no user account exists; otherwise the NavCloud session and account are
        // logged out before authentication is requested again.
        if (AuthenticatorController.getCurrentUserAccount(mAppContext) != null) {
            Logger.d("onEventMainThread: needCredentials: " + needCredentials);
            final NavCloudHelper navCloudHelper = NavCloudHelper.getInstance(
                    mCallerActivity.getApplicationContext());
            // Unregisters this presenter from the helper before logging out.
            navCloudHelper.unregister(this);
            navCloudHelper.logout();

            AuthenticatorController.logout(mCallerActivity.getApplicationContext(),
                    mCallerActivity.getString(R.string.ACCOUNT_MANAGER_TYPE));

            this.requestNavCloudAuthentication();
        }
    }

    /**
     * Subclasses start the NavCloud sign-in flow after the session has been logged out.
     */
    abstract void requestNavCloudAuthentication();

}
