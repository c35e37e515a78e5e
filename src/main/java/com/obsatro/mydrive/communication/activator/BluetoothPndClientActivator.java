/*
 * Opens an async file descriptor client on activation and closes it on deactivation. The client
 * uses a queue obtained from the registry under this class and the file path from the consumed
 * configuration. Between those two calls the produced field exposes the client.
 */
package com.obsatro.mydrive.communication.activator;

import com.obsatro.mydrive.communication.Communication;
import com.obsatro.mydrive.communication.interfaces.BluetoothFileDescriptorConfiguration;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;

import nl.nspyre.commons.logging.Log;
import nl.nspyre.commons.service.annotation.Activate;
import nl.nspyre.commons.service.annotation.Component;
import nl.nspyre.commons.service.annotation.Consumes;
import nl.nspyre.commons.service.annotation.Deactivate;
import nl.nspyre.commons.service.annotation.Produces;
import nl.nspyre.commons.threading.NamedQueue;
import nl.nspyre.commons.threading.NamedQueueRegistry;

@Component
@Log(tag = "BluetoothPndClientActivator")
public class BluetoothPndClientActivator {

    //## Consumes Variables
    @Consumes
    public NamedQueueRegistry queueRegistry;
    @Consumes
    public Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    @Consumes
    public BluetoothFileDescriptorConfiguration configuration;

    @Produces
    public Communication mCommunication = new Communication();

    //## Produces variables
    @Produces
    public CommunicationDevice fileDescriptorClient;

    //## Specific Logic
    @Activate
    public void start() {
        NamedQueue queue = queueRegistry.obtain(BluetoothPndClientActivator.class);

        // A new client is created on every activation, so after a stop and start the produced
        // field points to a fresh instance.
        this.fileDescriptorClient = mCommunication.createAsyncFileDescriptorClient(queue, uncaughtExceptionHandler, configuration.getFilePath());
        this.fileDescriptorClient.open();
    }

    @Deactivate
    public void stop() {
        this.fileDescriptorClient.close();
    }
}
