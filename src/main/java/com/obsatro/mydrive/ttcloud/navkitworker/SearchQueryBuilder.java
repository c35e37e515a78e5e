package com.obsatro.mydrive.ttcloud.navkitworker;

/**
 * Builds the queries of the online search.
 */
public final class SearchQueryBuilder {
    /** What a search looks for. */
    public enum SearchType {
        All, Address, Poi
    }

    private SearchQueryBuilder() {
    }
}
