package com.obsatro.mydrive.trafficviewer.gui;

import android.support.v4.app.Fragment;

import com.obsatro.mydrive.commons.components.TTDialogFragment;
import com.obsatro.mydrive.trafficviewer.BuildConfig;

/**
 * A screen that searches addresses online and tells the user when the search fails.
 */
public abstract class AddressSearchFragment extends Fragment {

    protected abstract void performSearch();

    /** Runs the search at once, as a test build does instead of searching by itself. */
    public void performTestSearch() {
        performSearch();
    }

    /** A test build ("espresso") leaves starting the searches to its tests. */
    protected boolean isTestBuildType() {
        return "espresso".equals(BuildConfig.BUILD_TYPE);
    }

    protected void showErrorDialog(int messageRes) {
        showErrorDialog(messageRes, null);
    }

    /** Shows the message; its OK runs onOk, when given. */
    protected void showErrorDialog(int messageRes, TTDialogFragment.OnOkClick onOk) {
        TTDialogFragment.newInstance(messageRes, onOk).show(getFragmentManager(), TTDialogFragment.class.getName());
    }
}
