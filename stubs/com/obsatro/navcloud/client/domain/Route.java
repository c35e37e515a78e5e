/*
 * Stand-in for the cloud client library (outside code that cannot be had): the route data of
 * an active route; without a destination it clears the destination.
 */
package com.obsatro.navcloud.client.domain;

import com.google.common.base.Objects;

public class Route {
    private final Location destination;

    public Route() {
        this(null);
    }

    public Route(Location destination) {
        this.destination = destination;
    }

    public Location getDestination() {
        return destination;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Route && Objects.equal(destination, ((Route) other).destination);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(destination);
    }

    @Override
    public String toString() {
        return "Route{" + destination + '}';
    }
}
