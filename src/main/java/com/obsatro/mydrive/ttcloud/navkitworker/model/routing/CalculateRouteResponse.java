package com.obsatro.mydrive.ttcloud.navkitworker.model.routing;

/**
 * The online routing service's reply: a calculated route.
 */
public class CalculateRouteResponse {
}
