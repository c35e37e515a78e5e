/*
 * A button asks for read and write contacts permissions. When the result grants, this screen pops
 * the back stack and switches the host to ContactsFragment through FragmentSwitchLogic. The host
 * activity must implement both ActionBarController and FragmentSwitchable, because it is cast to
 * each.
 */
package com.obsatro.mydrive.gui.fragments.contacts;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.gui.fragmentswitcher.FragmentSwitchLogic;
import com.obsatro.mydrive.gui.fragmentswitcher.FragmentSwitchable;

/**
 * Shown instead of the contacts while the app may not use them, to ask for that permission; once
 * it is granted, the contacts take its place.
 */
public class ContactsPermissionRequestFragment extends Fragment {
    private static final int REQUEST_CONTACTS = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_permission_fragment, container, false);
        view.findViewById(R.id.btn_contacts_permission_allow).setOnClickListener(v -> requestPermissions(
                new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, REQUEST_CONTACTS));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ActionBarController) getActivity()).setTitle(getString(R.string.tt_mobile_menu_contacts));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the length of the results and their second entry, for WRITE_CONTACTS, are checked.
        // A denial, or a cancelled request with empty arrays, leaves this screen showing.
        if (grantResults.length == 2 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            // Pops the top back-stack entry before ContactsFragment is shown in its place.
            getFragmentManager().popBackStack();
            new FragmentSwitchLogic(getActivity(), (FragmentSwitchable) getActivity()).onReplaceFragment(ContactsFragment.class);
        }
    }
}
