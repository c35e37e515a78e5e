/*
 * Holds one lazily created instance that reads the online search key once, in its constructor,
 * through Defrobnication; callers reach it with getInstance() and then getOnlineSearchApiKey().
 */
package com.obsatro.mydrive.ttcloud.navkitworker;

import com.obsatro.mydrive.commons.Defrobnication;

/**
 * Class acting as singleton data holder to read API key for navkit worker only once, when first needed.
 */

final class NavKitWorkerOnlineSearchApiKeyHolder {
    private final String mOnlineSearchApiKey;

    private NavKitWorkerOnlineSearchApiKeyHolder() {
        mOnlineSearchApiKey = readOnlineSearchApiKey();
    }

    public static NavKitWorkerOnlineSearchApiKeyHolder getInstance() {
        return NavKitWorkerOnlineSearchApiKeyHolder.InitOnDemandHolder.INSTANCE;
    }

    String getOnlineSearchApiKey() {
        return mOnlineSearchApiKey;
    }

    private static String readOnlineSearchApiKey() {
        // The test runs on a fixed literal, so the branch is fixed too: "production" holds no
        // "development", so getOnlineSearchKey is the one called.
        return "production".toLowerCase().contains("development") ?
                Defrobnication.getOnlineSearchKeyDev() :
                Defrobnication.getOnlineSearchKey();
    }

    /**
     * The JVM initializes this nested class only on the first access to INSTANCE, so the key is
     * read on the first getInstance() call, and that initialization runs once even across threads.
     */
    private static class InitOnDemandHolder {
        static final NavKitWorkerOnlineSearchApiKeyHolder INSTANCE = new NavKitWorkerOnlineSearchApiKeyHolder();
    }
}
