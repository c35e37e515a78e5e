package com.obsatro.mydrive.communication.helpers;

import android.bluetooth.BluetoothAdapter;

/**
 * The phone's Bluetooth radio.
 */
public class BluetoothUtils {
    /** True when the phone has Bluetooth and it is on. */
    public boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
