/*
 * Robolectric tests of IdxService that drive IdxHeadUnit instances against the port IdxService
 * publishes through IdxPortAccessor. Each test resets process-wide state in setUpApp, then starts
 * the service through startIdxServicePaired, which can first store a head unit's certificate in
 * KeyStoreManager. The tests then connect head units and wait with await for sticky EventBus
 * events, notifications, preferences or map markers. They cover pairing prompts, protocol version
 * matching, keeping and showing the car's last position, and destinations passing between car,
 * cloud and phone. tearDown closes every head unit created and destroys the service, so each test
 * must start it.
 */
package com.obsatro.aivi.idxproxy.idxservice;

import static com.obsatro.mydrive.applink.ApplinkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.obsatro.aivi.idxproxy.mapmanagement.MapUpdateBinder;
import com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile.FirstMileLastMileNotification;
import com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile.LastKnownCarPositionController;
import com.obsatro.commons.events.IDXProtocolVersionChecker;
import com.obsatro.commons.idx.IdxPortAccessor;
import com.obsatro.commons.lastknowncarposition.LastKnownCarPositionWrapper;
import com.obsatro.idxlibrary.types.Coordinates;
import com.obsatro.idxlibrary.types.Destination;
import com.obsatro.idxlibrary.types.LastKnownCarPosition;
import com.obsatro.mydrive.Preferences;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.events.IdxConnectedState;
import com.obsatro.mydrive.communication.common.KeyStoreManager;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.trafficviewer.gui.SearchTestSupport;
import com.obsatro.mydrive.trafficviewer.map.balloon.BalloonAction;
import com.obsatro.mydrive.trafficviewer.map.markers.GenericPointMarker;
import com.obsatro.mydrive.trafficviewer.map.markers.MarkerType;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.navcloud.client.ActiveRoute;
import com.obsatro.navcloud.client.android.CurrentDeviceCoordinates;
import com.obsatro.navcloud.client.iam.AuthenticationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import de.greenrobot.event.EventBus;
import headunit.IdxHeadUnit;

