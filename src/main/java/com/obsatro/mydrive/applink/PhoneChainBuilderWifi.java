package com.obsatro.mydrive.applink;

import android.content.Context;

import com.obsatro.mydrive.communication.activator.WifiServiceActivator;

import nl.nspyre.commons.service.Container;

/**
 * The applink chain over Wi-Fi: the head unit links through the TCP service of
 * WifiServiceActivator.
 */
public class PhoneChainBuilderWifi extends PhoneChainBuilder {
    public PhoneChainBuilderWifi(Context context, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        super(context, uncaughtExceptionHandler);
    }

    @Override
    protected boolean configure(Container container) {
        return configure(container, new WifiServiceActivator());
    }
}
