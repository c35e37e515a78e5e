/*
 * Extends a contact marker with an UPDATE_ADDRESS balloon action that writes the search result's
 * address into the contact's stored address through the view model; every other action is passed
 * to the parent. The contact bundle must be set before that action runs, because its address id
 * picks which address gets updated.
 */
package com.obsatro.mydrive.trafficviewer.map.markers;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.contact.ContactAddress;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.gui.MarkerCallback;
import com.obsatro.mydrive.trafficviewer.map.balloon.BalloonAction;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentPresenter;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;

import java.util.List;

/**
 * A contact whose address the app may change, at the address the search found for it: its balloon
 * offers to write that address into the contact (UPDATE_ADDRESS).
 */
public class ContactEditablePointMarker extends ContactPointMarker {
    private final Address mNkwAddress;

    public ContactEditablePointMarker(Coordinates location, MapViewModel viewModel, MapFragmentPresenter presenter,
                                      String thumbnailUri, MarkerCallback callback, Address nkwAddress) {
        super(location, viewModel, presenter, thumbnailUri, MarkerType.CONTACT_EDITABLE, callback);
        mNkwAddress = nkwAddress;
    }

    @Override
    protected void executeAction(BalloonAction action) {
        if (action != BalloonAction.UPDATE_ADDRESS) {
            super.executeAction(action);
            return;
        }
        // The house number is appended only when street and number are both present: a street with
        // a null number gives the street alone, and a null street gives null.
        String street = mNkwAddress.getStreet() == null || mNkwAddress.getHouseNumber() == null
                ? mNkwAddress.getStreet() : mNkwAddress.getStreet() + " " + mNkwAddress.getHouseNumber();
        mViewModel.updateContactAddress(mContactBundle.addressId, new ContactAddress(street,
                first(mNkwAddress.getPostcodes()), first(mNkwAddress.getPlaces()), mNkwAddress.getCountryCode()));
    }

    private static String first(List<String> values) {
        // A null or empty list gives null; otherwise only the first postcode or place is kept.
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
