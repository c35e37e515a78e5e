/*
 * Builds the fragment a screen switch asks for and hands the new instance to the
 * FragmentSwitchable given at construction. A request for ContactsFragment is diverted to
 * ContactsPermissionRequestFragment while write-contacts permission is not granted. Every other
 * class is created by reflection through its no-argument constructor.
 */
package com.obsatro.mydrive.gui.fragmentswitcher;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.content.PermissionChecker;

import com.obsatro.mydrive.gui.fragments.contacts.ContactsFragment;
import com.obsatro.mydrive.gui.fragments.contacts.ContactsPermissionRequestFragment;

import nl.nspyre.commons.logging.Log;
import nl.nspyre.commons.logging.Logger;

@Log(tag = "FragmentSwitchLogic")
public class FragmentSwitchLogic {
    private Context mContext;
    private FragmentSwitchable mFragmentSwitchable;

    public FragmentSwitchLogic(Context context, FragmentSwitchable fragmentSwitchable) {
        mContext = context;
        mFragmentSwitchable = fragmentSwitchable;
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor. If creation fails, the error
     * is only logged and doPlaceFragment is never called, so the current screen stays.
     */
    public void onReplaceFragment(Class<? extends Fragment> fragmentClass) {
        try {
            // This compares Class objects by identity, so a subclass of ContactsFragment skips the
            // permission check.
            if (fragmentClass == ContactsFragment.class) {
                // Check whether permission is granted
                if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.WRITE_CONTACTS)
                        != PermissionChecker.PERMISSION_GRANTED) {
                    mFragmentSwitchable.doReplaceFragment(ContactsPermissionRequestFragment.class.newInstance());
                } else {
                    mFragmentSwitchable.doReplaceFragment(fragmentClass.newInstance());
                }
            } else {
                mFragmentSwitchable.doReplaceFragment(fragmentClass.newInstance());
            }
        } catch (InstantiationException e) {
            Logger.e("InstantiationException, cant load fragment", e);
        } catch (IllegalAccessException e) {
            Logger.e("IllegalAccessException, cant load fragment", e);
        }
    }
}
