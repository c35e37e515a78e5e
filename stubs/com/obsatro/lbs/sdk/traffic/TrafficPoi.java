/*
 * Stand-in for the map SDK (outside code that cannot be had): a traffic incident on the map. The
 * stand-in server serves incidents only as tiles, which the map draws, so the stand-in map makes
 * none of these; the type is there for the listener that would hear of them.
 */
package com.obsatro.lbs.sdk.traffic;

public class TrafficPoi {
}
