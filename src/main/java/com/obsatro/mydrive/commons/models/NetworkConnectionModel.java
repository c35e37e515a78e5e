package com.obsatro.mydrive.commons.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obsatro.mydrive.commons.events.NetworkConnectionState;

import nl.nspyre.commons.eventbus.StickyEventBus;

/**
 * Posts the phone's NetworkConnectionState on the model bus when it starts and on each change.
 */
public class NetworkConnectionModel {
    private final Context mContext;
    private final StickyEventBus mEventBus;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            postState();
        }
    };

    public NetworkConnectionModel(Context context, StickyEventBus eventBus) {
        mContext = context.getApplicationContext();
        mEventBus = eventBus;
    }

    public void start() {
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        postState();
    }

    public void stop() {
        mContext.unregisterReceiver(mReceiver);
    }

    private void postState() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        NetworkConnectionState state = new NetworkConnectionState(network != null && network.isConnected());
        if (!state.equals(mEventBus.getStickyEvent(NetworkConnectionState.class))) {
            mEventBus.post(state);
        }
    }
}
