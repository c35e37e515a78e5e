/*
 * Runs a single-connection Bluetooth SPP server that reopens itself whenever its connection
 * closes, until the component is deactivated. start builds the server with both the server and the
 * listen name/UUID pairs, subscribes the restart listener and opens it. stop raises mShouldStop
 * before unsubscribing and closing, so the listener does not reopen what stop shuts down.
 */
package com.obsatro.mydrive.communication.activator;

import com.obsatro.mydrive.communication.BluetoothConstants;
import com.obsatro.mydrive.communication.Communication;
import com.obsatro.mydrive.communication.helpers.EmptyCommunicationSubscription;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;

import nl.nspyre.commons.logging.Log;
import nl.nspyre.commons.logging.Logger;
import nl.nspyre.commons.service.annotation.Activate;
import nl.nspyre.commons.service.annotation.Component;
import nl.nspyre.commons.service.annotation.Consumes;
import nl.nspyre.commons.service.annotation.Deactivate;
import nl.nspyre.commons.service.annotation.Produces;
import nl.nspyre.commons.threading.NamedQueue;
import nl.nspyre.commons.threading.NamedQueueRegistry;

@Component
@Log(tag = "BluetoothServerActivator")
public class BluetoothServerActivator {

    //## Consumes variables
    @Consumes
    public NamedQueueRegistry queueRegistry;
    @Consumes
    public Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    @Produces
    public Communication mCommunication = new Communication();

    //## Produces variables
    @Produces
    public CommunicationDevice bluetoothServer;

    /**
     * Volatile so that the value written by start and stop is seen by the connection callback,
     * whatever thread delivers it.
     */
    private volatile boolean mShouldStop = false;

    // Restarts the server when the connection closes unless a stop was requested
    private final CommunicationDevice.CommunicationSubscription mConnectionListener = new EmptyCommunicationSubscription() {
        @Override
        public void connectionClosed() {
            if (!BluetoothServerActivator.this.mShouldStop) {
                Logger.d("Connection to BT CommunicationDevice has been closed. Restart it.");
                // Closing before reopening resets the server. The same instance is reused, so the
                // produced field keeps pointing at the live server.
                bluetoothServer.close();
                bluetoothServer.open();
            }
        }
    };


    //## Specific Logic
    @Activate
    public void start() {
        // Cleared here so that after an earlier stop, the next activation again restarts the
        // server on connection loss.
        this.mShouldStop = false;

        NamedQueue queue = queueRegistry.obtain(BluetoothServerActivator.class);

        Logger.i("Creating BT SPP server");
        bluetoothServer = mCommunication.createAsyncBluetoothSingleConnectionSppServer(uncaughtExceptionHandler,
                BluetoothConstants.BT_SERVER_NAME,
                BluetoothConstants.BT_MYDRIVE_UUID,
                BluetoothConstants.BT_LISTEN_NAME,
                BluetoothConstants.BT_LISTEN_UUID,
                queue);
        this.bluetoothServer.subscribe(mConnectionListener);
        this.bluetoothServer.open();
    }

    @Deactivate
    public void stop() {

        // Set before close so that a connectionClosed raised while closing sees the flag and skips
        // the restart.
        this.mShouldStop = true;
        this.bluetoothServer.unsubscribe(mConnectionListener);
        this.bluetoothServer.close();
    }
}
