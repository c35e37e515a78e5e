/*
 * Returns configuration strings, such as service keys and a client secret, by passing a fixed
 * index to the native DefrobnicationNative call. Each public getter maps one named index, 0
 * through 11, to one lookup. Nothing is cached here, so every call goes to native code again. The
 * first getter call initializes DefrobnicationNative, which loads its native library.
 */
package com.obsatro.mydrive.commons;

public class Defrobnication {

    /**
     * Indices passed to native code; each must match the index the native library expects, so
     * renumbering one changes which string its getter returns.
     */
    private static final int ONLINE_MAPS_KEY = 0;
    private static final int ONLINE_MAPS_DEV_KEY = 1;
    private static final int GEOCODE_KEY = 2;
    private static final int GEOCODE_DEV_KEY = 3;
    private static final int TRAFFIC_INCIDENTS_KEY = 4;
    private static final int TRAFFIC_INCIDENTS_DEV_KEY = 5;
    private static final int KEYSTORE_PASS = 6;
    private static final int OAUTH_CLIENT_SECRET = 7;
    private static final int ONLINE_ROUTING_KEY = 8;
    private static final int ONLINE_ROUTING_KEY_DEV = 9;
    private static final int ONLINE_SEARCH_KEY = 10;
    private static final int ONLINE_SEARCH_KEY_DEV = 11;

    /**
     * Takes no argument and always looks up KEYSTORE_PASS, index 6.
     */
    public static String getDefrobnicated() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(KEYSTORE_PASS);
    }

    public static String getOnlineMapsKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(ONLINE_MAPS_KEY);
    }

    /**
     * Each dev variant uses the index right after its production key, e.g. ONLINE_MAPS_KEY 0 and
     * ONLINE_MAPS_DEV_KEY 1.
     */
    public static String getOnlineMapsDevKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(ONLINE_MAPS_DEV_KEY);
    }

    public static String getGeocodeKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(GEOCODE_KEY);
    }

    public static String getGeocodeDevKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(GEOCODE_DEV_KEY);
    }

    public static String getTrafficIncidentsKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(TRAFFIC_INCIDENTS_KEY);
    }

    public static String getTrafficIncidentsDevKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(
                TRAFFIC_INCIDENTS_DEV_KEY);
    }

    public static String getOAuthClientSecret() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(OAUTH_CLIENT_SECRET);
    }

    public static String getOnlineRoutingKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(ONLINE_ROUTING_KEY);
    }

    public static String getOnlineRoutingKeyDev() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(ONLINE_ROUTING_KEY_DEV);
    }

    public static String getOnlineSearchKey() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(ONLINE_SEARCH_KEY);
    }

    public static String getOnlineSearchKeyDev() {
        return DefrobnicationNative.DefrobnicationNative_getDefrobnicated(ONLINE_SEARCH_KEY_DEV);
    }
}
