package com.obsatro.mydrive.trafficviewer.presenters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder;

/**
 * The map screen's presenter: it hands places chosen on the map to the activity's route planner,
 * through the planner's local broadcasts.
 */
public class MapFragmentPresenter {
    private final Context mContext;

    public MapFragmentPresenter(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Makes the place the planner's destination, to be planned in the travel mode. */
    public void setRoutePlannerDestination(Coordinates destination, String address,
                                           RoutingQueryBuilder.TravelMode travelMode) {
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
}
