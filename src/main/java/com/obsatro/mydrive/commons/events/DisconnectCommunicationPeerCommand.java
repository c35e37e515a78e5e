package com.obsatro.mydrive.commons.events;

/**
 * Asks, on the "ModelEventBus", that the link to the car's head unit be dropped.
 */
public class DisconnectCommunicationPeerCommand {
}
