package com.obsatro.mydrive.ttcloud.navcloud.data;

import com.obsatro.navcloud.client.ActiveRoute;

/**
 * An active route to be forwarded to the car's head unit, posted sticky on the cloud's bus.
 */
public class ActiveRouteWrapper {
    private final ActiveRoute mActiveRoute;

    public ActiveRouteWrapper(ActiveRoute activeRoute) {
        mActiveRoute = activeRoute;
    }
}
