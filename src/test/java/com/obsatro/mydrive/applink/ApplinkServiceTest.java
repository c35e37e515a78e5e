/*
 * Exercises the chain that ApplinkService keeps in its container field, against Robolectric's
 * Bluetooth shadows. Each test starts the service through start(), which keeps the controller so
 * that tearDown can destroy the service and wait for the container to clear. A test that destroys
 * the service itself sets the controller to null so it is not destroyed twice. Changes reach the
 * service through broadcasts, preferences, intents and the model bus, and are observed by polling
 * the container and its server socket through reflection.
 */
package com.obsatro.mydrive.applink;

import static com.obsatro.mydrive.applink.ApplinkTestSupport.await;
import static com.obsatro.mydrive.applink.ApplinkTestSupport.connectHeadUnit;
import static com.obsatro.mydrive.applink.ApplinkTestSupport.container;
import static com.obsatro.mydrive.applink.ApplinkTestSupport.serverSocket;
import static com.obsatro.mydrive.applink.ApplinkTestSupport.setBluetooth;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obsatro.mydrive.commons.EventBusNames;
import com.obsatro.mydrive.commons.data.UserPreferences;
import com.obsatro.mydrive.commons.events.DisconnectCommunicationPeerCommand;
import com.obsatro.mydrive.commons.events.ConnectedState;
import com.obsatro.mydrive.commons.events.PndConnectionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.concurrent.atomic.AtomicReference;

import headunit.ApplinkHeadUnit;
import nl.nspyre.commons.eventbus.StickyEventBusRegistry;

@RunWith(RobolectricTestRunner.class)
public class ApplinkServiceTest {
    /**
     * Set by start(); null when no service from this test is live, and tearDown then does nothing.
     */
    private ServiceController<ApplinkService> controller;

    @Before
    public void setUp() {
        // Gives each test a fresh model bus, cleared preferences and Bluetooth on, since this
        // state is static and outlives a single test.
        ApplinkTestSupport.setUpApp();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            ApplinkService service = controller.destroy().get();
            // destroy() only begins the stop and the chain is taken down later, so the next test
            // could otherwise meet a chain that is still running.
            await(() -> container(service) == null);
        }
    }

    private ApplinkService start() {
        // Only create() is called; no start command or bind is issued here.
        controller = Robolectric.buildService(ApplinkService.class).create();
        return controller.get();
    }

    @Test
    public void chainFollowsBluetoothAndConnectivityTypeAndStopsWithTheService() throws Exception {
        ApplinkService service = start();
        UserPreferences preferences = UserPreferences.getInstance(RuntimeEnvironment.getApplication());
        // With Bluetooth on from setUp, the chain comes up by itself after create and ends with
        // the SPP server waiting.
        await(() -> serverSocket(service) != null);
        setBluetooth(false);
        await(() -> container(service) == null);
        setBluetooth(true);
        await(() -> serverSocket(service) != null);
        // Wi-Fi is not considered by the checker, so WIFI stops the chain as OFF does.
        preferences.setConnectivityType(UserPreferences.ConnectivityType.WIFI);
        await(() -> container(service) == null);
        preferences.setConnectivityType(UserPreferences.ConnectivityType.BLUETOOTH);
        ApplinkHeadUnit headUnit = connectHeadUnit(service);
        // Destroying while a head unit is linked must close that link as well as clear the
        // container; both are checked together below.
        controller.destroy();
        // Cleared so tearDown does not destroy the service a second time.
        controller = null;
        await(() -> container(service) == null && headUnit.isLinkClosed());
    }

    @Test
    public void chainThatCannotBeBuiltIsReportedToTheBoundClient() throws Exception {
        // The default adapter now reports that Bluetooth is not supported, which is what makes
        // building the chain fail.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ApplinkService service = start();
        ApplinkBinder binder = (ApplinkBinder) service.onBind(new Intent(RuntimeEnvironment.getApplication(), ApplinkService.class));
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The listener records each throwable it is given, and any non-null value ends the wait
        // below.
        binder.setApplinkFailedListener(failure::set);
        // As the checker calls it: this phone has no Bluetooth, so the Bluetooth chain cannot be built.
        service.shouldStartApplink();
        await(() -> failure.get() != null);
        assertNull(container(service));
    }

    @Test
    public void disconnectIntentAndCommandDropTheHeadUnitsLink() throws Exception {
        ApplinkService service = start();
        ApplinkHeadUnit headUnit = connectHeadUnit(service);
        awaitConnected();
        assertTrue(StickyEventBusRegistry.get(EventBusNames.MODEL).getStickyEvent(ConnectedState.class).isConnected());
        // startCommand delivers ACTION_DISCONNECT as a started intent, with flags 0 and start id
        // 1.
        controller.withIntent(new Intent(ApplinkService.ACTION_DISCONNECT)).startCommand(0, 1);
        await(headUnit::isLinkClosed);
        // The disconnect shows on the model bus as a sticky ConnectedState that is no longer
        // connected.
        await(() -> !StickyEventBusRegistry.get(EventBusNames.MODEL).getStickyEvent(ConnectedState.class).isConnected());
        // The server waits for the head unit again; the command on the model bus drops it too.
        ApplinkHeadUnit again = connectHeadUnit(service);
        awaitConnected();
        StickyEventBusRegistry.get(EventBusNames.MODEL).post(new DisconnectCommunicationPeerCommand());
        await(again::isLinkClosed);
    }

    @Test
    public void stopRightAfterStartLeavesNoChainRunning() throws Exception {
        // Bluetooth is off before the service starts, so the chain does not come up on its own;
        // only the two explicit calls below start and stop it.
        setBluetooth(false);
        ApplinkService service = start();
        service.shouldStartApplink();
        service.shouldStopApplink();
        // A condition that is already true still idles the main looper once, so work posted by the
        // start and stop calls has run before the container is checked.
        await(() -> true);
        assertNull(container(service));
    }

    /**
     * Waits until the sticky PndConnectionState reports ENABLED_CONNECTED, which happens once the
     * head unit's link is up.
     */
    private static void awaitConnected() throws Exception {
        await(() -> StickyEventBusRegistry.get(EventBusNames.MODEL).getStickyEvent(PndConnectionState.class).getState()
                == PndConnectionState.ConnectionState.ENABLED_CONNECTED);
    }
}
