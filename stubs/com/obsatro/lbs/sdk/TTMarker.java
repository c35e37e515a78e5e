/*
 * Stand-in for the map SDK (outside code that cannot be had): a marker on the map, an icon at a
 * position, anchored at its offset (a fraction of the icon's width and height).
 */
package com.obsatro.lbs.sdk;

import android.graphics.drawable.Drawable;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;

public class TTMarker {
    private Coordinates mLocation;
    private Drawable mIcon;
    private final SDKUtils.PointDouble mOffset;

    public TTMarker(Coordinates location, Drawable icon, SDKUtils.PointDouble offset) {
        mLocation = location;
        mIcon = icon;
        mOffset = offset;
    }

    public Coordinates getLocation() {
        return mLocation;
    }

    public void setLocation(Coordinates location) {
        mLocation = location;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public SDKUtils.PointDouble getOffset() {
        return mOffset;
    }

    /** The map calls this when the marker is tapped; true when the marker handled the tap. */
    public boolean onTap() {
        return false;
    }
}
