package com.obsatro.mydrive.trafficviewer.gui;

import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;

/**
 * Hears the search result the user picks from a list.
 */
public interface SearchCallback {
    void selectedSearchResult(Address address);
}
