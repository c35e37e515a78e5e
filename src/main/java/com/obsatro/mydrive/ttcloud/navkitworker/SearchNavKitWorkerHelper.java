package com.obsatro.mydrive.ttcloud.navkitworker;

/**
 * Runs the online search.
 */
public final class SearchNavKitWorkerHelper {
    /** The most results one search keeps. */
    private static final int MAX_SEARCH_RESULTS = 10;

    private SearchNavKitWorkerHelper() {
    }

    public static int getMaxSearchResults() {
        return MAX_SEARCH_RESULTS;
    }
}
