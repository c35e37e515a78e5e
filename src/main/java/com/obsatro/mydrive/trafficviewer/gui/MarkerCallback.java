package com.obsatro.mydrive.trafficviewer.gui;

import com.obsatro.mydrive.trafficviewer.map.markers.GenericPointMarker;

/**
 * The map screen, as its markers tell it what the user did with them.
 */
public interface MarkerCallback {
    /** The user tapped the marker. */
    void markerTapped(GenericPointMarker marker);

    /** The destination was sent, so the send-to-car buttons change. */
    void updateSendDestinationButtonsState();
}
