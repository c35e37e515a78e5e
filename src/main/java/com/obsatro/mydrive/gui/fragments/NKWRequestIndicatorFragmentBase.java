/*
 * Runs an address search when the screen resumes, spins a progress indicator meanwhile, and hands
 * the outcome to a subclass through NKWResultCallback by match count: one, none or many.
 * Subclasses supply the title, the address text and the callback. Once results have arrived, a
 * flag in the arguments makes the next onResume pop this fragment off the back stack instead of
 * searching again. The callback is bound to the view model from onResume to onPause, and a search
 * error shows a dialog whose OK also pops the back stack.
 */
package com.obsatro.mydrive.gui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.components.TTDialogFragment;
import com.obsatro.mydrive.trafficviewer.SearchResultsViewModel;
import com.obsatro.mydrive.trafficviewer.gui.AddressSearchFragment;
import com.obsatro.mydrive.ttcloud.navkitworker.SearchQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Matches;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.SearchResponse;

public abstract class NKWRequestIndicatorFragmentBase extends AddressSearchFragment {
    /**
     * Argument key; when true, a result has already been delivered and the fragment leaves on its
     * next resume.
     */
    private static final String ARG_ENTER_BACK_FLOW = "is-back-flow";

    private Animation mProgressBarAnimation;
    private SearchResultsViewModel mViewModel;

    protected ActionBarController mActionBarController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onResume and onPause dereference the view model, so it has to be created here, before
        // either runs.
        mViewModel = new SearchResultsViewModel(getActivity().getApplicationContext());
        mProgressBarAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);

        // No view is built here; getProgressBarView handles the absent view by returning null.
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            mActionBarController = (ActionBarController) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement ActionBarController");
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // getArguments must be non-null, since it is read without a check. Returning here skips
        // binding and search, so coming back to this fragment after a result leaves it at once.
        if (getArguments().getBoolean(ARG_ENTER_BACK_FLOW)) {
            getActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        mViewModel.bind(mOnContactGeocodeListener);
        mActionBarController.setTitle(getTitle());
        // In test builds neither the spinner nor the search starts; performTestSearch starts the
        // search instead.
        if (!isTestBuildType()) {
            startAnimation();
            performSearch();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        mViewModel.unbind();
    }

    private final SearchResultsViewModel.Callback mOnContactGeocodeListener = new SearchResultsViewModel.Callback() {

        @Override
        public void showAllSearchResults(final SearchResponse searchResponse) {
            showAddressSearchResults(searchResponse);
        }

        @Override
        public void showAddressSearchResults(final SearchResponse searchResponse) {

            // Set before dispatch, so any later resume of this fragment pops it.
            getArguments().putBoolean(ARG_ENTER_BACK_FLOW, true);

            final Matches matches = searchResponse.getMatches();
            final int totalMatches = matches.getTotalMatches();
            // Dispatch uses getTotalMatches, not the list size: a total of 3 calls onManyResults
            // with no address, and a total of 1 passes the first listed address.
            if (totalMatches == 1) {
                Address geocodeAddress = matches.getAddresses().get(0);
                getNKWResultCallback().onOneResult(geocodeAddress);
            } else if (totalMatches == 0) {
                getNKWResultCallback().onZeroResult();
            } else {
                getNKWResultCallback().onManyResults();
            }
        }

        @Override
        public void showPOISearchResults(final SearchResponse searchResponse) {
            // Searches here use SearchType.Address, and point-of-interest results are not handled.
            throw new UnsupportedOperationException();
        }

        @Override
        public void showErrorMessage() {
            showErrorDialog(R.string.tt_mobile_error2, new OnErrorDialogButtonClick());
        }

        @Override
        public void onBound() {
            // Not interested in onBind event
        }
    };

    private View getProgressBarView(){
        final View fragmentView = getView();
        // Null before a view exists or when the view has no iv_progress; startAnimation then does
        // nothing.
        return (fragmentView != null ? fragmentView.findViewById(R.id.iv_progress) : null);
    }

    protected abstract String getTitle();

    private void startAnimation() {
        final View progressBar = getProgressBarView();
        if (progressBar != null) {
            progressBar.startAnimation(mProgressBarAnimation);
        }
    }

    @Override
    protected void performSearch() {
        mViewModel.performSearch(getAddressToSearch(), SearchQueryBuilder.SearchType.Address);
    }

    @Override
    public void performTestSearch() {
        // Allowed only in test builds, where onResume skips the automatic search.
        if (!isTestBuildType()) {
            throw new IllegalStateException("This method can be called only from espresso build");
        }
        performSearch();
    }

    private class OnErrorDialogButtonClick implements TTDialogFragment.OnOkClick {

        @Override
        public void onOkClick(final FragmentActivity activity) {
            mActionBarController.popBackStack();
        }
    }

    protected abstract String getAddressToSearch();

    protected abstract NKWResultCallback getNKWResultCallback();

    /**
     * Each showAddressSearchResults call invokes exactly one of these, chosen by the match count.
     */
    protected interface NKWResultCallback {
        void onOneResult(Address address);
        void onZeroResult();
        void onManyResults();
    }

    protected SearchResultsViewModel getViewModel() {
        // Null until onCreateView has run.
        return mViewModel;
    }
}
