/*
 * Reads connectivity from NetworkManager and posts it as a sticky NetworkConnectionState, once on
 * start and again on each callback. A post is skipped when the bus already holds an equal state.
 */
package com.obsatro.mydrive.commons.models;

import android.content.Context;

import com.obsatro.commons.NetworkManager;
import com.obsatro.mydrive.commons.events.NetworkConnectionState;

import nl.nspyre.commons.eventbus.StickyEventBus;

/**
 * Posts the phone's NetworkConnectionState on the model bus when it starts and on each change.
 */
public class NetworkConnectionModel {
    private final NetworkManager mNetworkManager;
    private final StickyEventBus mEventBus;

    public NetworkConnectionModel(Context context, StickyEventBus eventBus) {
        mNetworkManager = new NetworkManager(context.getApplicationContext());
        mEventBus = eventBus;
    }

    public void start() {
        mNetworkManager.register(this::postState);
        // Registering posts nothing by itself; this call puts a state on the bus from the start.
        postState();
    }

    public void stop() {
        mNetworkManager.release();
    }

    private void postState() {
        NetworkConnectionState state = new NetworkConnectionState(mNetworkManager.isNetworkConnected());
        // Before any post the sticky event is null, which equals never matches, so the first state
        // always goes out.
        if (!state.equals(mEventBus.getStickyEvent(NetworkConnectionState.class))) {
            mEventBus.post(state);
        }
    }
}
