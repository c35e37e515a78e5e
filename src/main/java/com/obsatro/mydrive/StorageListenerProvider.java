package com.obsatro.mydrive;

import com.obsatro.navcloud.client.StubAuthenticatedSession;

/**
 * Holds the storage listener a test build hands to the cloud's stub session.
 */
public enum StorageListenerProvider {
    INSTANCE;

    private volatile StubAuthenticatedSession.StorageListener mStorageListener;

    public void set(StubAuthenticatedSession.StorageListener storageListener) {
        mStorageListener = storageListener;
    }
}
