/*
 * Inflates the no-network layout and wires its action button to dismiss the screen. Between resume
 * and pause it listens on the model event bus for connection-state events, and a connected state
 * dismisses it through the listener the base class holds.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.common.eventbus.Subscribe;
import com.obsatro.mydrive.commons.EventBusNames;
import com.obsatro.mydrive.commons.events.NetworkConnectionState;
import com.obsatro.mydrive.gui.fragments.error.ErrorBaseFragment;
import com.obsatro.mydrive.trafficviewer.R;

import nl.nspyre.commons.eventbus.StickyEventBusRegistry;

/**
 * Shown in place of the map while the phone has no network; it goes away when the network is
 * back, or when the user asks to try again.
 */
public class NoNetworkErrorFragment extends ErrorBaseFragment {
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.error_no_network, container, false);
        setActionButtonListener((Button) rootView.findViewById(R.id.error_btn_action));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so a paused screen hears no connection changes; onPause
        // undoes this before pausing.
        StickyEventBusRegistry.get(EventBusNames.MODEL).register(this);
    }

    @Override
    public void onPause() {
        StickyEventBusRegistry.get(EventBusNames.MODEL).unregister(this);
        super.onPause();
    }

    @Subscribe
    public void networkConnectionStateChanged(NetworkConnectionState state) {
        if (state.isConnected()) {
            // The dismissal is posted to the UI thread and checked there again, because the
            // fragment may have paused between the event and the posted run.
            getActivity().runOnUiThread(() -> {
                if (isResumed()) {
                    mDismissibleListener.onDismissAction();
                }
            });
        }
    }

    @Override
    protected void setActionButtonListener(Button button) {
        // Trying again dismisses the screen at once, just as the network coming back does, without
        // checking the connection first.
        button.setOnClickListener(v -> mDismissibleListener.onDismissAction());
    }
}
