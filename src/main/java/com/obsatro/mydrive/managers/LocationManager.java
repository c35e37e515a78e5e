package com.obsatro.mydrive.managers;

import android.location.Location;
import android.location.LocationListener;
import android.support.annotation.Nullable;

/**
 * The device's location, for the app's screens.
 */
public interface LocationManager {
    /** The listener hears each new location until it is unregistered. */
    void register(LocationListener listener);

    void unregister(LocationListener listener);

    /** True when the app may read the location and a location provider is on. */
    boolean isLocationEnabled();

    /** The newest location known, or null without one. */
    @Nullable
    Location getLastKnownLocation();
}
