package com.obsatro.mydrive.ttcloud.navcloud.data;

import com.obsatro.navcloud.client.ActiveRoute;

/**
 * An active route to be forwarded to the car's head unit, posted sticky on the cloud's bus. It is
 * an ActiveRoute itself, so the cloud takes the destination the app sends to the car as well.
 */
public class ActiveRouteWrapper extends ActiveRoute {
    public ActiveRouteWrapper(ActiveRoute activeRoute) {
        super(activeRoute.getRouteData(), activeRoute.getTimeStamp());
    }
}
