package com.obsatro.mydrive.ttcloud.navkitworker;

/**
 * Builds the online routing queries.
 */
public class RoutingQueryBuilder {
    /** How the route is travelled; stored and sent by its ordinal. */
    public enum TravelMode {
        CAR, PEDESTRIAN
    }
}
