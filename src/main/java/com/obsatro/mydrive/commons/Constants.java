/*
 * Holds string keys and names for shared preferences, notifications and route type, plus zero
 * values that mark an empty latitude or longitude.
 */
package com.obsatro.mydrive.commons;

public final class Constants {

    public static final String KEY_INSTALLED_PACKAGE = "installed_package";
    public static final String KEY_ERROR_CODE = "error_code";
    public static final String SHARED_PREF = "SharedPrefMyDrive";
    public static final String STARTED_FROM_NOTIFICATION = "StartFromNotification";
    public static final String SHARED_PREF_NEW_SESSION = "NewSession";

    public static final String LKCP_PREFS_NAME = "lkcp";

    public static final String LKCP_LATITUDE = "latitude";

    public static final String LKCP_LONGITUDE = "longitude";

    public static final String LKCP_LAST_CONNECTED_CAR_TIMESTAMP = "last_connected_timestamp";

    public static final String LKCP_LAST_SYNCED_LAT = "last_synced_lat";

    public static final String LKCP_LAST_SYNCED_LON = "last_synced_lon";

    public static final String LKCP_ADDRESS = "lkcp_address";

    /**
     * Zero serves as the empty value for both coordinates, so a stored position at exactly 0
     * latitude or 0 longitude cannot be told apart from an empty one by comparing against these.
     */
    public static final int EMPTY_LATITUDE = 0;

    public static final int EMPTY_LONGITUDE = 0;

    public static final String NOTIFICATION_FIND_MY_CAR = "FindMyCar";

    public static final String NOTIFICATION_PAIRING = "Pairing";

    /**
     * The two route keys hold different strings, "Type" and "RouteType", so they are not
     * interchangeable.
     */
    public static final String ROUTE_TYPE_KEY = "Type";

    public static final String ROUTE_TYPE_PREFERENCES_KEY = "RouteType";
}
