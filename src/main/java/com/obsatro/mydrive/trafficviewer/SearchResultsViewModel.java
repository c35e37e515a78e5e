package com.obsatro.mydrive.trafficviewer;

import android.content.Context;
import android.location.Location;

import com.obsatro.mydrive.commons.models.ViewModel;
import com.obsatro.mydrive.ttcloud.navkitworker.SearchNavKitWorkerHelper;
import com.obsatro.mydrive.ttcloud.navkitworker.SearchQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.SearchResponse;

/**
 * Runs the online search near the user's location and hands the results to the bound view. All
 * searches addresses and points of interest apart (the search is not unified), one page each.
 */
public class SearchResultsViewModel extends ViewModel<SearchResultsViewModel.Callback> {
    public interface Callback extends ViewModel.Callback {
        void showAllSearchResults(SearchResponse searchResponse);

        void showAddressSearchResults(SearchResponse searchResponse);

        void showPOISearchResults(SearchResponse searchResponse);

        void showErrorMessage();
    }

    private final SearchNavKitWorkerHelper mSearchHelper;
    private Callback mCallback;
    private Location mCurrentLocation;

    public SearchResultsViewModel(Context context) {
        mSearchHelper = new SearchNavKitWorkerHelper(context);
    }

    @Override
    protected void onBind(Callback callback) {
        mCallback = callback;
        callback.onBound();
    }

    /** A view that is gone hears no more results. */
    @Override
    protected void onUnbind() {
        mSearchHelper.cancel(SearchQueryBuilder.SearchType.All);
    }

    public void setCurrentLocation(Location location) {
        mCurrentLocation = location;
    }

    public void performSearch(String query, SearchQueryBuilder.SearchType type) {
        if (type == SearchQueryBuilder.SearchType.All) {
            search(query, SearchQueryBuilder.SearchType.Address);
            search(query, SearchQueryBuilder.SearchType.Poi);
        } else {
            search(query, type);
        }
    }

    public void cancelCurrentRequest(SearchQueryBuilder.SearchType type) {
        mSearchHelper.cancel(type);
    }

    private void search(String query, final SearchQueryBuilder.SearchType type) {
        mSearchHelper.search(query, type, mCurrentLocation, response -> {
            if (type == SearchQueryBuilder.SearchType.Poi) {
                mCallback.showPOISearchResults(response);
            } else {
                mCallback.showAddressSearchResults(response);
            }
        }, error -> {
            // One failure ends the whole search: one message.
            mSearchHelper.cancel(SearchQueryBuilder.SearchType.All);
            mCallback.showErrorMessage();
        });
    }
}
