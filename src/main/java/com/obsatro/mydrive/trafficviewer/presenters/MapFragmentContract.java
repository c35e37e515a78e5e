package com.obsatro.mydrive.trafficviewer.presenters;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

/**
 * The map screen as its presenter drives it: the route, its ends and the phone's location.
 */
public interface MapFragmentContract {
    interface ViewActions {
        void showRoutePlanningProgress();

        void hideRoutePlanningProgress();

        /** Draws the route with its start and end markers and shows the traffic information bar. */
        void showRoute(CalculateRouteResponse calculateRouteResponse);

        void animateToCurrentRoute();

        void clearRoute();

        void animateToCurrentLocation();

        void animateToCarLocation();

        /** Asks the user for the location permission, or to turn the location on. */
        void getLocationAccessFromUser();

        void showRouteErrorMessage();

        /** The destination the traffic information bar's button sends to the car. */
        void updateShortcutButton(Coordinates destinationCoordinates, String destinationAddress);

        void showTrafficInformationBar();

        void hideTrafficInformationBar();

        void setShowGPSLocation(boolean showGPSLocation);

        void setCurrentLocationProvider(String provider);

        void setCurrentLocation(Location location);

        void updateRouteOrigin(@NonNull Coordinates coordinates, @Nullable String address);

        void updateRouteDestination(@NonNull Coordinates coordinates, @Nullable String address);

        void updateChevron(Coordinates coordinates, float accuracy);

        void updateChevronAsInaccurate();

        /** The travel mode in which later plannings plan the route. */
        void saveSelectedRouteType(RoutingQueryBuilder.TravelMode type);

        /** Centres and zooms the map on what it shows first, until the user moves it. */
        void handleInitialPanningAndZooming();
    }
}