@RunWith(RobolectricTestRunner.class)
public class IdxServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every head unit made through headUnit, so tearDown closes each one, including those never
     * connected.
     */
    private final List<IdxHeadUnit> headUnits = new ArrayList<>();
    private ServiceController<IdxService> service;

    @Before
    public void setUp() {
        setUpApp();
    }

    /**
     * Clears what earlier tests left in the process (sticky events, local broadcast receivers, the
     * car-position controllers' shared state, the notification's first context), starts the
     * stand-in server and lets the map bind IdxService.
     */
    public static void setUpApp() {
        // Drops the LocalBroadcastManager singleton so receivers that an earlier test registered
        // cannot receive this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Context app = RuntimeEnvironment.getApplication();
        // Any bindService call for IdxService is answered with a new MapUpdateBinder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, IdxService.class), new MapUpdateBinder());
        // The default bus keeps sticky events such as IdxConnectedState between tests. Without
        // this, isConnected could read an earlier test's state.
        EventBus.getDefault().removeAllStickyEvents();
        // LastKnownCarPositionController keeps location, connection flag and last connection time
        // in static fields; they are reset to a fresh start.
        ReflectionHelpers.setStaticField(LastKnownCarPositionController.class, "mLastKnownLocation", new CurrentDeviceCoordinates(null));
        ReflectionHelpers.setStaticField(LastKnownCarPositionController.class, "mIsConnectedToCar", false);
        ReflectionHelpers.setStaticField(LastKnownCarPositionController.class, "mLastConnectedTimestamp", 0L);
        ReflectionHelpers.setStaticField(FirstMileLastMileNotification.class, "sInstance", null);
        standin.server.StandInServer.start();
    }

    @After
    public void tearDown() {
        headUnits.forEach(IdxHeadUnit::close);
        service.destroy();
    }

    /**
     * The argument is the IDX version the head unit reports; phoneVersion on headUnit(5) returns
     * 5.
     */
    private IdxHeadUnit headUnit(int idxVersion) throws Exception {
        IdxHeadUnit headUnit = new IdxHeadUnit(idxVersion);
        headUnits.add(headUnit);
        return headUnit;
    }

    /** Starts IdxService with the head units (all of one certificate) paired before, or not. */
    private void startIdxServicePaired(boolean paired) throws Exception {
        // A spare head unit supplies the certificate. Because all head units share it, every head
        // unit made later is already trusted.
        if (paired) {
            KeyStoreManager keyStore = new KeyStoreManager(app);
            keyStore.initialize();
            keyStore.addCertificateEntry(headUnit(5).getCertificate());
        }
        service = startIdxService();
    }

    /** Creates and starts IdxService with the intent with which the application started it. */
    public static ServiceController<IdxService> startIdxService() {
        // Skips the other services the application started and replays IdxService's own start
        // intent. It throws NullPointerException when IdxService was never started, since
        // getNextStartedService then returns null.
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!IdxService.class.getName().equals(started.getComponent().getClassName()));
        // create then startCommand runs onCreate and onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(IdxService.class, started).create().startCommand(0, 1);
    }

    /** Taps the notification, lets the screen it opens (the splash) go on, and opens the next. */
    public static MainActivity openFromNotification(Notification notification) throws Exception {
        // Sending the content intent only records the activity start in the shadow application; it
        // is built by hand below.
        notification.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The tap intent may be implicit, so its component is resolved through the package manager
        // before the class is loaded by name.
        tap.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tap, 0).getComponentInfo().getComponentName());
        Robolectric.buildActivity(Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap).setup().windowFocusChanged(true);
        Intent next = null;
        // Up to 100 rounds of 100 ms of main-looper time, about 10 simulated seconds, wait for the
        // splash to start another activity. If none starts, next stays null.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Links the head unit, paired beforehand, to the port that IdxService stores. */
    private void connect(IdxHeadUnit headUnit) throws Exception {
        // The lambda lets the head unit read the port when it connects, not now; connect must
        // return true within the 5000 timeout.
        assertTrue(headUnit.connect(() -> IdxPortAccessor.getIdxPort(app), 5000));
    }

    private static boolean isConnected() {
        // No sticky IdxConnectedState has been posted before the first connection, which counts as
        // not connected.
        IdxConnectedState state = EventBus.getDefault().getStickyEvent(IdxConnectedState.class);
        return state != null && state.isConnected();
    }

    private Notification awaitNotification(int id) throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls the shadow NotificationManager until a notification with this id is posted, then
        // returns it.
        await(() -> shadowOf(notifications).getNotification(id) != null);
        return shadowOf(notifications).getNotification(id);
    }

    /** Signs in to the cloud and links a head unit paired beforehand. */
    private IdxHeadUnit signInAndConnect() throws Exception {
        // Idling the main looper runs the work the session creation posted, before the service
        // starts.
        NavCloudHelper.getInstance(app).startNavCloudSessionCreation(new AuthenticationManager().logon("ann@example.com", "secret"));
        shadowOf(Looper.getMainLooper()).idle();
        // This makes one head unit for the certificate; the next one made is the one connected.
        startIdxServicePaired(true);
        IdxHeadUnit headUnit = headUnit(5);
        connect(headUnit);
        return headUnit;
    }

    /** The head unit's IDX version, asked twice so that the phone has taken the answer to its own question. */
    private static int phoneVersion(IdxHeadUnit headUnit) throws Exception {
        // The first reply is discarded and the second returned.
        headUnit.requestVersion();
        headUnit.nextPhoneVersion(5000);
        headUnit.requestVersion();
        return headUnit.nextPhoneVersion(5000);
    }

    @Test
    public void anUnknownHeadUnitConnectsOnceAccepted_thenWithNoPrompt() throws Exception {
        // Without stored pairing the connection waits for approval, so it runs on another thread
        // while the test answers the prompt.
        startIdxServicePaired(false);
        IdxHeadUnit headUnit = headUnit(5);
        Future<Boolean> connected = CompletableFuture.supplyAsync(() -> {
            try {
                return headUnit.connect(() -> IdxPortAccessor.getIdxPort(app), 10000);
            } catch (InterruptedException e) {
                return false;
            }
        });
        // Notification 68 is the pairing prompt, and its text must include the head unit's
        // verification code.
        Notification prompt = awaitNotification(68);
        assertTrue(prompt.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(headUnit.verificationCode()));
        // The first action accepts the pairing; idling the main looper runs the acceptance so the
        // waiting connect returns true.
        prompt.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connected.get());
        await(() -> isConnected());

        // After the first unit leaves, a new unit with the same certificate connects, and no
        // prompt with id 68 is posted, since the certificate is now stored.
        headUnit.close();
        await(() -> !isConnected());
        connect(headUnit(5));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(68));
    }

    @Test
    public void aMatchingHeadUnitStays_anotherVersionShowsTheMismatchAndIsDropped() throws Exception {
        startIdxServicePaired(true);
        // MainActivity is running so that the mismatch dialog has a screen to show on.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IdxHeadUnit matching = headUnit(5);
        connect(matching);
        assertEquals(5, phoneVersion(matching));
        assertTrue(IDXProtocolVersionChecker.getIdxProtocolMatch(app) && isConnected());
        matching.close();
        await(() -> !isConnected());

        // A version 6 head unit turns the match flag off, is disconnected, and leaves a dialog
        // with the mismatch text.
        connect(headUnit(6));
        await(() -> !IDXProtocolVersionChecker.getIdxProtocolMatch(app) && !isConnected());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.tt_mobile_idx_mismatch), message.getText().toString());
        // The server takes the next head unit.
        connect(headUnit(5));
    }

    @Test
    public void headUnitsFromTheMinimumCompatibleVersionUpMatch() throws Exception {
        startIdxServicePaired(true);
        // Version 2 does not match and version 3 does, so 3 is the lowest version accepted.
        connect(headUnit(2));
        await(() -> !IDXProtocolVersionChecker.getIdxProtocolMatch(app));
        IdxHeadUnit minimum = headUnit(3);
        connect(minimum);
        // Waits for the version exchange to finish before the match flag is read.
        phoneVersion(minimum);
        assertTrue(IDXProtocolVersionChecker.getIdxProtocolMatch(app) && isConnected());
    }

    @Test
    public void theCarPositionIsKeptAndShownOnLeavingTheCar_itsNotificationOpensFindMyCar() throws Exception {
        Preferences.storeBooleanPreference(app, "pref_privacy_agreement_state", true);
        // Collects every NAV_CLOUD_LKCP local broadcast; the last one carries the address and
        // latitude checked later.
        List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("NAV_CLOUD_LKCP"));
        startIdxServicePaired(true);
        IdxHeadUnit headUnit = headUnit(5);
        connect(headUnit);
        // Connected, the controller clears the car's position, and tells the map twice.
        await(() -> broadcasts.size() >= 2);
        // The stored latitude is an integer in millionths of a degree, so 52.35739 is saved as
        // 52357390.
        headUnit.setUserData(new LastKnownCarPosition(new Coordinates(52.35739, 4.88172)));
        await(() -> app.getSharedPreferences("lkcp", 0).getInt("latitude", 0) == 52357390);

        // Disconnecting posts notification 67 and a sticky LastKnownCarPositionWrapper named My
        // car, whose address contains Museumplein, as do the last broadcast and the notification
        // text.
        headUnit.close();
        Notification notification = awaitNotification(67);
        LastKnownCarPositionWrapper car = EventBus.getDefault().getStickyEvent(LastKnownCarPositionWrapper.class);
        assertEquals(new com.obsatro.lbs.sdk.util.Coordinates(52.35739, 4.88172), car.getCoordinates());
        assertEquals("My car", car.getName());
        assertTrue(car.getAddress().contains("Museumplein"));
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals(car.getAddress(), broadcast.getStringExtra("LKCP_ADDR"));
        assertEquals(52.35739, broadcast.getDoubleExtra("LKCP_LAT", 0), 0);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Museumplein"));

        MainActivity main = openFromNotification(notification);
        // MainActivity hands "FindMyCar" to the map, which centres on the car (the phone's place is unknown).
        assertFalse(main.getHomeArguments().containsKey("StartFromNotification"));
        // The map's centre latitude must lie within 1e-4 degrees of the car's.
        assertEquals(52.35739, SearchTestSupport.map(main).getMapView().getCenter().getLat(), 1e-4);
    }

    @Test
    public void aDestinationSetInTheCarReachesTheCloud_oneSentFromThePhoneReachesTheCar() throws Exception {
        IdxHeadUnit headUnit = signInAndConnect();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        headUnit.setUserData(new Destination(new Coordinates(52.37502, 4.8839), "Prinsengracht 267, Amsterdam", 1000));
        EventBus cloud = NavCloudHelper.getInstance(app).getNavCloud().getEventBus();
        // The cloud's sticky ActiveRoute holds the latitude in millionths, so 52.37502 appears as
        // 52375020.
        await(() -> cloud.getStickyEvent(ActiveRoute.class).getRouteData().getDestination() != null);
        assertEquals(52375020, cloud.getStickyEvent(ActiveRoute.class).getRouteData().getDestination().getLatitudeE6());
        CloudSynchronizationManager synchronization = NavCloudHelper.getInstance(app).getCloudSynchronizationManager();
        // The manager keeps the address, and the map places a NAV_CLOUD_DESTINATION marker at the
        // destination.
        assertEquals("Prinsengracht 267, Amsterdam", synchronization.getDestinationAddress());
        assertEquals(new com.obsatro.lbs.sdk.util.Coordinates(52.37502, 4.8839),
                SearchTestSupport.map(main).getMarker(MarkerType.NAV_CLOUD_DESTINATION).get().getLocation());

        // A destination set on the phone must reach the head unit as user data within the 5000
        // timeout.
        synchronization.syncDestinationFromApp(new com.obsatro.lbs.sdk.util.Coordinates(51.50809, -0.12804),
                "Trafalgar Square, London", null);
        Destination sent = (Destination) headUnit.nextUserDataFromPhone(5000);
        assertEquals(51.50809, sent.getCoordinates().getLatitude(), 1e-6);
        assertEquals("Trafalgar Square, London", sent.getAddress());
    }

    @Test
    public void aDestinationClearedInTheCarIsClearedOnThePhone_oneClearedFromTheBalloonIsClearedInTheCar() throws Exception {
        IdxHeadUnit headUnit = signInAndConnect();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventBus cloud = NavCloudHelper.getInstance(app).getNavCloud().getEventBus();
        headUnit.setUserData(new Destination(new Coordinates(52.37502, 4.8839), "Prinsengracht 267, Amsterdam", 1000));
        await(() -> SearchTestSupport.map(main).getMarker(MarkerType.NAV_CLOUD_DESTINATION).isPresent());
        // A Destination with null coordinates and address clears the cloud's destination first,
        // then removes the map's marker.
        headUnit.setUserData(new Destination(null, null, 2000));
        await(() -> cloud.getStickyEvent(ActiveRoute.class).getRouteData().getDestination() == null);
        await(() -> !SearchTestSupport.map(main).getMarker(MarkerType.NAV_CLOUD_DESTINATION).isPresent());

        CloudSynchronizationManager synchronization = NavCloudHelper.getInstance(app).getCloudSynchronizationManager();
        synchronization.syncDestinationFromApp(new com.obsatro.lbs.sdk.util.Coordinates(51.50809, -0.12804), "Trafalgar Square, London", null);
        assertEquals("Trafalgar Square, London", ((Destination) headUnit.nextUserDataFromPhone(5000)).getAddress());
        // The phone's destination brings the marker back before its balloon is used.
        await(() -> SearchTestSupport.map(main).getMarker(MarkerType.NAV_CLOUD_DESTINATION).isPresent());
        GenericPointMarker destination = SearchTestSupport.map(main).getMarker(MarkerType.NAV_CLOUD_DESTINATION).get();
        // Tapping opens the marker's balloon. Its clear action sends the car a Destination with
        // null coordinates and address, and clears the cloud's destination.
        destination.onTap();
        destination.getBalloonView(main).findViewWithTag(BalloonAction.CLEAR_DESTINATION).performClick();
        Destination cleared = (Destination) headUnit.nextUserDataFromPhone(5000);
        assertNull(cleared.getCoordinates());
        assertNull(cleared.getAddress());
        assertNull(cloud.getStickyEvent(ActiveRoute.class).getRouteData().getDestination());
    }
}
