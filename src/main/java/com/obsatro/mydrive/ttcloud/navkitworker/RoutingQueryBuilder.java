package com.obsatro.mydrive.ttcloud.navkitworker;

import android.content.Context;
import android.support.annotation.Nullable;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.R;

import java.util.Date;
import java.util.Locale;

import org.joda.time.format.ISODateTimeFormat;

/**
 * Builds the online routing queries.
 */
public class RoutingQueryBuilder {
    /** How the route is travelled; stored and sent by its ordinal. */
    public enum TravelMode {
        CAR, PEDESTRIAN
    }

    private final String mServerUrl;

    public RoutingQueryBuilder(Context context) {
        mServerUrl = context.getString(R.string.navkit_worker_server_url);
    }

    /**
     * The query for a route between the two ends in the travel mode, with or without the traffic,
     * leaving at the given time (null: now) and avoiding the given road kinds (null: none).
     */
    public String build(Coordinates origin, Coordinates destination, boolean traffic, @Nullable Date departAt,
                        @Nullable String avoid, TravelMode travelMode) {
        StringBuilder query = new StringBuilder(mServerUrl).append(String.format(Locale.US,
                "routing/1/calculateRoute/%f,%f:%f,%f/json?travelMode=%s&traffic=%b", origin.getLat(),
                origin.getLon(), destination.getLat(), destination.getLon(),
                travelMode.name().toLowerCase(Locale.US), traffic));
        if (departAt != null) {
            query.append("&departAt=").append(ISODateTimeFormat.dateTimeNoMillis().print(departAt.getTime()));
        }
        if (avoid != null) {
            query.append("&avoid=").append(avoid);
        }
        // The key is absent while the native key look-up has none.
        String key = NavKitWorkerApiKeyHolder.getInstance().getApiKey();
        if (key != null) {
            query.append("&key=").append(key);
        }
        return query.toString();
    }
}
