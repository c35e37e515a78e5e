/*
 * Drives CombinedLocationProvider through Robolectric's shadow LocationManager and records what
 * the provider posts on its Guava EventBus. Fine-location permission is granted and GPS and
 * network are both enabled. The test then feeds a GPS fix and a network fix, stops the provider,
 * feeds one more GPS fix, and checks the exact sequence of events received.
 */
package com.obsatro.mydrive.commons.locationprovider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CombinedLocationProviderTest {
    private final List<Object> mEvents = new ArrayList<>();

    @Test
    public void reportsEachLocationUntilStopped_andAChangeOfProvider() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        CombinedLocationProvider provider = new CombinedLocationProvider(app);
        provider.getEventBus().register(this);

        provider.start();
        shadowOf(locationManager).simulateLocation(location(LocationManager.GPS_PROVIDER, 52.37, 4.89));
        shadowOf(locationManager).simulateLocation(location(LocationManager.NETWORK_PROVIDER, 52.38, 4.90));
        // The fix simulated after stop must not reach the bus; the count of three below checks
        // this.
        provider.stop();
        shadowOf(locationManager).simulateLocation(location(LocationManager.GPS_PROVIDER, 51.5, -0.12));
        // Runs anything still queued on the main looper, so late deliveries are counted before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        // The expected order is the GPS location at latitude 52.37, then a
        // PrimaryLocationProviderChangedEvent, then the network location at longitude 4.90.
        assertEquals(3, mEvents.size());
        assertEquals(52.37, ((CombinedLocationProvider.LocationEvent) mEvents.get(0)).getLocation().get().getLatitude(), 0);
        assertEquals(CombinedLocationProvider.PrimaryLocationProviderChangedEvent.class, mEvents.get(1).getClass());
        assertEquals(4.90, ((CombinedLocationProvider.LocationEvent) mEvents.get(2)).getLocation().get().getLongitude(), 0);
    }

    @Subscribe
    public void locationChanged(CombinedLocationProvider.LocationEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void providerChanged(CombinedLocationProvider.PrimaryLocationProviderChangedEvent event) {
        mEvents.add(event);
    }

    private static Location location(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
