package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

/**
 * The summary of a search API v2 reply, filled by Gson.
 */
public class SummarySearchV2 {
    String query;
    int numResults;
    int totalResults;
    int fuzzyLevel;

    public String getQuery() {
        return query;
    }

    public int getFuzzyLevel() {
        return fuzzyLevel;
    }

    @Override
    public String toString() {
        return "SummarySearchV2{query='" + query + "', numResults=" + numResults
                + ", totalResults=" + totalResults + ", fuzzyLevel=" + fuzzyLevel + '}';
    }
}
