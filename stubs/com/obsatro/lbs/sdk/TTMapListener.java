/*
 * Stand-in for the map SDK (outside code that cannot be had): what the map tells its user of the
 * gestures on it and of the traffic incidents it shows.
 */
package com.obsatro.lbs.sdk;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;

public interface TTMapListener {
    void onScroll();

    /** @deprecated the map reports zooming and still calls this. */
    @Deprecated
    boolean onMapZoom();

    boolean onMapTouched(MotionEvent event, Point point);

    /** @deprecated the map reports moving and still calls this. */
    @Deprecated
    boolean onMapMove();

    void onSingleTap(Coordinates point);

    void onDoubleTap(Coordinates point);

    void onLongPress(Coordinates point);

    void onLocationChanged(double latitude, double longitude, float accuracy);

    void trafficIncidentTap(TrafficPoi trafficPoi);

    Drawable trafficIconCallBack(TrafficPoi trafficPoi);

    void trafficBalloonTap(TrafficPoi trafficPoi);

    View trafficBalloonCallback(TrafficPoi trafficPoi, SDKUtils.PointDouble screenPoint);
}
