/*
 * Holds the device name that BluetoothClientActivator matches; a null name makes it take the first
 * paired device.
 */
package com.obsatro.mydrive.communication.activator;

public class BluetoothClientConfiguration {
    private final String mDeviceName;

    public BluetoothClientConfiguration(final String deviceName) {
        this.mDeviceName = deviceName;
    }

    public String getDeviceName() {
        return mDeviceName;
    }
}
