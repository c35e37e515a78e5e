/*
 * Dialog fragment that shows a string-resource message with a single OK button. newInstance puts
 * the message id in the fragment's arguments and keeps the callback in a field. The positive
 * button's listener passes the hosting activity to that callback.
 */
package com.obsatro.mydrive.commons.components;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

/**
 * A message with an OK button; OK closes it and then runs the OnOkClick, when one was given.
 */
public class TTDialogFragment extends DialogFragment {
    public interface OnOkClick {
        void onOkClick(FragmentActivity activity);
    }

    private static final String ARG_MESSAGE = "message";

    /**
     * Null when no callback was given; OK then only closes the dialog.
     */
    private OnOkClick mOnOkClick;

    public static TTDialogFragment newInstance(int messageRes, OnOkClick onOkClick) {
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, messageRes);
        TTDialogFragment dialog = new TTDialogFragment();
        dialog.setArguments(args);
        dialog.mOnOkClick = onOkClick;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An AlertDialog's positive button closes the dialog by itself, so the listener only has
        // to run the callback.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (mOnOkClick != null) {
                        mOnOkClick.onOkClick(getActivity());
                    }
                })
                .create();
    }
}
