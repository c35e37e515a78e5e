package com.obsatro.mydrive.trafficviewer.gui.traffic;

import android.support.annotation.DrawableRes;
import android.view.View;

import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.SDKUtils;

/**
 * How the map shows traffic incidents: their icons and their balloons.
 */
public interface TrafficResourceProvider {
    /** The incident's icon at the map's zoom level. */
    @DrawableRes
    int getDrawableForIncident(TrafficPoi trafficPoi, int zoom);

    /** The balloon of a tapped incident, at its point on the screen. */
    View createTrafficBalloon(TrafficPoi trafficPoi, SDKUtils.PointDouble screenPoint, int zoom);
}
