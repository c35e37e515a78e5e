package com.obsatro.mydrive.trafficviewer.gui;

/**
 * Hears that the user scrolls a list of search results.
 */
public interface ScrollCallback {
    void onScroll();
}
