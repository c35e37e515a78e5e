package com.obsatro.mydrive.commons.locationprovider;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;
import com.obsatro.mydrive.managers.LocationManagerImpl;

/**
 * The phone's location from all its location providers together, posted on this provider's own
 * bus from start until stop: a LocationEvent for each new location,
 * and a PrimaryLocationProviderChangedEvent when the location comes from another provider than
 * the one before.
 */
public class CombinedLocationProvider {
    /** A new location of the phone. */
    public static class LocationEvent {
        private final Location mLocation;

        LocationEvent(Location location) {
            mLocation = location;
        }

        public Optional<Location> getLocation() {
            return Optional.fromNullable(mLocation);
        }
    }

    /** The locations now come from another provider. */
    public static class PrimaryLocationProviderChangedEvent {
    }

    private final LocationManagerImpl mLocationManager;
    private final EventBus mEventBus = new EventBus("CombinedLocationProvider");
    private String mPrimaryProvider;
    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mPrimaryProvider != null && !mPrimaryProvider.equals(location.getProvider())) {
                mEventBus.post(new PrimaryLocationProviderChangedEvent());
            }
            mPrimaryProvider = location.getProvider();
            mEventBus.post(new LocationEvent(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public CombinedLocationProvider(Context context) {
        mLocationManager = new LocationManagerImpl(context);
    }

    public EventBus getEventBus() {
        return mEventBus;
    }

    public void start() {
        mLocationManager.register(mListener);
    }

    public void stop() {
        mLocationManager.unregister(mListener);
    }
}
