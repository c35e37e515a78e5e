package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import com.obsatro.mydrive.ttcloud.navkitworker.SearchQueryBuilder;

import java.io.Serializable;

/**
 * The app's search result: the matches of one query, and the kind of search that produced them.
 */
public class SearchResponse implements Serializable {

    protected SearchQueryBuilder.SearchType searchType;

    private final Matches matches = new Matches();

    public Matches getMatches() {
        return matches;
    }

    public boolean isEmpty() {
        return matches.getAddresses().isEmpty() && matches.getPois().isEmpty();
    }

    public void clear() {
        matches.clear();
    }

    @Override
    public String toString() {
        return "SearchResponse{searchType=" + searchType + ", matches=" + matches + '}';
    }
}
