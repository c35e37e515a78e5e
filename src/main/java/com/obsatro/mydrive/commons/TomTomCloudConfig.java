/*
 * Builds two fixed https endpoint URLs once, when the class is initialized.
 */
package com.obsatro.mydrive.commons;

import java.net.MalformedURLException;
import java.net.URL;

public class TomTomCloudConfig {
    public static final URL TT_CLOUD_CFG_PROD_NC_STREAMING_URL =
            getUrl("https://streaming.navcloud.obsatro.com");

    public static final URL TT_CLOUD_CFG_PROD_NC_SERVER_URL =
            getUrl("https://api.navcloud.obsatro.com");

    /**
     * Wraps the checked exception as an unchecked one so this can run in static field
     * initializers; a malformed literal would make class initialization fail.
     */
    private static URL getUrl(String urlString) {
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        return url;
    }
}
