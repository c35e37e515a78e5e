package com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile;

import com.obsatro.commons.lastknowncarposition.LastKnownCarPositionWrapper;

/**
 * Registered with a LastKnownCarPositionController to follow the car's last known position.
 */
public interface LastKnownCarPositionListener {
    void onLastKnownCarPositionChanged(LastKnownCarPositionWrapper lastKnownCarPosition);
}
