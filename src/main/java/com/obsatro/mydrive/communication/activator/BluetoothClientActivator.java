/*
 * Opens a Bluetooth SPP client to one paired device when the component is activated, and closes it
 * on deactivation. start takes a queue from the consumed registry and chooses a device from the
 * paired set by the configured name. It then creates and opens the async client on BT_LISTEN_UUID,
 * and the produced field exposes that client.
 */
package com.obsatro.mydrive.communication.activator;

import android.bluetooth.BluetoothDevice;

import com.obsatro.mydrive.communication.BluetoothConstants;
import com.obsatro.mydrive.communication.Communication;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;

import java.util.Set;

import nl.nspyre.commons.service.ComponentException;
import nl.nspyre.commons.service.annotation.Activate;
import nl.nspyre.commons.service.annotation.Component;
import nl.nspyre.commons.service.annotation.Consumes;
import nl.nspyre.commons.service.annotation.Deactivate;
import nl.nspyre.commons.service.annotation.Produces;
import nl.nspyre.commons.threading.NamedQueue;
import nl.nspyre.commons.threading.NamedQueueRegistry;

@Component
public class BluetoothClientActivator {

    //## Consumes variables
    @Consumes
    public NamedQueueRegistry queueRegistry;
    @Consumes
    public Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    @Consumes
    public BluetoothClientConfiguration configuration;

    @Produces
    public Communication mCommunication = new Communication();

    //## Produces variables
    @Produces
    public CommunicationDevice bluetoothClient;

    //##Specific Logic
    @Activate
    public void start() {
        NamedQueue queue = queueRegistry.obtain(BluetoothClientActivator.class);

        Set<BluetoothDevice> pairedDevices = this.mCommunication.bluetoothUtils().getPairedDevices();
        BluetoothDevice device = selectDevice(pairedDevices);

        // This is assigned only after selectDevice returns, so when no device matches the field
        // stays unset and the null check in stop skips the close.
        bluetoothClient = mCommunication.createAsyncBluetoothSppClient(uncaughtExceptionHandler, device, BluetoothConstants.BT_LISTEN_UUID, queue);
        bluetoothClient.open();
    }

    //##Util or Logic Methods
    private BluetoothDevice selectDevice(final Set<BluetoothDevice> pairedDevices) {

        String device = null;

        if (this.configuration.getDeviceName() != null) {
            device = this.configuration.getDeviceName();
        }

        // Without a configured name the first paired device is taken
        BluetoothDevice result = null;
        // With a null name, the first device the set's iterator yields is accepted. Otherwise
        // devices with a different name are skipped: with the name "Car" and paired devices Phone
        // and Car, Phone is skipped and Car is returned.
        if (pairedDevices != null) {
            for (BluetoothDevice dev : pairedDevices) {
                if (device != null && !device.equals(dev.getName())) {
                    continue;
                }

                result = dev;
                break;
            }
        }

        // A null or empty paired set, or a set with no matching name, ends here. The exception
        // text holds the configured name, which reads "null" when none was set.
        if (result == null) {
            throw new ComponentException("Device not found: " + this.configuration.getDeviceName());
        }

        return result;
    }

    @Deactivate
    public void stop() {
        if (this.bluetoothClient != null) {
            this.bluetoothClient.close();
        }
    }
}
