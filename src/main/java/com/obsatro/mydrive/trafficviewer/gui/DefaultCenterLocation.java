package com.obsatro.mydrive.trafficviewer.gui;

import android.content.Context;

/**
 * The map's centre before it knows any other: it is looked up with the geocoding key given at
 * the app's start.
 */
public enum DefaultCenterLocation {
    INSTANCE;

    private Context mAppContext;
    private String mGeocodeKey;

    public synchronized void initCenterLocation(Context appContext, String geocodeKey) {
        mAppContext = appContext;
        mGeocodeKey = geocodeKey;
    }
}
