package com.obsatro.mydrive.ttcloud.navkitworker;

import com.obsatro.mydrive.commons.Defrobnication;

/**
 * Class acting as singleton data holder to read API key for navkit worker only once, when first needed.
 */

final class NavKitWorkerApiKeyHolder {
    private final String mApiKey;

    private NavKitWorkerApiKeyHolder() {
        mApiKey = readApiKey();
    }

    public static NavKitWorkerApiKeyHolder getInstance() {
        return InitOnDemandHolder.INSTANCE;
    }

    String getApiKey() {
        return mApiKey;
    }

    private static String readApiKey() {
        return "production".toLowerCase().contains("development") ?
                Defrobnication.getOnlineRoutingKeyDev() :
                Defrobnication.getOnlineRoutingKey();
    }

    /**
     * The JVM initialises this class on first access to INSTANCE, so the key is read once and
     * lazily, and concurrent first calls still build only one instance.
     */
    private static class InitOnDemandHolder {
        final static NavKitWorkerApiKeyHolder INSTANCE = new NavKitWorkerApiKeyHolder();
    }
}
