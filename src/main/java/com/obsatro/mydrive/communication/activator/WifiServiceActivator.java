/*
 * Runs the async WiFi service and restarts it whenever its connection closes, until deactivation.
 * start clears mShouldClose, creates the service with a queue obtained for this class and the
 * consumed Context, subscribes the restart listener and opens it. stop sets the flag, unsubscribes
 * and closes, in that order, so the close it triggers is not turned back into an open.
 */
package com.obsatro.mydrive.communication.activator;

import android.content.Context;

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
@Log(tag = "WifiServiceActivator")
public class WifiServiceActivator {

    //## Consumes Variables
    @Consumes
    public NamedQueueRegistry queueRegistry;
    @Consumes
    public Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    @Consumes
    public Context context;

    @Produces
    public Communication mCommunication = new Communication();

    //## Produces Variables
    @Produces
    public CommunicationDevice wifiService;

    /**
     * Volatile so that a stop request is seen by the subscription callback, whatever thread it
     * runs on.
     */
    private volatile boolean mShouldClose = false;
    // Restarts the service when the connection closes unless a stop was requested
    final CommunicationDevice.CommunicationSubscription mSubscription = new EmptyCommunicationSubscription() {
        @Override
        public void connectionClosed() {
            if (!WifiServiceActivator.this.mShouldClose) {
                Logger.d("Connection to WiFi CommunicationDevice has been closed. Restart it.");
                Logger.d("async: requesting WiFi service to close");
                // Close and then open on the same service, so the produced field stays valid
                // across restarts.
                wifiService.close();
                Logger.d("async: requesting WiFi service to open");
                wifiService.open();
            }
        }
    };


    //## Specific Logic
    @Activate
    public void start() {
        mShouldClose = false;
        NamedQueue queue = this.queueRegistry.obtain(WifiServiceActivator.class);

        Logger.i("Creating WiFi Server");
        wifiService = mCommunication.createAsyncWifiService(queue, context, uncaughtExceptionHandler);
        wifiService.subscribe(mSubscription);
        wifiService.open();
    }

    @Deactivate
    public void stop() {
        // This must come before close: a connectionClosed fired during the close reads the flag
        // and then skips the restart.
        mShouldClose = true;
        wifiService.unsubscribe(mSubscription);
        wifiService.close();
    }
}
