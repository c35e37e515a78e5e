package com.obsatro.mydrive.gui.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import com.obsatro.mydrive.R;

/**
 * Dialogs and the network checks that decide whether they show.
 */
public final class DialogHelper {
    private DialogHelper() {
    }

    /** Whether the active network is connected and of the given ConnectivityManager type. */
    public static boolean isConnectedByType(Context context, int connectivityManagerType) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = manager.getActiveNetworkInfo();
        return active != null && active.isConnected() && active.getType() == connectivityManagerType;
    }

    /** Warns that the mobile network may charge for data; its button calls the listener. */
    public static AlertDialog createDataChargeWarningDialog(Activity activity, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.tt_mobile_data_charge_warning_title)
                .setMessage(R.string.tt_mobile_data_charge_warning_message)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(false)
                .create();
    }
}
