/*
 * Shows search results for the text typed into the host activity's search box, in a two-page pager
 * of address and POI lists. Each text change records the query and, after a half-second debounce,
 * sends one combined search through the view model. The view model's callbacks fill the lists,
 * stop their spinners and store the returned addresses and POIs in a cache tagged with the query
 * that produced them. The cache is redrawn on resume and dropped on pause when the box text no
 * longer matches it. Location updates feed the view model and, after each resume, a reverse
 * geocode that sets the current country on both lists; picking a result packs it into a bundle and
 * hands it to the activity, adding contact or imported-location data from the fragment arguments.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeData;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeListener;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocoder;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.UnitFormatHelper;
import com.obsatro.mydrive.commons.components.OnBackEventListener;
import com.obsatro.mydrive.commons.components.list.LocationListItem;
import com.obsatro.mydrive.commons.contact.ContactBundle;
import com.obsatro.mydrive.commons.imported.ImportedLocationBundle;
import com.obsatro.mydrive.commons.locationprovider.CombinedLocationProvider;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.trafficviewer.SearchResultsViewModel;
import com.obsatro.mydrive.ttcloud.navkitworker.FixForL2;
import com.obsatro.mydrive.ttcloud.navkitworker.SearchQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Poi;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.PoiCategoryType;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.SearchResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Search results fragment that shows the search results as pages of addresses and POIs.
 */
