package com.obsatro.mydrive.communication;

import com.obsatro.mydrive.commons.EventBusNames;
import com.obsatro.mydrive.commons.events.ConnectedState;
import com.obsatro.mydrive.commons.events.PndConnectionState;
import com.obsatro.mydrive.commons.events.PndConnectionState.ConnectionState;
import com.obsatro.mydrive.communication.helpers.EmptyCommunicationSubscription;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;

import nl.nspyre.commons.eventbus.StickyEventBus;
import nl.nspyre.commons.eventbus.StickyEventBusRegistry;
import nl.nspyre.commons.service.annotation.Activate;
import nl.nspyre.commons.service.annotation.Component;
import nl.nspyre.commons.service.annotation.Consumes;
import nl.nspyre.commons.service.annotation.Deactivate;

/**
 * Posts the head unit's link state on the "ModelEventBus": not connected while the chain waits for
 * the head unit, connected while the link is open, and, when the chain stops, Bluetooth disabled
 * if the radio is off. With it goes whether the phone is connected to the head unit
 * (ConnectedState), which the IDX bridge and the map follow.
 */
@Component
public class PndConnectionStateProducer {
    @Consumes
    public CommunicationDevice communicationDevice;
    @Consumes
    public Communication communication;

    private final CommunicationDevice.CommunicationSubscription mSubscription = new EmptyCommunicationSubscription() {
        @Override
        public void connectionOpened() {
            post(ConnectionState.ENABLED_CONNECTED);
        }

        @Override
        public void connectionClosed() {
            post(ConnectionState.ENABLED_NOT_CONNECTED);
        }
    };

    @Activate
    public void start() {
        communicationDevice.subscribe(mSubscription);
        post(ConnectionState.ENABLED_NOT_CONNECTED);
    }

    @Deactivate
    public void stop() {
        communicationDevice.unsubscribe(mSubscription);
        post(communication.bluetoothUtils().isEnabled() ? ConnectionState.ENABLED_NOT_CONNECTED : ConnectionState.BT_DISABLED);
    }

    private static void post(ConnectionState state) {
        final StickyEventBus bus = StickyEventBusRegistry.get(EventBusNames.MODEL);
        bus.post(new ConnectedState(state == ConnectionState.ENABLED_CONNECTED));
        bus.post(new PndConnectionState(state));
    }
}
