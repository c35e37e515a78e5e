/*
 * Reuses the search results screen but changes what happens when a result is chosen. The favourite
 * type stored by newInstance is read back from the arguments. It is handed, with the result's
 * formatted address and centre coordinates, to AddFavoriteFragment, which replaces this screen.
 * Each resume also asks the host to show the search box.
 */
package com.obsatro.mydrive.gui.fragments.favorites;

import android.os.Bundle;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.trafficviewer.gui.AddFavoriteFragment;
import com.obsatro.mydrive.trafficviewer.gui.SearchResultsFragment;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Center;

/**
 * Searches the place to add to My places, as home, work or another favourite: the search screen,
 * whose picked result goes on to be named and saved (AddFavoriteFragment) as that type.
 */
public class SearchFavoriteFragment extends SearchResultsFragment {
    private static final String ARG_FAVORITE_TYPE = "favorite_type";

    public static SearchFavoriteFragment newInstance(AddFavoriteFragment.FavoriteType favoriteType) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_FAVORITE_TYPE, favoriteType);
        SearchFavoriteFragment fragment = new SearchFavoriteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ActionBarController) getActivity()).showSearchBox();
    }

    @Override
    public void selectedSearchResult(Address address) {
        // The point saved is the centre of the result's geometry, turned into a latitude and
        // longitude Coordinates.
        Center center = address.getGeometry().getCenter();
        ((ActionBarController) getActivity()).replaceFragment(AddFavoriteFragment.newInstance(
                AddFavoriteFragment.FlowType.ADD_FAVORITE_FROM_MY_PLACES,
                (AddFavoriteFragment.FavoriteType) getArguments().getSerializable(ARG_FAVORITE_TYPE),
                address.getFormattedAddress(), new Coordinates(center.getLatitude(), center.getLongitude()), null));
    }
}
