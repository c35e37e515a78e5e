package com.obsatro.mydrive.gui.fragments.contacts;

import android.support.v4.app.Fragment;

/**
 * The screen of the phone's contacts that have an address.
 */
public class ContactsFragment extends Fragment {
}
