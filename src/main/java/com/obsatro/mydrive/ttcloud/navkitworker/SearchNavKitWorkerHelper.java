/*
 * Sends online searches through the Volley request queue that the application object supplies: the
 * URL comes from SearchQueryBuilder, and Gson reads the JSON reply into the v2 reply class chosen
 * by the search kind, which then becomes the app's SearchResponse. Each search kind has at most
 * one tracked request. A new search of a kind first cancels the earlier one, and cancel with All
 * cancels every tracked request. Volley parses on its network thread and calls deliverResponse,
 * and so the listener, on the main thread.
 */
package com.obsatro.mydrive.ttcloud.navkitworker;

import android.content.Context;
import android.location.Location;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.obsatro.mydrive.commons.communication.VolleyCommunication;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.SearchResponse;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.SearchResponseV2;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * Runs the online search through the app's Volley queue (VolleyCommunication): one request at a
 * time per kind of search, answered on the main thread.
 */
public final class SearchNavKitWorkerHelper {
    /** The most results one search keeps. */
    private static final int MAX_SEARCH_RESULTS = 10;

    private final VolleyCommunication mVolley;
    private final SearchQueryBuilder mQueryBuilder;
    /**
     * Holds the latest request of each kind, replaced by each new search of that kind. Entries are
     * never removed, so a request that has finished stays here until the next search of its kind.
     */
    private final Map<SearchQueryBuilder.SearchType, Request<?>> mRequests =
            new EnumMap<>(SearchQueryBuilder.SearchType.class);

    public SearchNavKitWorkerHelper(Context context) {
        // The application object must implement VolleyCommunication, or this cast throws
        // ClassCastException.
        mVolley = (VolleyCommunication) context.getApplicationContext();
        mQueryBuilder = new SearchQueryBuilder(context);
    }

    /**
     * SearchQueryBuilder also sends this as the URL's limit parameter, so a reply holds at most 10
     * results.
     */
    public static int getMaxSearchResults() {
        return MAX_SEARCH_RESULTS;
    }

    /** Searches the query of that kind, replacing the search of the same kind still running. */
    public void search(String query, SearchQueryBuilder.SearchType type, Location near,
                       final Response.Listener<SearchResponse> listener, Response.ErrorListener errorListener) {
        // Cancelling first means a late reply to the earlier query of this kind is not delivered
        // after the new one. Volley skips delivery for cancelled requests. With type All, every
        // kind's running search is cancelled.
        cancel(type);
        // Address replies are read as AddressSearchResponseV2, Poi replies as POISearchResponseV2,
        // and All replies as the base SearchResponseV2. Gson creates the chosen class, so its
        // toSearchResponse decides the result.
        final Class<? extends SearchResponseV2> replyType = type == SearchQueryBuilder.SearchType.Address
                ? SearchResponseV2.AddressSearchResponseV2.class : type == SearchQueryBuilder.SearchType.Poi
                ? SearchResponseV2.POISearchResponseV2.class : SearchResponseV2.class;
        Request<SearchResponse> request = new Request<SearchResponse>(Request.Method.GET,
                mQueryBuilder.build(query, type, near), errorListener) {
            @Override
            protected Response<SearchResponse> parseNetworkResponse(NetworkResponse response) {
                // Any runtime failure becomes a ParseError, which Volley hands to errorListener
                // instead of the listener. One example is malformed JSON. Another is an empty
                // body: Gson then returns null, and reply.toSearchResponse() throws
                // NullPointerException.
                try {
                    SearchResponseV2 reply = new Gson().fromJson(
                            new String(response.data, StandardCharsets.UTF_8), replyType);
                    // The response headers decide the cache entry that Volley's cache may reuse
                    // for the same URL.
                    return Response.success(reply.toSearchResponse(), HttpHeaderParser.parseCacheHeaders(response));
                } catch (RuntimeException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(SearchResponse response) {
                // Volley reaches this only for a request that was not cancelled before delivery.
                listener.onResponse(response);
            }
        };
        // The request is tracked before it is queued, so a cancel of this kind that comes at once
        // still reaches it.
        mRequests.put(type, request);
        mVolley.getRequestQueue().add(request);
    }

    /** Cancels the running search of that kind; All cancels every kind. */
    public void cancel(SearchQueryBuilder.SearchType type) {
        // Address or Poi cancels only its own entry, while All cancels every entry. A search made
        // with All therefore cancels all kinds but tracks only itself, under All.
        for (Map.Entry<SearchQueryBuilder.SearchType, Request<?>> running : mRequests.entrySet()) {
            if (type == SearchQueryBuilder.SearchType.All || running.getKey() == type) {
                running.getValue().cancel();
            }
        }
    }
}
