package com.obsatro.mydrive.applink;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.obsatro.mydrive.commons.EventBusNames;
import com.obsatro.mydrive.commons.data.UserPreferences;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import headunit.ApplinkHeadUnit;
import nl.nspyre.commons.eventbus.StickyEventBusRegistry;
import nl.nspyre.commons.service.Container;

/** Shared by the applink tests: the app's state at start, and the head unit on the Bluetooth link. */
public final class ApplinkTestSupport {
    private ApplinkTestSupport() {
    }

    /**
     * Puts a fresh "ModelEventBus" in place, as the app's start does (DataModelRegistry), clears
     * the sticky events and preferences of earlier tests, and turns Bluetooth on.
     */
    public static void setUpApp() {
        StickyEventBusRegistry.unregister(EventBusNames.MODEL);
        StickyEventBusRegistry.register(EventBusNames.MODEL);
        EventBus.getDefault().removeAllStickyEvents();
        UserPreferences.resetForTests();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Turns Bluetooth on or off, with the broadcast the system sends. */
    public static void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    /** Runs the main looper until the condition holds; the applink's queues run on threads of their own. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("Timed out");
    }

    /** The service's running chain, or null. */
    public static Container container(ApplinkService service) throws Exception {
        return ReflectionHelpers.getField(service, "container");
    }

    /** The server socket on which the chain's SPP server waits for the head unit, or null. */
    public static BluetoothServerSocket serverSocket(ApplinkService service) throws Exception {
        Container container = container(service);
        CommunicationDevice device = container == null ? null : container.getService(CommunicationDevice.class);
        return device == null ? null : (BluetoothServerSocket) ReflectionHelpers.getField(device, "mServerSocket");
    }

    /** A head unit linked to the service's SPP server, once that waits. */
    public static ApplinkHeadUnit connectHeadUnit(ApplinkService service) throws Exception {
        await(() -> serverSocket(service) != null);
        ShadowBluetoothServerSocket server = Shadow.extract(serverSocket(service));
        BluetoothSocket socket = server.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        ShadowBluetoothSocket link = Shadow.extract(socket);
        return new ApplinkHeadUnit(link.getOutputStreamSink(), link.getInputStreamFeeder());
    }
}
