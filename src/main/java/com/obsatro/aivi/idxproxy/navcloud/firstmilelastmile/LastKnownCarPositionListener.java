package com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile;

/**
 * Registered with a LastKnownCarPositionController to follow the car's last known position.
 */
public interface LastKnownCarPositionListener {
}
