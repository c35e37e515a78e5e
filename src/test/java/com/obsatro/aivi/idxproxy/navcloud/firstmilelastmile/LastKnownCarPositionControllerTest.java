/*
 * Robolectric tests of how LastKnownCarPositionController chooses and shares the car's position,
 * with a signed-in NavCloud session opened before each test. The position is stored in the lkcp
 * preferences together with last_connected_timestamp, the cloud's copy arrives as
 * CurrentDeviceCoordinates on the session's event bus, and results show up in lkcp, as a sticky
 * LastKnownCarPositionWrapper on the default EventBus, in the session's device coordinates and in
 * registered listeners. Eleven minutes after leaving the car the cloud's position is taken; one
 * minute after, the stored position wins and is sent to the cloud.
 */
package com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile;

import static com.obsatro.aivi.idxproxy.idxservice.IdxServiceTest.setUpApp;
import static com.obsatro.mydrive.applink.ApplinkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.obsatro.commons.lastknowncarposition.LastKnownCarPositionWrapper;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.navcloud.client.NavCloudSession;
import com.obsatro.navcloud.client.android.CurrentDeviceCoordinates;
import com.obsatro.navcloud.client.domain.Coordinates;
import com.obsatro.navcloud.client.iam.AuthenticationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

/** The car's position while the user, signed in, is away from the car, as the map's controller keeps it. */
@RunWith(RobolectricTestRunner.class)
public class LastKnownCarPositionControllerTest {
    /**
     * Latitude and longitude are integers in millionths of a degree, as getLatitudeE6 returns them
     * and lkcp stores them.
     */
    private static final Coordinates KENSINGTON = new Coordinates(51494200, -200400);
    private static final Coordinates MUSEUMPLEIN = new Coordinates(52357390, 4881720);

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences lkcp = app.getSharedPreferences("lkcp", Context.MODE_PRIVATE);
    /**
     * The session's own bus, separate from EventBus.getDefault() where the car's wrapper is posted
     * sticky.
     */
    private EventBus cloud;

    @Before
    public void signIn() throws Exception {
        setUpApp();
        NavCloudHelper.getInstance(app).startNavCloudSessionCreation(new AuthenticationManager().logon("ann@example.com", "secret"));
        // Session creation finishes on the main looper, so the bus is read only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        cloud = NavCloudHelper.getInstance(app).getNavCloud().getEventBus();
    }

    /** A controller as the map creates it, asking the cloud as the map has it do once the session is open. */
    private LastKnownCarPositionController mapController() {
        LastKnownCarPositionController controller = new LastKnownCarPositionController(app, new DeviceCoordinateModel(app));
        // Without this call the controller would not ask the cloud for coordinates.
        controller.startStopRetrievingCoordinatesFromServer();
        return controller;
    }

    private Coordinates carInTheCloud() throws Exception {
        // Reads the first device's coordinates from the sticky session.
        return cloud.getStickyEvent(NavCloudSession.class).getDevicesCoordinates().iterator().next().getCoordinates();
    }

    private static String carAddress() {
        LastKnownCarPositionWrapper car = EventBus.getDefault().getStickyEvent(LastKnownCarPositionWrapper.class);
        // An empty string before any position is posted lets the awaited contains() checks simply
        // fail and retry.
        return car == null ? "" : car.getAddress();
    }

    @Test
    public void longAfterLeavingTheCarTheCloudsPositionIsTaken_untilTheMapIsDestroyed() throws Exception {
        // Eleven minutes since the car was connected is past the ten-minute window, so the cloud's
        // position should win.
        lkcp.edit().putLong("last_connected_timestamp", System.currentTimeMillis() - Duration.ofMinutes(11).toMillis()).apply();
        cloud.post(new CurrentDeviceCoordinates(KENSINGTON));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The map's controller asks the cloud once told, as NavCloudHelper tells it, that a session is open.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("NAV_CLOUD_SESSION"));
        // Waits until a position with a resolved address has been posted; lkcp then holds the
        // cloud's latitude.
        await(() -> carAddress().contains("Warwick Road"));
        assertEquals(KENSINGTON.getLatitudeE6(), lkcp.getInt("latitude", 0));

        main.pause().stop().destroy();
        cloud.post(new CurrentDeviceCoordinates(MUSEUMPLEIN));
        // Looper time advanced two minutes plus real time for background work, so any retrieval
        // still running after destroy would have changed the stored position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(KENSINGTON.getLatitudeE6(), lkcp.getInt("latitude", 0));
        assertTrue(carAddress().contains("Warwick Road"));
    }

    @Test
    public void withinTenMinutesOfLeavingTheCarItsOwnPositionWinsAndGoesToTheCloud() throws Exception {
        // One minute since connected keeps the stored position inside the ten-minute window.
        lkcp.edit().putInt("latitude", MUSEUMPLEIN.getLatitudeE6()).putInt("longitude", MUSEUMPLEIN.getLongitudeE6())
                .putLong("last_connected_timestamp", System.currentTimeMillis() - Duration.ofMinutes(1).toMillis()).apply();
        cloud.post(new CurrentDeviceCoordinates(KENSINGTON));
        LastKnownCarPositionController controller = mapController();
        // The stored position replaces the coordinates posted to the cloud.
        await(() -> MUSEUMPLEIN.equals(carInTheCloud()));
        assertTrue(carAddress().contains("Museumplein"));
        assertEquals(MUSEUMPLEIN.getLatitudeE6(), lkcp.getInt("latitude", 0));
        controller.close();
    }

    @Test
    public void aRegisteredListenerHearsTheCarsPosition_closingInTheCarStopsTheLocationUpdates() throws Exception {
        lkcp.edit().putInt("latitude", MUSEUMPLEIN.getLatitudeE6()).putInt("longitude", MUSEUMPLEIN.getLongitudeE6())
                .putLong("last_connected_timestamp", System.currentTimeMillis() - Duration.ofMinutes(1).toMillis()).apply();
        LastKnownCarPositionController controller = mapController();
        List<LastKnownCarPositionWrapper> heard = new CopyOnWriteArrayList<>();
        // A copy-on-write list lets await's stream read it while callbacks keep adding.
        controller.registerLastKnownCarPositionListener(heard::add);
        await(() -> heard.stream().anyMatch(car -> car.getAddress().contains("Museumplein")));

        // Fine-location permission and an enabled GPS provider are what let connected-to-car mode
        // register its one location listener.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.setConnectedToCar(true);
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        controller.close();
        // close() removes that listener as well as stopping retrieval.
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
    }
}
