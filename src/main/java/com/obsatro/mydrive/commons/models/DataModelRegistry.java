package com.obsatro.mydrive.commons.models;

import android.content.Context;

import com.obsatro.mydrive.commons.EventBusNames;

import nl.nspyre.commons.eventbus.StickyEventBusRegistry;

/**
 * Puts the model bus ("ModelEventBus") in place and runs the models that post the app's data on
 * it, from registerModels until unregisterModels.
 */
public class DataModelRegistry {
    private final Context mContext;
    private NetworkConnectionModel mNetworkConnectionModel;

    public DataModelRegistry(Context context) {
        mContext = context.getApplicationContext();
    }

    public void registerModels() {
        mNetworkConnectionModel = new NetworkConnectionModel(mContext, StickyEventBusRegistry.register(EventBusNames.MODEL));
        mNetworkConnectionModel.start();
    }

    public void unregisterModels() {
        mNetworkConnectionModel.stop();
        StickyEventBusRegistry.unregister(EventBusNames.MODEL);
    }
}
