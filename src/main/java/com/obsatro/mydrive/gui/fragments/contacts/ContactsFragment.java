/*
 * Lists the contacts that have addresses and opens a geocode screen for the tapped row. The list
 * is reloaded from the content resolver each time the screen resumes. The adapter is created in
 * onCreateView and filled in onResume, so the view must exist before the first resume.
 */
package com.obsatro.mydrive.gui.fragments.contacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.components.list.LocationListAdapter;
import com.obsatro.mydrive.commons.components.list.LocationListItem;
import com.obsatro.mydrive.commons.contact.ContactBundle;
import com.obsatro.mydrive.commons.contact.ContactsManager;

/**
 * The screen of the phone's contacts that have an address. Picking one looks its address up
 * (ContactGeocodeFragment) to show it on the map.
 */
public class ContactsFragment extends Fragment {
    private LocationListAdapter<ContactBundle> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.contacts_fragment, container, false);
        mAdapter = new LocationListAdapter<>(getActivity(), R.layout.list_control_favorites);
        list.setAdapter(mAdapter);
        // The tapped position indexes the adapter, whose items wrap the ContactBundle handed on to
        // ContactGeocodeFragment.
        list.setOnItemClickListener((parent, row, position, id) -> ((ActionBarController) getActivity())
                .replaceFragment(ContactGeocodeFragment.newInstance(mAdapter.getItem(position).getRepresentedObject())));
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ActionBarController) getActivity()).setTitle(getString(R.string.tt_mobile_menu_contacts));
        // Clearing first keeps rows from doubling each time the screen resumes.
        mAdapter.clear();
        for (ContactBundle contact : new ContactsManager(getActivity().getContentResolver()).getContactAddresses()) {
            // A missing name or address becomes a null label, and every row gets the same contact
            // icon.
            mAdapter.add(new LocationListItem<>(contact.displayName.orNull(), contact.displayAddress.orNull(), null,
                    contact, R.drawable.ic_list_contact));
        }
    }
}
