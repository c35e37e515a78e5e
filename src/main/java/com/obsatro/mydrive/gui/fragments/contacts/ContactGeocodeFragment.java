/*
 * Supplies the base class with a title, an address string and a callback for the lookup's three
 * outcomes, all built from a ContactBundle kept in the arguments. The callback shows the contact's
 * result, opens the search screen, or shows an error dialog that pops the back stack. The contact
 * is read back from the arguments on every call, so instances must come from newInstance, or
 * getContact finds nothing.
 */
package com.obsatro.mydrive.gui.fragments.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.contact.ContactBundle;
import com.obsatro.mydrive.gui.fragments.NKWRequestIndicatorFragmentBase;
import com.obsatro.mydrive.trafficviewer.gui.SearchResultsFragment;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;

/**
 * Looks a contact's address up: one match shows the contact there on the map, several open the
 * search screen to pick from, none tells the user so.
 */
public class ContactGeocodeFragment extends NKWRequestIndicatorFragmentBase {
    private static final String ARG_CONTACT = "BUNDLE-CONTACT-KEY";

    public static ContactGeocodeFragment newInstance(ContactBundle contact) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_CONTACT, contact);
        ContactGeocodeFragment fragment = new ContactGeocodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base's onCreateView runs only for its side effects. Its returned view is discarded
        // and this layout is returned instead.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.contact_geocode_fragment, container, false);
    }

    private ContactBundle getContact() {
        return getArguments().getParcelable(ARG_CONTACT);
    }

    @Override
    protected String getTitle() {
        // A contact without a display name gives an empty title instead of null.
        return getContact().displayName.or("");
    }

    @Override
    protected String getAddressToSearch() {
        return getContact().routeAddress.or("");
    }

    @Override
    protected NKWResultCallback getNKWResultCallback() {
        return new NKWResultCallback() {
            @Override
            public void onOneResult(Address address) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(ARG_CONTACT, SearchResultsFragment.getContactBundleForSearch(getContact(), address));
                // The address is passed twice: once merged into the contact bundle, and once on
                // its own under a separate key.
                bundle.putSerializable("NKW-ADDRESS-BUNDLE-KEY", address);
                mActionBarController.showContactSearchResult(bundle);
            }

            @Override
            public void onZeroResult() {
                showErrorDialog(R.string.tt_mobile_no_search_results, activity -> mActionBarController.popBackStack());
            }

            @Override
            public void onManyResults() {
                Bundle bundle = new Bundle();
                bundle.putParcelable(ARG_CONTACT, getContact());
                // The search screen is seeded with the same query text that produced several
                // matches, together with the unchanged contact.
                bundle.putString("search", getAddressToSearch());
                mActionBarController.goToSearchScreen(bundle);
            }
        };
    }
}
