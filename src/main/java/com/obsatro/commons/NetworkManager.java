/*
 * Answers connectivity questions from the active network that ConnectivityManager reports, and
 * passes each connectivity broadcast on to every registered listener. The single BroadcastReceiver
 * is registered on the first register call and stays registered until release, which also drops
 * all listeners. unregister only removes a listener and leaves the receiver registered, even with
 * no listeners left.
 */
package com.obsatro.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the phone has a network connection, whether it is Wi-Fi, and tells its listeners
 * when the connectivity changes.
 */
public class NetworkManager {
    public interface IConnectivityChangedListener {
        void onConnectivityChanged();
    }

    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;
    /**
     * Copy-on-write, so onReceive iterates a snapshot and a listener may unregister itself inside
     * its callback without a ConcurrentModificationException.
     */
    private final List<IConnectivityChangedListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Read and written only under the object's lock in register and release. This keeps the
     * receiver registered at most once and unregistered only while it is registered, since
     * unregisterReceiver throws IllegalArgumentException otherwise.
     */
    private boolean mReceiverRegistered;

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (IConnectivityChangedListener listener : mListeners) {
                listener.onConnectivityChanged();
            }
        }
    };

    public NetworkManager(Context context) {
        mContext = context;
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isNetworkConnected() {
        NetworkInfo network = mConnectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public boolean isWifiNetworkAvailable() {
        NetworkInfo network = mConnectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public synchronized void register(IConnectivityChangedListener listener) {
        mListeners.add(listener);
        if (!mReceiverRegistered) {
            mContext.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mReceiverRegistered = true;
        }
    }

    public void unregister(IConnectivityChangedListener listener) {
        mListeners.remove(listener);
    }

    /** Done with it: stops watching the connectivity. */
    public synchronized void release() {
        mListeners.clear();
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mConnectivityReceiver);
            mReceiverRegistered = false;
        }
    }
}
