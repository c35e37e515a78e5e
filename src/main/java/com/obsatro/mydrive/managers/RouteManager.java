package com.obsatro.mydrive.managers;

import android.content.Context;
import android.support.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.communication.VolleyCommunication;
import com.obsatro.mydrive.ttcloud.navcloud.data.RoutePersistanceModel;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.nspyre.commons.logging.Logger;

/**
 * The app's one route, planned by the online routing service; its ends, as the route planner sets
 * them, are handed on to the listeners (the map), which hear each change on the main thread.
 */
public final class RouteManager {
    /** Hears the route's changes, on the main thread. */
    public interface RouteListener {
        void routeOriginChanged(@Nullable Coordinates origin, @Nullable String address);

        void routeDestinationChanged(@Nullable Coordinates destination, @Nullable String address);

        void routePlanningStarted();

        void routeCalculated(CalculateRouteResponse route);

        /** The routing service found no route, or could not be reached. */
        void routePlanningFailed();

        void routeCleared();
    }

    private static RouteManager sInstance;

    private final Context mAppContext;
    private final RoutePersistanceModel mRoutePersistanceModel;
    private final List<RouteListener> mListeners = new CopyOnWriteArrayList<>();
    private Request<String> mPlanning;
    private CalculateRouteResponse mRoute;

    private RouteManager(Context appContext) {
        mAppContext = appContext;
        mRoutePersistanceModel = new RoutePersistanceModel(appContext);
    }

    public static synchronized RouteManager getInstance(Context context) {
        // One per application: a new application (as each test's) gets its own.
        if (sInstance == null || sInstance.mAppContext != context.getApplicationContext()) {
            sInstance = new RouteManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /** The listener hears the changes from now on, starting with the route calculated, if any. */
    public synchronized void addListener(RouteListener listener) {
        mListeners.add(listener);
        if (mRoute != null) {
            listener.routeCalculated(mRoute);
        }
    }

    public void removeListener(RouteListener listener) {
        mListeners.remove(listener);
    }

    public synchronized void updateRouteOrigin(@Nullable Coordinates origin, @Nullable String address) {
        for (RouteListener listener : mListeners) {
            listener.routeOriginChanged(origin, address);
        }
    }

    public synchronized void updateRouteDestination(@Nullable Coordinates destination, @Nullable String address) {
        for (RouteListener listener : mListeners) {
            listener.routeDestinationChanged(destination, address);
        }
    }

    /** Drops the calculated route, or the one being planned; the ends are not kept here, clearEnds or not. */
    public synchronized void clearRoute(boolean clearEnds) {
        cancelPlanning();
        mRoute = null;
        mRoutePersistanceModel.clearActiveRoute();
        for (RouteListener listener : mListeners) {
            listener.routeCleared();
        }
    }

    /**
     * Asks the routing service for a route between the two ends in the travel mode, with or without
     * the traffic, leaving at the given time (null: now) and avoiding the given road kinds (null:
     * none). It replaces a route still being planned.
     */
    public synchronized void planCarRoute(Coordinates origin, Coordinates destination, boolean traffic,
                                          @Nullable Date departAt, @Nullable String avoid,
                                          RoutingQueryBuilder.TravelMode travelMode) {
        cancelPlanning();
        String query = new RoutingQueryBuilder(mAppContext).build(origin, destination, traffic, departAt, avoid, travelMode);
        // Volley answers on the main thread, and never after the request is cancelled there.
        mPlanning = new StringRequest(query, response -> routeCalculated(
                new Gson().fromJson(response, CalculateRouteResponse.class)), error -> {
            NetworkResponse response = error.networkResponse;
            Logger.w("Route planning failed: " + (response == null ? error
                    : response.statusCode + " " + new String(response.data, StandardCharsets.UTF_8)));
            routePlanningFailed();
        });
        for (RouteListener listener : mListeners) {
            listener.routePlanningStarted();
        }
        ((VolleyCommunication) mAppContext).getRequestQueue().add(mPlanning);
    }

    private synchronized void routeCalculated(CalculateRouteResponse route) {
        mPlanning = null;
        mRoute = route;
        for (RouteListener listener : mListeners) {
            listener.routeCalculated(route);
        }
    }

    private synchronized void routePlanningFailed() {
        mPlanning = null;
        for (RouteListener listener : mListeners) {
            listener.routePlanningFailed();
        }
    }

    private void cancelPlanning() {
        if (mPlanning != null) {
            mPlanning.cancel();
            mPlanning = null;
        }
    }
}
