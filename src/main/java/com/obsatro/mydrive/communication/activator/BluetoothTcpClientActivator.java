/*
 * Opens an async TCP client on activation and closes it on deactivation. The client uses the host
 * and port from the consumed configuration and a queue obtained from the registry under this
 * class. Unlike the server activators it subscribes no listener, so a closed connection is not
 * reopened here.
 */
package com.obsatro.mydrive.communication.activator;

import com.obsatro.mydrive.communication.Communication;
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
@Log(tag = "BluetoothTcpClientActivator")
public class BluetoothTcpClientActivator {

    //## Consumes variables
    @Consumes
    public NamedQueueRegistry queueRegistry;
    @Consumes
    public BluetoothTcpClientConfiguration configuration;
    @Consumes
    public Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    @Produces
    public Communication mCommunication = new Communication();

    //## Produces variables
    @Produces
    public CommunicationDevice tcpClient;

    //## Specific Logic
    @Activate
    public void start() {
        NamedQueue queue = queueRegistry.obtain(BluetoothTcpClientActivator.class);

        // A new client is created on each activation, replacing any instance left in the produced
        // field.
        this.tcpClient = mCommunication.createAsyncTcpClient(queue, this.uncaughtExceptionHandler, this.configuration.getHost(), this.configuration.getPort());
        this.tcpClient.open();
    }

    @Deactivate
    public void stop() {
        this.tcpClient.close();
    }
}
