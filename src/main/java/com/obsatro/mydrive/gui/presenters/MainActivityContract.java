/*
 * Declares interfaces only, with no behaviour. UserActions holds the commands for route planning,
 * current location and authentication. ViewActions holds the screen updates, such as filling the
 * origin and destination text or showing an IDX mismatch error screen.
 */
package com.obsatro.mydrive.gui.presenters;

import android.support.annotation.Nullable;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;

/**
 * Presenter and view of the main screen. The view calls UserActions; the presenter answers
 * through ViewActions.
 */
public interface MainActivityContract {
    interface UserActions {
        void planRoute();

        void clickOnCurrentLocation();

        /**
         * Per the annotations, the coordinates and the address may each be null.
         */
        void setRoutePlannerOrigin(@Nullable Coordinates origin, @Nullable String address);

        /**
         * The travel mode may also be null, as may the destination and its address.
         */
        void setRoutePlannerDestination(@Nullable Coordinates destination, @Nullable String address,
                                        @Nullable RoutingQueryBuilder.TravelMode travelMode);

        void showRoutePlanner();

        void hideRoutePlanner();

        void requestAuthentication();
    }

    interface ViewActions {
        void goBackToMap();

        void goBackOutOfApplication();

        void clearDestination();

        void getLocationAccessFromUser();

        void showWaitingForLocationToast();

        void fillRoutePlannerOriginTextView(String address);

        void fillRoutePlannerDestinationTextView(String address);

        void showRoutePlanner();

        void hideRoutePlanner();

        void showIDXMismatchErrorScreen();
    }
}
