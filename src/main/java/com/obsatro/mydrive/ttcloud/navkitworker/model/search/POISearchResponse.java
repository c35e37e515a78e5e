/*
 * A SearchResponse whose searchType is set to Poi when constructed; its matches start empty.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import com.obsatro.mydrive.ttcloud.navkitworker.SearchQueryBuilder;

/**
 * Result of a point-of-interest search.
 */
public class POISearchResponse extends SearchResponse {
    public POISearchResponse() {
        searchType = SearchQueryBuilder.SearchType.Poi;
    }
}
