/*
 * Stand-in for the map SDK (outside code that cannot be had): its small value types.
 */
package com.obsatro.lbs.sdk.util;

public final class SDKUtils {
    private SDKUtils() {
    }

    /** A point in double precision: on the screen in pixels, or a fraction of an icon's size. */
    public static class PointDouble {
        public final double x;
        public final double y;

        public PointDouble(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
