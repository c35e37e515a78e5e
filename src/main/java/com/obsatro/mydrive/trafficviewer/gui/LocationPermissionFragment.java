/*
 * Builds a dialog whose settings button opens this app's details page in the system settings,
 * where the user can grant the refused permission.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.obsatro.mydrive.trafficviewer.R;

/**
 * Asks the user, who refused the location permission, to give it in the app's settings.
 */
public class LocationPermissionFragment extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The page is named by a "package:" URI holding the app's package name; cancel only closes
        // the dialog and opens nothing.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.tt_mobile_location_permission_text)
                .setPositiveButton(R.string.tt_mobile_settings, (dialog, which) -> startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getActivity().getPackageName(), null))))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
