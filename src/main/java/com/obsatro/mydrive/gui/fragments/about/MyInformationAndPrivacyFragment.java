/*
 * Shows the static information and privacy page and, on creation, sets the action bar title and
 * shows its back button through the host's ActionBarController. Both the About screen and the
 * consent screen open it, so each host must implement that interface or onAttach throws.
 */
package com.obsatro.mydrive.gui.fragments.about;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;

public class MyInformationAndPrivacyFragment extends Fragment {
    private ActionBarController mActionBarController;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mActionBarController = (ActionBarController) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement ActionBarController");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_info_privacy, container, false);
        mActionBarController.setTitle(getResources().getString(R.string.tt_my_information_and_privacy));
        // The back button is shown because both callers place this page on top of another screen.
        mActionBarController.showBackButton();
        return fragmentView;
    }
}
