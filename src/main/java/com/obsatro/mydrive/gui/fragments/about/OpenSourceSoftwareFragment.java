/*
 * Inflates a fixed layout and, each time its view is created, sets the host's action-bar title and
 * back button. The host activity must implement ActionBarController, because onAttach casts it.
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

/**
 * Static page of the open-source software the app uses and its licences, opened from the About
 * screen.
 */
public class OpenSourceSoftwareFragment extends Fragment {
    private ActionBarController mActionBarController;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement ActionBarController.
        // The field is set here, before onCreateView uses it.
        mActionBarController = (ActionBarController) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_open_source_software, container, false);
        mActionBarController.setTitle(getString(R.string.tt_mobile_opensource));
        mActionBarController.showBackButton();
        return fragmentView;
    }
}
