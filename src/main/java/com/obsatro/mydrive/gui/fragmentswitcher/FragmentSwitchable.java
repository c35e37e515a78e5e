package com.obsatro.mydrive.gui.fragmentswitcher;

import android.support.v4.app.Fragment;

/**
 * A screen that shows the fragment FragmentSwitchLogic hands it.
 */
public interface FragmentSwitchable {
    void doReplaceFragment(Fragment fragment);
}
