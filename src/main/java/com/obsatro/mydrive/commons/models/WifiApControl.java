package com.obsatro.mydrive.commons.models;

import android.net.wifi.WifiManager;

import nl.nspyre.commons.logging.Logger;

/**
 * The phone's Wi-Fi hotspot, which the platform keeps out of its public API.
 */
public class WifiApControl {
    /** Broadcast when the hotspot turns on or off. */
    public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";

    private final WifiManager mWifiManager;

    public WifiApControl(WifiManager wifiManager) {
        mWifiManager = wifiManager;
    }

    /** True when the hotspot is on; false also when the platform does not tell. */
    public boolean isWifiApEnabled() {
        try {
            return (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(mWifiManager);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Logger.w(e, "Cannot read the hotspot state");
            return false;
        }
    }
}
