/*
 * Stand-in for the map SDK (outside code that cannot be had): the SDK's settings, keys and server.
 * The server is the running app's string resource map_tile_server_url (the stand-in server on this
 * machine), so no address is written in code; the keys are passed on in the URLs as the SDK does.
 */
package com.obsatro.lbs.sdk.util;

import android.content.Context;

public final class SDKContext {
    public static final String DEFAULT_TRAFFIC_TILE_STYLE = "s3";
    public static boolean SERVER_USE_NEW_TRAFFIC_INCIDENTS_API = false;

    private static String sDeveloperKey;
    private static String sOnlineMapsKey;
    private static String sOnlineTrafficIncidentsKey;
    private static String sReverseGeocodingKey;
    private static String sBaseUrl;

    private SDKContext() {
    }

    public static void setDeveloperKey(String key) {
        sDeveloperKey = key;
    }

    public static String getDeveloperKey() {
        return sDeveloperKey;
    }

    public static void setOnlineMapsKey(String key) {
        sOnlineMapsKey = key;
    }

    public static void setOnlineTrafficIncidentsKey(String key) {
        sOnlineTrafficIncidentsKey = key;
    }

    public static String getOnlineTrafficIncidentsKey() {
        return sOnlineTrafficIncidentsKey;
    }

    public static void setReverseGeocodingKey(String key) {
        sReverseGeocodingKey = key;
    }

    public static String getReverseGeocodingKey() {
        return sReverseGeocodingKey;
    }

    public static void useOnlineTrafficIncidentsNewVersion() {
        SERVER_USE_NEW_TRAFFIC_INCIDENTS_API = true;
    }

    /** The server's address, without a closing slash; there is one server, so nothing rotates. */
    public static synchronized String getRotatedBaseURL() {
        if (sBaseUrl == null) {
            Context app = currentApplication();
            String url = app.getString(app.getResources().getIdentifier("map_tile_server_url", "string",
                    app.getPackageName()));
            sBaseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        }
        return sBaseUrl;
    }

    public static String constructNDSMapTileURL(int x, int y, int z) {
        return getRotatedBaseURL() + "/lbs/map/3/basic/main/" + z + "/" + x + "/" + y + ".png?key=" + sOnlineMapsKey;
    }

    /** The SDK takes no context; like the platform's own libraries it asks for the running app. */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
    }
}
