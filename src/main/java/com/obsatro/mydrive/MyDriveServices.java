package com.obsatro.mydrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.obsatro.mydrive.commons.Constants;
import com.obsatro.mydrive.managers.LocationManager;
import com.obsatro.mydrive.managers.LocationManagerImpl;
import com.obsatro.mydrive.managers.RouteManager;

/**
 * The app's shared services, the same whichever context they are reached from: its settings,
 * its in-app broadcasts, the route and the device's location.
 */
public class MyDriveServices {
    private final Context mAppContext;

    public MyDriveServices(Context context) {
        mAppContext = context.getApplicationContext();
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public SharedPreferences getSharedPreferences() {
        return mAppContext.getSharedPreferences(Constants.SHARED_PREF, Context.MODE_PRIVATE);
    }

    /** Receives the app's local broadcasts of the given action. */
    public void registerReceiver(String action, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(mAppContext).registerReceiver(receiver, new IntentFilter(action));
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(receiver);
    }

    public RouteManager getRouteManager() {
        return RouteManager.getInstance(mAppContext);
    }

    public LocationManager getLocationManager() {
        return new LocationManagerImpl(mAppContext);
    }
}
