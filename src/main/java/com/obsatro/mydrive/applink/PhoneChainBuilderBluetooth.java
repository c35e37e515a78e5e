package com.obsatro.mydrive.applink;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.obsatro.mydrive.communication.activator.BluetoothServerActivator;

import nl.nspyre.commons.service.Container;

/**
 * The applink chain over Bluetooth: the head unit links through the SPP server of
 * BluetoothServerActivator. A phone without Bluetooth cannot have it.
 */
public class PhoneChainBuilderBluetooth extends PhoneChainBuilder {
    public PhoneChainBuilderBluetooth(Context context, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        super(context, uncaughtExceptionHandler);
    }

    @Override
    protected boolean configure(Container container) {
        return BluetoothAdapter.getDefaultAdapter() != null && configure(container, new BluetoothServerActivator());
    }
}
