package com.obsatro.mydrive.managers;

import android.Manifest;
import android.content.Context;
import android.location.LocationListener;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import java.util.List;

/**
 * Reads the location from the platform's enabled providers, on the main thread.
 */
public class LocationManagerImpl implements LocationManager {
    private static final long MIN_TIME_MS = 1000;

    private final Context mContext;
    private final android.location.LocationManager mPlatformManager;

    public LocationManagerImpl(Context context) {
        mContext = context.getApplicationContext();
        mPlatformManager = (android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void register(LocationListener listener) {
        if (hasPermission()) {
            for (String provider : enabledProviders()) {
                mPlatformManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, listener, Looper.getMainLooper());
            }
        }
    }

    @Override
    public void unregister(LocationListener listener) {
        mPlatformManager.removeUpdates(listener);
    }

    @Override
    public boolean isLocationEnabled() {
        return hasPermission() && !enabledProviders().isEmpty();
    }

    private List<String> enabledProviders() {
        List<String> providers = mPlatformManager.getProviders(true);
        providers.remove(android.location.LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }
}
