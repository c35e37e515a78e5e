package com.obsatro.mydrive.managers;

import android.content.Context;
import android.support.annotation.Nullable;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.ttcloud.navcloud.data.RoutePersistanceModel;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;

import java.util.Date;

/**
 * The app's one route: its two ends, as the route planner sets them, and the plan asked for
 * between them. Clearing drops the calculated route, and on request the ends too.
 */
public final class RouteManager {
    private static RouteManager sInstance;

    private final RoutePersistanceModel mRoutePersistanceModel;
    private Coordinates mOrigin;
    private String mOriginAddress;
    private Coordinates mDestination;
    private String mDestinationAddress;
    private RoutingQueryBuilder.TravelMode mTravelMode;

    private RouteManager(Context appContext) {
        mRoutePersistanceModel = new RoutePersistanceModel(appContext);
    }

    public static synchronized RouteManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RouteManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized void updateRouteOrigin(@Nullable Coordinates origin, @Nullable String address) {
        mOrigin = origin;
        mOriginAddress = address;
    }

    public synchronized void updateRouteDestination(@Nullable Coordinates destination, @Nullable String address) {
        mDestination = destination;
        mDestinationAddress = address;
    }

    /** Drops the calculated route; with clearEnds also its origin and destination. */
    public synchronized void clearRoute(boolean clearEnds) {
        mRoutePersistanceModel.clearActiveRoute();
        mTravelMode = null;
        if (clearEnds) {
            updateRouteOrigin(null, null);
            updateRouteDestination(null, null);
        }
    }

    /**
     * Takes the plan of a route between the two ends in the travel mode, with or without the
     * traffic, leaving at the given time (null: now) and avoiding the given road kinds (null: none).
     */
    public synchronized void planCarRoute(Coordinates origin, Coordinates destination, boolean traffic,
                                          @Nullable Date departAt, @Nullable String avoid,
                                          RoutingQueryBuilder.TravelMode travelMode) {
        mOrigin = origin;
        mDestination = destination;
        mTravelMode = travelMode;
    }
}
