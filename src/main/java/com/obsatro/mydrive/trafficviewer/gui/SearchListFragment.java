/*
 * Shows one page of search results in a list backed by a LocationListAdapter of addresses, with a
 * progress view and a no-results message that the caller switches on and off. The views and the
 * adapter are created in onCreateView, so the show, set and clear methods need it to have run
 * first. A row tap hands that row's Address to the SearchCallback, and a scroll that leaves the
 * idle state notifies the ScrollCallback.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.mydrive.commons.components.list.LocationListAdapter;
import com.obsatro.mydrive.commons.components.list.LocationListItem;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;

import java.util.List;

/**
 * One page of search results (0: addresses, 1: points of interest): the list, a spinner while
 * searching, and a message when nothing was found. A tap on a result goes to the SearchCallback,
 * scrolling to the ScrollCallback.
 */
public class SearchListFragment extends Fragment {
    private SearchCallback mSearchCallback;
    private ScrollCallback mScrollCallback;
    private LocationListAdapter<Address> mAdapter;
    private ListView mList;
    private TextView mNoResults;
    private View mProgressBar;

    /** Both pages work alike; the position only gives the page its title (getTitle). */
    public static SearchListFragment newInstance(int position) {
        return new SearchListFragment();
    }

    /** The page's title. */
    public static int getTitle(int position) {
        // Position 0 gives the addresses title; any other position, 1 or beyond, gives the
        // points-of-interest title.
        return position == 0 ? R.string.tt_mobile_search_addresses : R.string.tt_mobile_search_pois;
    }

    public void setSearchCallback(SearchCallback searchCallback) {
        mSearchCallback = searchCallback;
    }

    public void setScrollCallback(ScrollCallback scrollCallback) {
        mScrollCallback = scrollCallback;
    }

    /** The rows show no country, so the user's own country (ISO3) changes nothing in them. */
    public void setCurrentCountryCode(String countryISO3) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_list_fragment, container, false);
        mAdapter = new LocationListAdapter<>(getActivity(), R.layout.list_control_favorites);
        mList = (ListView) view.findViewById(R.id.lv_search_results);
        mNoResults = (TextView) view.findViewById(R.id.tv_search_no_results);
        mProgressBar = view.findViewById(R.id.pb_search_progress);
        mList.setAdapter(mAdapter);
        // The position is the adapter index of the tapped row, and the callback receives the
        // Address wrapped by that row's item, so the search callback has to be set before rows can
        // be tapped.
        mList.setOnItemClickListener((parent, row, position, id) ->
                mSearchCallback.selectedSearchResult(mAdapter.getItem(position).getRepresentedObject()));
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView list, int scrollState) {
                // Reports when scrolling starts, by touch or by fling, rather than on every
                // position change, and does nothing while no scroll callback is set.
                if (scrollState != SCROLL_STATE_IDLE && mScrollCallback != null) {
                    mScrollCallback.onScroll();
                }
            }

            @Override
            public void onScroll(AbsListView list, int first, int visibleCount, int totalCount) {
            }
        });
        return view;
    }

    public void showNoResultsMessage(String message) {
        // Hides the list rather than emptying it, so showResultList brings the same rows back.
        mList.setVisibility(View.GONE);
        mNoResults.setText(message);
        mNoResults.setVisibility(View.VISIBLE);
    }

    public void showResultList() {
        mNoResults.setVisibility(View.GONE);
        mList.setVisibility(View.VISIBLE);
    }

    public void setDataInListView(List<LocationListItem<Address>> items) {
        // Replaces the rows instead of appending to them: the old rows are cleared before the new
        // ones are added.
        mAdapter.clear();
        mAdapter.addAll(items);
    }

    public void setProgressBarVisibility(int visibility) {
        mProgressBar.setVisibility(visibility);
    }

    public void clear() {
        // Empties the rows and hides the message, but leaves the visibility of the list and the
        // progress view unchanged.
        mAdapter.clear();
        mNoResults.setVisibility(View.GONE);
    }
}
