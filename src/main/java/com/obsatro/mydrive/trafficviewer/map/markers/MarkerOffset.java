package com.obsatro.mydrive.trafficviewer.map.markers;

import com.obsatro.lbs.sdk.util.SDKUtils;

/**
 * Where a marker's icon is anchored at its position, as a fraction of the icon's width and height.
 */
public enum MarkerOffset {
    MARKER_OFFSET_CENTER_BOTTOM(0.5, 1.0),
    MARKER_OFFSET_CENTER(0.5, 0.5);

    private final SDKUtils.PointDouble mValue;

    MarkerOffset(double x, double y) {
        mValue = new SDKUtils.PointDouble(x, y);
    }

    public SDKUtils.PointDouble getValue() {
        return mValue;
    }
}
