package com.obsatro.mydrive.commons.components;

/**
 * A screen that may handle the back key and the action bar's back button itself; true when it did.
 */
public interface OnBackEventListener {
    boolean onBackPressed();

    boolean onActionBarBackPressed();
}
