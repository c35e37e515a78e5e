/*
 * Shows a small notification dialog near the top of the screen, with the icon and message set by
 * Type, that lets touches pass through and cancels itself after ten seconds. A static ready flag
 * gates display: readyForDialog must be called before show, and each successful show clears the
 * flag. One readyForDialog call therefore allows one dialog across all instances. Call
 * setTopMargin before show to shift the dialog further down.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.obsatro.mydrive.trafficviewer.R;

public final class SyncCloudDialog {
    private static final String TAG = SyncCloudDialog.class.getSimpleName();

    /**
     * Milliseconds until the shown dialog cancels itself.
     */
    private static final int DIALOG_DURATION = 10000;

    private final Type mType;
    private final Context mContext;
    private Dialog mDialog;
    private int mTopMargin;

    /**
     * Static, so it is shared by every instance rather than per dialog.
     */
    private static boolean sCanDisplayDialogFlag = false;

    public static void readyForDialog() {
        sCanDisplayDialogFlag = true;
    }

    private static boolean isReadyForDialog() {
        return sCanDisplayDialogFlag;
    }

    private static void clearReadyState() {
        sCanDisplayDialogFlag = false;
    }

    public enum Type {

        SUCCESS(R.drawable.ic_notification_checkmark,
                R.string.tt_mobile_dialog_destination_sent_success),

        FAIL(R.drawable.ic_notification_warning, R.string.tt_mobile_dialog_sync_fail);


        public final @DrawableRes int imageId;
        public final @StringRes int messageId;

        private Type(@DrawableRes int imageId, @StringRes int messageId) {
            this.imageId = imageId;
            this.messageId = messageId;
        }
    }

    private SyncCloudDialog(final Context context, final Type type) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(type);
        mContext = context;
        mType = type;
    }

    public static SyncCloudDialog create(final Context context, final Type type) {
        return new SyncCloudDialog(context, type);
    }

    boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void show() {
        if (!isReadyForDialog()) {
            Log.d(TAG, "I can't display the dialog because I wasn't readyForDialog");
        } else {
            // Replaces any dialog reference this instance held from an earlier show.
            mDialog = this.create();
            mDialog.show();
            // Auto disappear the dialog after DIALOG_DURATION.
            new Handler().postDelayed(() -> mDialog.cancel(), DIALOG_DURATION);
            // Cleared after showing, so another dialog needs a new readyForDialog call.
            clearReadyState();
        }
    }

    private Dialog create() {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(this.buildView());
        final Window window = dialog.getWindow();
        if (window != null) {
            // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the window behind, and
            // clearing FLAG_DIM_BEHIND leaves that window undimmed.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            final WindowManager.LayoutParams params = window.getAttributes();
            // Offset from the top edge, in pixels: a margin of 48 plus a padding of 16 places the
            // dialog 64 px down.
            params.y = mTopMargin + getTopPadding();
        }
        return dialog;
    }

    void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private View buildView() {
        final View view = View.inflate(mContext, R.layout.cloud_dialog, null);
        final ImageView icon = (ImageView) view.findViewById(R.id.tt_dialog_icon);
        final TextView label = (TextView) view.findViewById(R.id.tt_dialog_label);
        icon.setImageResource(mType.imageId);
        label.setText(mType.messageId);
        return view;
    }

    void setTopMargin(int topMargin) {
        mTopMargin = topMargin;
    }

    private int getTopPadding() {
        // getDimension returns pixels as a float, and the cast drops the fraction.
        return (int) mContext.getResources().getDimension(R.dimen.dialog_top_padding);
    }
}
