/*
 * Wraps the platform location manager. register requests updates from every enabled provider
 * except the passive one, delivered on the main looper. getLastKnownLocation picks the newest
 * cached fix among those same providers. Without the fine location permission, register requests
 * nothing and getLastKnownLocation returns null. The static helpers answer the permission and
 * provider checks for any Context without an instance.
 */
package com.obsatro.mydrive.managers;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import java.util.List;

/**
 * Reads the location from the platform's enabled providers, on the main thread.
 */
public class LocationManagerImpl implements LocationManager {
    /**
     * Passed as the minimum time between updates, 1000 ms. The zero passed beside it means no
     * minimum distance is set.
     */
    private static final long MIN_TIME_MS = 1000;

    private final Context mContext;
    private final android.location.LocationManager mPlatformManager;

    public LocationManagerImpl(Context context) {
        // Holding the application context ties this object to the app's lifetime instead of the
        // caller's.
        mContext = context.getApplicationContext();
        mPlatformManager = (android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void register(LocationListener listener) {
        if (isLocationPermissionEnabled(mContext)) {
            for (String provider : enabledProviders(mPlatformManager)) {
                // A listener registered here gets updates from every enabled provider, so fixes
                // from different providers may arrive interleaved. unregister removes it from all
                // of them in one call.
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
        return isLocationEnabled(mContext);
    }

    @Override
    public Location getLastKnownLocation() {
        Location newest = null;
        if (isLocationPermissionEnabled(mContext)) {
            for (String provider : enabledProviders(mPlatformManager)) {
                Location location = mPlatformManager.getLastKnownLocation(provider);
                // For example, a GPS fix timed 100 and a network fix timed 200 picks the network
                // fix. Equal times keep the one found first, because the comparison is strict.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        }
        return newest;
    }

    /** True when the app may read the location and a location provider is on. */
    public static boolean isLocationEnabled(Context context) {
        return isLocationPermissionEnabled(context) && isLocationServiceEnabled(context);
    }

    /** True when a location provider (other than the passive one) is on. */
    public static boolean isLocationServiceEnabled(Context context) {
        // With only the passive provider on, the list is empty once that provider is removed, so
        // this returns false.
        return !enabledProviders(platformManager(context)).isEmpty();
    }

    /** True when the app holds the fine location permission. */
    public static boolean isLocationPermissionEnabled(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    private static android.location.LocationManager platformManager(Context context) {
        return (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static List<String> enabledProviders(android.location.LocationManager platformManager) {
        // getProviders(true) lists only enabled providers. The passive provider is dropped because
        // it only relays fixes that other providers produce.
        List<String> providers = platformManager.getProviders(true);
        providers.remove(android.location.LocationManager.PASSIVE_PROVIDER);
        return providers;
    }
}
