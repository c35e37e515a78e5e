package com.obsatro.mydrive.trafficviewer.gui.traffic;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.SDKUtils;
import com.obsatro.mydrive.trafficviewer.R;

/**
 * Traffic incidents as a small dot when the map shows a wide area and as a full icon from street
 * zoom on; the balloon names the incident.
 */
public class TTTrafficResourceProvider implements TrafficResourceProvider {
    private static final int DETAIL_ZOOM = 12;

    private final Context mContext;

    public TTTrafficResourceProvider(Context context) {
        mContext = context;
    }

    @Override
    public int getDrawableForIncident(TrafficPoi trafficPoi, int zoom) {
        return zoom < DETAIL_ZOOM ? R.drawable.ic_traffic_incident_small : R.drawable.ic_traffic_incident;
    }

    @Override
    public View createTrafficBalloon(TrafficPoi trafficPoi, SDKUtils.PointDouble screenPoint, int zoom) {
        TextView balloon = new TextView(mContext);
        balloon.setText(R.string.tt_mobile_traffic_incident);
        balloon.setBackgroundColor(0xFFFFFFFF);
        balloon.setX((float) screenPoint.x);
        balloon.setY((float) screenPoint.y);
        return balloon;
    }
}
