/*
 * Stand-in for the cloud client library (outside code that cannot be had): the destination the
 * user has set, shared through the cloud; posted sticky on the cloud's bus. Its route data is
 * the value and its time stamp the metadata that android.UpdateHelper compares.
 */
package com.obsatro.navcloud.client;

import com.obsatro.navcloud.client.android.UpdateHelper;
import com.obsatro.navcloud.client.domain.Route;

import java.util.Date;

public class ActiveRoute implements UpdateHelper.Update {
    private final Route routeData;
    private Date timeStamp;

    public ActiveRoute(Route routeData, Date timeStamp) {
        this.routeData = routeData;
        this.timeStamp = timeStamp;
    }

    public Route getRouteData() {
        return routeData;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    /** A copy with other route data and the same time stamp. */
    public ActiveRoute withRouteData(Route route) {
        return new ActiveRoute(route, timeStamp);
    }

    /** Sets the time stamp of this route, in milliseconds since the epoch, and returns it. */
    public ActiveRoute withTimestamp(long millis) {
        timeStamp = new Date(millis);
        return this;
    }

    @Override
    public Object getValue() {
        return routeData;
    }

    @Override
    public Object getMetadata() {
        return timeStamp;
    }

    @Override
    public String toString() {
        return "ActiveRoute{" + routeData + ", " + timeStamp + '}';
    }
}
