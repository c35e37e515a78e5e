package com.obsatro.mydrive.trafficviewer.gui;

import android.content.Context;

/**
 * The map's centre before it knows any other; the app's start hands it the context and the
 * geocoding key to look it up with.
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
