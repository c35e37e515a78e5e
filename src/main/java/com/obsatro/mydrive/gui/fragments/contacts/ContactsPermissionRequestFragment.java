package com.obsatro.mydrive.gui.fragments.contacts;

import android.support.v4.app.Fragment;

/**
 * Shown instead of the contacts while the app may not use them, to ask for that permission.
 */
public class ContactsPermissionRequestFragment extends Fragment {
}
