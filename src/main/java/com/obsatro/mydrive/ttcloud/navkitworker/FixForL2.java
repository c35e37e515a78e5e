package com.obsatro.mydrive.ttcloud.navkitworker;

import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Poi;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.SummarySearchV2;

import java.util.Locale;

/**
 * Works around the search service's fuzzy level 2: at that level it also returns points of interest
 * whose names do not hold the query, and queries made only of separators find nothing useful.
 */
public final class FixForL2 {
    private static final int FUZZY_LEVEL_2 = 2;

    private FixForL2() {
    }

    /**
     * A point of interest is dropped when the reply was matched at fuzzy level 2 or above and its name
     * does not hold the query.
     */
    public static boolean shouldBeFiltered(SummarySearchV2 summary, Poi poi) {
        if (summary == null || summary.getFuzzyLevel() < FUZZY_LEVEL_2 || summary.getQuery() == null) {
            return false;
        }
        String name = poi.getName() == null ? "" : poi.getName().toLowerCase(Locale.ROOT);
        return !name.contains(summary.getQuery().trim().toLowerCase(Locale.ROOT));
    }

    /** The query with spaces and pluses removed from both ends; empty when nothing else is left. */
    public static String fixForSpacesPluses(String query) {
        return query.replaceAll("^[\\s+]+|[\\s+]+$", "");
    }
}
