/*
 * Builds a dialog whose settings button opens the system's location settings page.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.obsatro.mydrive.trafficviewer.R;

/**
 * Asks the user to turn the phone's location on, in the location settings.
 */
public class LocationServicesFragment extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog changes no setting itself; the user turns location on in the opened page, and
        // cancel only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.tt_mobile_location_services_text)
                .setPositiveButton(R.string.tt_mobile_settings,
                        (dialog, which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
