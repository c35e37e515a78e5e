/*
 * Builds a bar in code from a summary text and a send-to-car button. show formats a route's
 * length, its rounded-up travel time and its arrival into the summary and makes the bar visible;
 * hide takes it out of the layout. The button is enabled only when a destination is set and it
 * differs from the destination the synchronization manager reports. Clicking sends the destination
 * through the MapViewModel and then rechecks that state, which is also rechecked on every
 * destination or route update.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.UnitFormatHelper;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

/**
 * The bar under the map while a route is shown: the route's length, travel time and arrival, and
 * the shortcut button that sends the route's
 * destination to the car; the button is off while that destination is already the one sent.
 */
public class TrafficInformationBar extends LinearLayout {
    private static final int SECONDS_PER_MINUTE = 60;
    private static final int MINUTES_PER_HOUR = 60;

    private final TextView mSummary;
    private final Button mShortcutButton;
    private MapViewModel mMapViewModel;
    private Coordinates mDestination;
    private String mDestinationAddress;

    public TrafficInformationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSummary = new TextView(context);
        // Zero width with weight 1 lets the summary take all the width the button leaves free.
        addView(mSummary, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mShortcutButton = new Button(context);
        mShortcutButton.setText(R.string.tt_mobile_balloon_send_to_car);
        mShortcutButton.setOnClickListener(v -> {
            mMapViewModel.sendDestination(mDestination, mDestinationAddress);
            updateShortcutButtonState();
        });
        addView(mShortcutButton);
        // No destination is set yet, so the button starts out disabled.
        updateShortcutButtonState();
    }

    public void setMapViewModel(MapViewModel mapViewModel) {
        mMapViewModel = mapViewModel;
    }

    public void updateShortcutButtonData(Coordinates destination, String destinationAddress) {
        mDestination = destination;
        mDestinationAddress = destinationAddress;
        updateShortcutButtonState();
    }

    public void updateShortcutButtonState() {
        boolean sent = false;
        // Without a view model or a synchronization manager, the destination counts as not sent,
        // so the button stays enabled whenever a destination exists.
        if (mDestination != null && mMapViewModel != null && mMapViewModel.getSynchronizationManager() != null) {
            Optional<Coordinates> cloudDestination = mMapViewModel.getSynchronizationManager().getDestination();
            sent = cloudDestination.isPresent() && cloudDestination.get().equals(mDestination);
        }
        mShortcutButton.setEnabled(mDestination != null && !sent);
    }

    public void show(CalculateRouteResponse route) {
        // Ceiling division: 61 s becomes (61 + 59) / 60 = 2 minutes, 60 s stays 1 minute, and 0 s
        // gives 0.
        int minutes = (route.getTravelTimeInSeconds() + SECONDS_PER_MINUTE - 1) / SECONDS_PER_MINUTE;
        // Under an hour only minutes are shown; 125 minutes is shown as 2 hours and 5 minutes.
        String travelTime = minutes < MINUTES_PER_HOUR
                ? getContext().getString(R.string.tt_mobile_route_time_minutes, minutes)
                : getContext().getString(R.string.tt_mobile_route_time_hours, minutes / MINUTES_PER_HOUR,
                minutes % MINUTES_PER_HOUR);
        String arrival = UnitFormatHelper.formatArrivalDate(route.getDepartureTime(), route.getArrivalTime())
                + UnitFormatHelper.getEta(getContext(), route.getArrivalTime());
        mSummary.setText(getContext().getString(R.string.tt_mobile_route_summary,
                UnitFormatHelper.getDistanceForUserPreference(getContext(), route.getLengthInMeters()),
                travelTime, arrival));
        updateShortcutButtonState();
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
