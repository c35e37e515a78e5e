package com.obsatro.mydrive.ttcloud.navkitworker;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.obsatro.mydrive.tomtomservices.R;

/**
 * Builds the queries of the online search (search API v2) on the server that the string resource
 * navkit_worker_server_url names.
 */
public final class SearchQueryBuilder {
    /** What a search looks for. */
    public enum SearchType {
        All, Address, Poi
    }

    private final String mServerUrl;

    public SearchQueryBuilder(Context context) {
        mServerUrl = context.getString(R.string.navkit_worker_server_url);
    }

    /** The URL that searches the query, nearest to the location first when one is given. */
    public String build(String query, SearchType type, Location near) {
        StringBuilder url = new StringBuilder(mServerUrl).append("search/2/")
                .append(type == SearchType.Address ? "geocode" : type == SearchType.Poi ? "poiSearch" : "search")
                .append('/').append(Uri.encode(query)).append(".json?limit=")
                .append(SearchNavKitWorkerHelper.getMaxSearchResults());
        String key = NavKitWorkerOnlineSearchApiKeyHolder.getInstance().getOnlineSearchApiKey();
        if (key != null) {
            url.append("&key=").append(Uri.encode(key));
        }
        if (near != null) {
            url.append("&lat=").append(near.getLatitude()).append("&lon=").append(near.getLongitude());
        }
        return url.toString();
    }
}
