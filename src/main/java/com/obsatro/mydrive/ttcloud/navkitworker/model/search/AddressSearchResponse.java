/*
 * A SearchResponse whose searchType is set to Address when constructed; its matches start empty.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import com.obsatro.mydrive.ttcloud.navkitworker.SearchQueryBuilder;

/**
 * Result of an address search.
 */
public class AddressSearchResponse extends SearchResponse {
    public AddressSearchResponse() {
        searchType = SearchQueryBuilder.SearchType.Address;
    }
}
