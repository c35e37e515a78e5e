/*
 * Keeps a single status notification for the hosting service in step with the connection state
 * reported by NotificationViewModel. The constructor registers the channel where needed and posts
 * the view model's creation and binding to the main thread. It then shows the not-connected state
 * at once, so a notification exists before any state event arrives. Each display callback builds a
 * fresh notification, posts it under one fixed id and makes the service foreground with it.
 * destroy posts the unbind through the same main-thread handler.
 */
package com.obsatro.mydrive.applink.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.obsatro.mydrive.applink.R;

import nl.nspyre.commons.logging.Logger;

/**
 * Shows Applink notification.
 */
public final class ApplinkNotification implements NotificationViewModel.Callback {
    /**
     * Passed negated to setVisible in destroy, so destroy requests visibility false.
     */
    private static final boolean REMOVE_NOTIFICATION = true;
    /**
     * Shared by the channel registered on API 26+ and by every builder; on those versions a
     * notification posts only to a channel that exists, so the two must match.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "applink_notification_channel";
    private final NotificationManager mNotificationManager;
    /**
     * Holds the last notification built; each update replaces it.
     */
    private Notification mNotification;
    /**
     * Bound to the main looper; bind and unbind are both posted through it, so they run in the
     * order they were posted.
     */
    private Handler mUiThreadHandler;
    /**
     * Created and cleared only on the main thread; it is null until the posted bind runs and again
     * after destroy's posted unbind.
     */
    private NotificationViewModel mViewModel;
    private final Context mContext;
    private final Service mService;

    /**
     * Creates a notification.
     * @param context Application context.
     * @param service Service of the App.
     */
    public ApplinkNotification(final Context context, Service service) {
        mContext = context;
        mService = service;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, mContext.getString(R.string.tt_notification_category_applink), NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // Binding is posted, so it happens after the constructor returns and view model callbacks
        // arrive on the main thread.
        bindViewModel();

        // Runs synchronously on the constructing thread, before the posted bind, so the service
        // has a foreground notification right away.
        displayNotConnected();
    }

    private void bindViewModel() {
        mUiThreadHandler = new Handler(mContext.getApplicationContext().getMainLooper());
        mUiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mViewModel = new NotificationViewModel();
                mViewModel.bind(ApplinkNotification.this);
            }
        });
    }

    private Notification createNotification(int imageResourceId,  String status) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(imageResourceId);
        // A value of 0 turns off the default sound, vibration and lights for every status change.
        builder.setDefaults(0);

        setNotificationText(status, builder);

        builder.setOngoing(false);

        setPendingIntent(builder);

        return builder.build();
    }

    private void setPendingIntent(NotificationCompat.Builder builder) {
        // Tapping the notification starts the activity that handles this action string;
        // FLAG_ACTIVITY_NEW_TASK is needed because the intent is launched from outside an
        // activity.
        Intent intent = new Intent(mContext.getResources().getString(R.string.ACTION_INTENT_START_APP));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT reuses the pending intent for this request code and intent,
        // replacing its extras, instead of creating another one on each update.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 666, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
    }

    private void setNotificationText(String status, NotificationCompat.Builder builder) {
        builder.setContentTitle(mContext.getString(R.string.tt_mobile_notification_title));

        builder.setContentText(status);
    }

    private void updateNotification(String text, int resId) {
        mNotification = createNotification(resId, text);
        Logger.v("updating notification: text=" + text);
        // The same id goes to notify and startForeground, so each update replaces the foreground
        // notification instead of adding a second one.
        final int TOM_TOM_APPLINK_NOTIFICATION = 66;
        mNotificationManager.notify(TOM_TOM_APPLINK_NOTIFICATION, mNotification);
        mService.startForeground(TOM_TOM_APPLINK_NOTIFICATION, mNotification);
    }

    @Override
    public void onBound() {
        // Intentionally empty because method is part of callback protocol
    }

    /**
     * Unbinds the view model.
     */
    public void destroy() {
        // With REMOVE_NOTIFICATION true this passes false, which setVisible only logs.
        setVisible(!REMOVE_NOTIFICATION);

        // Posted on the same handler after the bind runnable, so it runs after binding; the null
        // check turns a repeated destroy into a no-op.
        mUiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mViewModel != null) {
                    mViewModel.unbind();
                    mViewModel = null;
                }
            }
        });
    }

    @Override
    public void displayBluetoothDisabled() {
        String status = mContext.getString(R.string.tt_mobile_notification_state_bt_off);
        int resId = R.drawable.ic_notification_not_connected;
        updateNotification(status, resId);
    }

    @Override
    public void displayNotConnected() {
        String status = mContext.getString(R.string.tt_mobile_notification_state_not_connected);
        int resId = R.drawable.ic_notification_not_connected;
        updateNotification(status, resId);
    }

    @Override
    public void displayConnected(final String connectedPndType) {
        String status = mContext.getString(R.string.tt_mobile_notification_state_connected);
        int resId = R.drawable.ic_notification_connected;
        updateNotification(status, resId);
    }

    /**
     * Logs the requested notification visibility.
     *
     * @param show Requested visibility.
     */
    public void setVisible(final boolean show) {
        Logger.v("setVisible " + show);
    }
}