public class SearchResultsFragment extends AddressSearchFragment
    implements SearchResultsViewModel.Callback, TextWatcher, OnBackEventListener, SearchCallback {

    private static final String TAG = SearchResultsFragment.class.getSimpleName();

    /**
     * Delay between the last keystroke and the search. Each keystroke removes the pending run, so
     * typing "abc" quickly sends one request for "abc", 500 ms after the "c".
     */
    private static final int SEARCH_START_OFFSET = 500; // in milliseconds
    /**
     * Page count for the pager: position 0 holds addresses and position 1 holds POIs.
     */
    private static final int SEARCH_PAGE_AMOUNT = 2;

    private final boolean mSeparateSearch;
    private final Handler mHandler = new Handler();
    /**
     * Posted by performSearch. It reads mCurrentQuery when it runs, not when it is posted, so it
     * searches whatever text is current once the delay ends.
     */
    private final Runnable mStartSearch = new Runnable() {
        @Override
        public void run() {
            executeQuery(mCurrentQuery);
        }
    };

    private SearchMode mSearchMode = SearchMode.ADDRESS;
    /**
     * mCurrentQuery is the box text, mLastRequestQuery is the query last sent, and
     * mLastResponseQuery is the query whose results sit in the cache, or empty once the cache is
     * cleared.
     */
    private String mCurrentQuery = "";
    private String mLastRequestQuery = "";
    private String mLastResponseQuery = "";

    private SearchResultsViewModel mViewModel;
    private ActionBarController mActionBarController;

    /**
     * Keeps the last addresses and POIs shown, so onResume can redraw them without a new request;
     * clearResultCache empties it in place.
     */
    private final SearchResponse mSearchResponseCache = new SearchResponse();

    private View mAddressPageIndicator;
    private View mPoiPageIndicator;
    /**
     * Set on every resume and cleared once a reverse geocode returns a country, so the lookup runs
     * again after each resume instead of on every location update.
     */
    private boolean mNeedsUpdateToCurrentCountry;
    private CombinedLocationProvider mLocationProvider;
    private EventBus mLocationProviderEventBus;

    private ViewPager mPager;
    private SearchListFragment mSearchListAddresses;
    private SearchListFragment mSearchListPois;

    public SearchResultsFragment() {
        mSeparateSearch = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement ActionBarController; the rethrown exception names
            // the offending activity.
            mActionBarController = (ActionBarController)activity;
        }
        catch (final ClassCastException e) {
            throw new ClassCastException(activity
                    + " must implement ActionBarController");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The provider and its bus are made once here, then started, registered, stopped and
        // unregistered in step by onResume and onPause.
        mLocationProvider = new CombinedLocationProvider(getActivity());
        mLocationProviderEventBus = mLocationProvider.getEventBus();
        mViewModel = new SearchResultsViewModel(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.search_results_fragment, container, false);

        setupPager(fragmentView);
        setupIndicators(fragmentView);

        mActionBarController.searchEditTextRequestFocus();
        addOnClickListenersToPagesLabels(fragmentView);

        return fragmentView;
    }


    private void setupIndicators(View fragmentView) {
        mAddressPageIndicator = fragmentView.findViewById(R.id.v_address_indicator);
        mPoiPageIndicator = fragmentView.findViewById(R.id.v_poi_indicator);
    }


    private void setupPager(View fragmentView) {
        mPager = (ViewPager) fragmentView.findViewById(R.id.pager);
        mPager.setAdapter(buildAdapter());
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Page 0 selects address mode and any other page selects POI mode. The mode
                // decides how selectedSearchResult packs the chosen item.
                if (position == 0) {
                    setSearchMode(SearchMode.ADDRESS);
                    switchIndicators(0);
                } else {
                    setSearchMode(SearchMode.POI);
                    switchIndicators(1);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mActionBarController.addOnSearchQueryChangeListener(this);

        mNeedsUpdateToCurrentCountry = true;
        mLocationProvider.start();
        // Registering makes the @Subscribe method handleNewLocation receive location events.
        mLocationProviderEventBus.register(this);
        mViewModel.bind(this);

        // Sets mLastRequestQuery back to the cached query before redrawing, because each show
        // method copies mLastRequestQuery into mLastResponseQuery and would otherwise tag the
        // cache with the wrong text.
        if (!mSearchResponseCache.isEmpty()) {
            mLastRequestQuery = mLastResponseQuery;
            showAddressSearchResults(mSearchResponseCache);
            showPOISearchResults(mSearchResponseCache);
        }
    }

    @Override
    public void onBound() {
    }

    @Override
    public void onPause() {
        super.onPause();
        mActionBarController.removeOnSearchQueryChangeListener(this);
        // Drops a pending debounced search so it cannot run while the fragment is paused.
        mHandler.removeCallbacks(mStartSearch);

        mLocationProviderEventBus.unregister(this);
        mLocationProvider.stop();
        mViewModel.unbind();

        // If the box says "ab" but the cache holds results for "a", the cache is cleared so
        // onResume does not redraw results that do not match the text.
        if (!mCurrentQuery.equals(mLastResponseQuery)) {
            clearResultCache();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onPause has already removed the text listener by now, so clearing the box here does not
        // start a search.
        mActionBarController.hideKeyboard();
        mActionBarController.searchEditTextReleaseFocus();
        mActionBarController.clearSearchBoxText();
    }

    private void addOnClickListenersToPagesLabels(View fragmentView) {

        TextView addressPageLabel = (TextView) fragmentView.findViewById(R.id.tv_addresses_label);
        addressPageLabel.setText(getString(R.string.tt_mobile_search_addresses).toUpperCase());
        TextView poiPageLabel = (TextView) fragmentView.findViewById(R.id.tv_pois_label);
        poiPageLabel.setText(getString(R.string.tt_mobile_search_pois).toUpperCase());

        addressPageLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Moves only when the page is not already showing, and animates the move.
                if (mPager.getCurrentItem() != 0) {
                    mPager.setCurrentItem(0, true);
                }
            }
        });

        poiPageLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mPager.getCurrentItem() != 1) {
                    mPager.setCurrentItem(1, true);
                }
            }
        });
    }


    private PagerAdapter buildAdapter() {
        return (new SimpleListAdapter( getActivity(), getChildFragmentManager()));
    }


    /**
     * 0 shows the address indicator; any other value shows the POI indicator.
     */
    private void switchIndicators(int showType){
        if (showType == 0) {
            mAddressPageIndicator.setVisibility(View.VISIBLE);
            mPoiPageIndicator.setVisibility(View.GONE);
        }
        else {
            mAddressPageIndicator.setVisibility(View.GONE);
            mPoiPageIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void handleNewLocation(CombinedLocationProvider.LocationEvent event) {
        Optional<Location> newLocation = event.getLocation();
        // An empty Optional means no fix, and the event is ignored.
        if (newLocation.isPresent()) {
            Location location = newLocation.get();
            final Coordinates coord = new Coordinates(location.getLatitude(), location.getLongitude());

            mViewModel.setCurrentLocation(location);

            // The lists stay null until the pager creates them, so the lookup waits, and a later
            // location event retries it.
            if (mNeedsUpdateToCurrentCountry && mSearchListAddresses != null && mSearchListPois != null) {

                ReverseGeocodeListener listener = new ReverseGeocodeListener() {

                    @Override
                    public void handleReverseGeocode(Vector<ReverseGeocodeData> reverseGeocodeDatas, Object payload) {
                        // The first result's ISO3 country code goes to both lists. An empty result
                        // leaves the flag set, so the next location update tries again.
                        if (!reverseGeocodeDatas.isEmpty()) {
                            ReverseGeocodeData data = reverseGeocodeDatas.get(0);
                            String countryISO3 = data.countryISO3;
                            mSearchListAddresses.setCurrentCountryCode(countryISO3);
                            mSearchListPois.setCurrentCountryCode(countryISO3);
                            mNeedsUpdateToCurrentCountry = false;
                        }
                    }

                    @Override
                    public void handleError(Object payload) {
                    }
                };
                ReverseGeocoder.reverseGeocode(coord, listener, null);
            }
        }
    }

    @Override
    public void showAllSearchResults(SearchResponse searchResponse) {
        stopAddressesSpinnerAnimation();
        showUnified(searchResponse, mSearchListAddresses, getContext());
        mSearchResponseCache.getMatches().setAddresses(searchResponse.getMatches().getAddresses());
        // Tags the cache with the request query, so isNewQueryNecessary skips a repeat of the same
        // text.
        mLastResponseQuery = mLastRequestQuery;
    }

    @Override
    public void showAddressSearchResults(SearchResponse searchResponse) {
        stopAddressesSpinnerAnimation();
        showAddresses(searchResponse, mSearchListAddresses, getContext());
        mSearchResponseCache.getMatches().setAddresses(searchResponse.getMatches().getAddresses());
        mLastResponseQuery = mLastRequestQuery;
    }

    @Override
    public void showPOISearchResults(SearchResponse searchResponse) {
        stopPOISpinnerAnimation();
        showPois(searchResponse);
        mSearchResponseCache.getMatches().setPois(searchResponse.getMatches().getPois());
        mLastResponseQuery = mLastRequestQuery;
    }

    /**
     * An empty address list shows the unified no-results message. Otherwise each entry is mapped
     * by its runtime type, so Poi entries get their category icon and plain addresses get the
     * default flag.
     */
    public static void showUnified(SearchResponse result, SearchListFragment searchListAddresses, Context context) {
        List<Address> addresses = result.getMatches().getAddresses();
        List<LocationListItem<Address>> addressesResult = new ArrayList<>();

        if (addresses.isEmpty()) {
            searchListAddresses.showNoResultsMessage(context.getString(R.string.tt_mobile_no_unified_search_results));
        } else {
            searchListAddresses.showResultList();

            for (Address address : addresses) {
                LocationListItem<Address> listItem;
                if (address instanceof Poi) {
                    listItem = poiToListItem((Poi) address, context);
                } else {
                    listItem = addressToListItem(address, context);
                }
                addressesResult.add(listItem);
            }
            searchListAddresses.setDataInListView(addressesResult);
        }
    }

    /**
     * Same as showUnified, except it treats every entry as a plain address and uses the standard
     * no-results message.
     */
    public static void showAddresses(SearchResponse result, SearchListFragment searchListAddresses, Context context) {
        List<Address> addresses = result.getMatches().getAddresses();
        List<LocationListItem<Address>> addressesResult = new ArrayList<>();

        if (addresses.isEmpty()) {
            searchListAddresses.showNoResultsMessage(context.getString(R.string.tt_mobile_no_search_results));
        } else {
            searchListAddresses.showResultList();

            for (Address address : addresses) {
                addressesResult.add(addressToListItem(address, context));
            }
            searchListAddresses.setDataInListView(addressesResult);
        }
    }

    /**
     * Fills the POI page from the response's POI list, or shows the no-POIs message when that list
     * is empty.
     */
    private void showPois(SearchResponse result) {
        List<Poi> pois = result.getMatches().getPois();
        List<LocationListItem<Address>> poisResult = new ArrayList<>();

        if (pois.isEmpty()) {
            mSearchListPois.showNoResultsMessage(getString(R.string.tt_mobile_search_no_pois_found));
        } else {
            mSearchListPois.showResultList();

            for (Poi poi : pois) {
                poisResult.add(poiToListItem(poi, getContext()));
            }
            mSearchListPois.setDataInListView(poisResult);
        }
    }

    private void stopAddressesSpinnerAnimation() {
        if (mSearchListAddresses != null) {
            mSearchListAddresses.setProgressBarVisibility(View.GONE);
        }
    }

    private void stopPOISpinnerAnimation() {
        if (mSearchListPois != null) {
            mSearchListPois.setProgressBarVisibility(View.GONE);
        }
    }

    private void setSearchMode(SearchMode searchMode) {
        this.mSearchMode = searchMode;
    }

    /**
     * The item's secondary text is the standard search-result address. Its distance text comes
     * from the match quality in meters, formatted in the user's units, and the icon is the default
     * flag.
     */
    private static LocationListItem<Address> addressToListItem(Address address, Context context) {

        String secondaryText = address.getStandardAddressForSearchResult();

        int distance = address.getMatchQuality().getDistanceInMeters();
        String distanceForUserPreference = UnitFormatHelper.getDistanceForUserPreference(context, distance);

        return new LocationListItem<>(null,
                secondaryText, distanceForUserPreference,
                address, PoiCategoryType.Constants.DEFAULT_FLAG);
    }

    /**
     * Unlike addressToListItem, the secondary text includes the POI name and the icon comes from
     * the POI category's resource id.
     */
    private static LocationListItem<Address> poiToListItem(Poi poi, Context context) {
        String secondaryText = poi.getStandardAddressForSearchResultWithName(poi.getName());
        int distance = poi.getMatchQuality().getDistanceInMeters();
        String distanceForUserPreference = UnitFormatHelper.getDistanceForUserPreference(context, distance);
        return new LocationListItem<>(null,
                secondaryText, distanceForUserPreference, poi, poi.getCategory().getType().getResourceId());
    }

    @Override
    public void showErrorMessage() {
        showErrorDialog(R.string.tt_mobile_error2);
        stopAddressesSpinnerAnimation();
        mSearchListPois.setProgressBarVisibility(View.INVISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {

        // The clear button is shown only for non-empty text, so "" hides it and "a" shows it.
        mActionBarController.showSearchBoxClearButton(s.length() > 0);

        mCurrentQuery = s.toString();
        // When isTestBuildType returns true, typing only updates mCurrentQuery and no search is
        // made.
        if (!isTestBuildType()) {
            performSearch();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * A search is sent only when both lists exist, the query is non-empty and it differs from the
     * cached query. Typing "pizza", then "pizzas", then back to "pizza" within the debounce sends
     * nothing new, because the cache still holds "pizza".
     */
    private boolean isNewQueryNecessary(String query) {
        return mSearchListPois != null
                && mSearchListAddresses != null
                && !query.isEmpty()
                && !query.equals(mLastResponseQuery);
    }

    private void executeQuery(String query) {
        if (isNewQueryNecessary(query)) {
            // Clearing the cache first keeps results for the old query from mixing with the new
            // ones as the callbacks arrive.
            clearResultCache();
            mLastRequestQuery = query;
            if (mSearchListAddresses != null
                 && mSearchListPois != null) {
                // One request of type All serves both pages; its results come back through the
                // show callbacks.
                mViewModel.performSearch(query, SearchQueryBuilder.SearchType.All);

                mSearchListAddresses.clear();
                mSearchListPois.clear();
                mSearchListPois.setProgressBarVisibility(View.VISIBLE);
                mSearchListAddresses.setProgressBarVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void selectedSearchResult(Address address) {
        Bundle bundle = new Bundle();

        // The mode follows the current page. ALL splits by the result's runtime type.
        switch (mSearchMode) {
            case ADDRESS:
                processWithAddresses(address, bundle);
                break;

             case POI:
                processWithPois(address, bundle);
                break;
            case ALL:
                processWithAll(address, bundle);
                break;
        }

        // The bundle is passed on even when processWithPois put nothing into it.
        showSearchResultOnMap(bundle, address);
    }

    private void processWithAll(Address address, Bundle bundle) {
        if (address instanceof Poi) {
            processWithPois(address, bundle);
        } else {
            processWithAddresses(address, bundle);
        }
    }

    private static void processWithAddresses(Address address, Bundle bundle) {
        // Sets the default flag icon on the address object itself before it is serialized into the
        // bundle.
        address.setIcon(R.drawable.ic_search_mapflag_default);
        bundle.putSerializable("ADDRESS_KEY", address);
    }

    private void processWithPois(Address poi, Bundle bundle) {
        // A non-Poi in POI mode logs an error and shows no results on the POI page, leaving the
        // bundle without the address key.
        if (poi instanceof Poi) {

            bundle.putSerializable("ADDRESS_KEY", poi);

        } else {
            Log.e(TAG, "Wrong argument type expected Poi");
            mSearchListPois.setProgressBarVisibility(View.INVISIBLE);
            mSearchListPois.showNoResultsMessage(getString(R.string.tt_mobile_no_search_results));
        }
    }

    private void showSearchResultOnMap(Bundle bundle, Address address) {
        // With a contact in the arguments, the result goes through the contact-search route with a
        // rebuilt contact bundle plus the raw address. Without one, it goes through the plain
        // search-result route, carrying any imported location. The keyboard is hidden in both
        // cases.
        ContactBundle contact = getArguments().getParcelable("BUNDLE-CONTACT-KEY");
        if (contact != null) {
            bundle.putParcelable("BUNDLE-CONTACT-KEY", getContactBundleForSearch(contact, address));
            bundle.putSerializable("NKW-ADDRESS-BUNDLE-KEY", address);
            mActionBarController.showContactSearchResult(bundle);
        } else {
            ImportedLocationBundle importedLocationBundle = getArguments().getParcelable("BUNDLE-IMPORTED-LOCATION-KEY");
            if (importedLocationBundle != null) {
                bundle.putParcelable("BUNDLE-IMPORTED-LOCATION-KEY", importedLocationBundle);
            }
            mActionBarController.showSearchResult(bundle);
        }
        mActionBarController.hideKeyboard();
    }

    /**
     * Keeps the contact's ids, name and thumbnail but takes the address text and coordinates from
     * the chosen result. An absent name or thumbnail passes as null through orNull.
     */
    public static ContactBundle getContactBundleForSearch(ContactBundle contact, Address address) {
        return new ContactBundle(contact.contactId, contact.addressId,
                contact.displayName.orNull(), contact.thumbnailUri.orNull(),
                address.getStandardAddressForSearchResultWithName(contact.displayName.orNull()),
                address.getFormattedAddress(),
                address.getGeometry().getCenter().getLatitude(),
                address.getGeometry().getCenter().getLongitude());
    }

    @Override
    public boolean onBackPressed() {
        // Returning false from both back handlers leaves back handling to the caller.
        return false;
    }

    @Override
    public boolean onActionBarBackPressed() {
        return false;
    }

    @Override
    protected void performSearch() {
        // Cancels the in-flight request and the pending debounce first, so only the newest text
        // can get a search.
        this.mViewModel.cancelCurrentRequest(SearchQueryBuilder.SearchType.All);
        this.mHandler.removeCallbacks(this.mStartSearch);
        // Whitespace-only text such as "   " clears the cache, the spinners and both lists without
        // sending a request.
        if (mCurrentQuery.trim().isEmpty()) {
            clearResultCache();
            stopAddressesSpinnerAnimation();
            stopPOISpinnerAnimation();
            if (mSearchListPois != null) {
                mSearchListPois.clear();
            }
            if (mSearchListAddresses != null) {
                mSearchListAddresses.clear();
            }
        } else if (FixForL2.fixForSpacesPluses(mCurrentQuery).isEmpty()) {
            // Non-blank text that FixForL2.fixForSpacesPluses reduces to empty shows no-results
            // messages on both pages without a request.
            mSearchListAddresses.setProgressBarVisibility(View.INVISIBLE);
            mSearchListAddresses.showNoResultsMessage(getString(R.string.tt_mobile_no_search_results));
            mSearchListPois.setProgressBarVisibility(View.INVISIBLE);
            mSearchListPois.showNoResultsMessage(getString(R.string.tt_mobile_search_no_pois_found));
        } else {
            // Any other text schedules mStartSearch after the debounce delay.
            mHandler.postDelayed(mStartSearch, SEARCH_START_OFFSET);
        }
    }

    private void clearResultCache() {
        // An empty mLastResponseQuery marks the cache as holding nothing, so any non-empty query
        // counts as new.
        mLastResponseQuery = "";
        mSearchResponseCache.clear();
    }

    /**
     * Hides the keyboard whenever a result list scrolls.
     */
    private class ResultsListScrollCallback implements ScrollCallback {
        @Override
        public void onScroll() {
            mActionBarController.hideKeyboard();
        }
    }

    /**
     * instantiateItem assigns mSearchListAddresses and mSearchListPois, for a new page or one the
     * fragment manager restored, so they stay null until the pager creates the pages. That is why
     * several methods check them for null.
     */
    public class SimpleListAdapter extends FragmentPagerAdapter {

        /**
         * Used only to resolve page titles.
         */
        Context context = null;

        public SimpleListAdapter(Context context, FragmentManager mgr) {
            super(mgr);
            this.context = context;
        }

        @Override
        public int getCount() {
            return SEARCH_PAGE_AMOUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // instantiateItem takes the page up, whether it is made here or restored.
            return SearchListFragment.newInstance(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page restored with the activity, for example after a rotation, skips getItem.
            SearchListFragment fragment = (SearchListFragment) super.instantiateItem(container, position);
            // Assigns the page to its field, and sets the callbacks on every instantiation so that
            // a restored page also reports selections and scrolls to this fragment instance.
            if (position == 0) {
                mSearchListAddresses = fragment;
            } else if (position == 1) {
                mSearchListPois = fragment;
            }
            fragment.setSearchCallback(SearchResultsFragment.this);
            fragment.setScrollCallback(new ResultsListScrollCallback());
            return fragment;
        }

        @Override
        public String getPageTitle(int position) {
            return context.getResources().getString(SearchListFragment.getTitle(position));
        }
    }

    /**
     * Numeric codes 0, 1 and 2 through getValue. The pager listener sets only ADDRESS and POI.
     */
    public enum SearchMode {
        ADDRESS(0), POI(1), ALL(2);

        private final int mode;

        SearchMode(int mode) {
            this.mode = mode;
        }

        public int getValue() {
            return mode;
        }
    }
}
