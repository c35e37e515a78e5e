/*
 * Stand-in for the map SDK (outside code that cannot be had): hears the answer of a reverse
 * geocoding, with the payload given to the request.
 */
package com.obsatro.lbs.sdk.geolocation;

import java.util.Vector;

public interface ReverseGeocodeListener {
    void handleReverseGeocode(Vector<ReverseGeocodeData> addresses, Object payload);

    void handleError(Object payload);
}
