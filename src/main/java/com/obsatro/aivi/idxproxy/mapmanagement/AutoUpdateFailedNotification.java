package com.obsatro.aivi.idxproxy.mapmanagement;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.aivi.idxproxy.mapmanagement.wrappers.InstalledPackageParcelable;
import com.obsatro.mapupdatelibrary.MapUpdate;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;

/**
 * This class is responsible for displaying a notification warning that the auto update failed.
 */
public class AutoUpdateFailedNotification
{
    private static final String NOTIFICATION_CHANNEL_ID = "autoupdatefailed_notification_channel";

    private final Context mContext;

    private final NotificationManager mNotificationManager;

    public AutoUpdateFailedNotification(final Context context)
    {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannel notificationChannel
                    = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            mContext.getString(R.string.tt_notification_category_auto_update_failed),
                            NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Creates a notification
     * @param installedPackage that should indicate the package that was tried to get updated.
     * @param errorType that contains the error that happened
     * @return a {@link Notification} warning that the auto update failed.
     */
    private Notification createNotification(final InstalledPackage installedPackage, final int errorType)
    {
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.ic_download);
        notificationBuilder.setDefaults(0);
        notificationBuilder.setContentTitle(mContext.getString(R.string.tt_auto_update_failed_notification_title));
        notificationBuilder.setContentText(mContext.getString(R.string.tt_auto_update_failed_notification, installedPackage.getName()));
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(false);

        final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(mContext.getString(R.string.tt_auto_update_failed_notification_title));
        inboxStyle.addLine(mContext.getString(R.string.tt_auto_update_failed_notification, installedPackage.getName()));
        inboxStyle.addLine(getStringForError(errorType));
        notificationBuilder.setStyle(inboxStyle);
        setPendingIntent(notificationBuilder, installedPackage, errorType);
        return notificationBuilder.build();
    }

    /**
     * Displays a notification warning that the auto update failed.
     * @param installedPackage that should indicate the package that was tried to get updated.
     * @param errorType that contains the error that happened
     */
    public void display(final InstalledPackage installedPackage, final int errorType)
    {
        mNotificationManager.notify(70, createNotification(installedPackage, errorType));
    }

    /**
     * Retrieve the right String from the idx error
     * @param errorType that was retrieved when the idx attempted to update.
     * @return the string associated with the error.
     */
    private String getStringForError(final int errorType)
    {
        int textId = R.string.tt_auto_update_failed_error_map_unknown_error;
        final MapUpdate.ErrorTypes[] values = MapUpdate.ErrorTypes.values();
        if ((errorType >= 0) && (errorType < values.length))
        {
            final MapUpdate.ErrorTypes errorId = values[errorType];
            switch (errorId)
            {
                case EErrorCommunicationError:
                    textId = R.string.tt_auto_update_failed_error_map_server_unavailable;
                    break;
                case EErrorNoNetworkConnection:
                    textId = R.string.tt_auto_update_failed_error_network_connection;
                    break;
                case EErrorNoStorageSpace:
                case EErrorOutOfDiskSpaceQuota:
                    textId = R.string.tt_auto_update_failed_error_storage_space;
                    break;
                default:
                    break;
            }
        }
        return mContext.getString(textId);
    }

    private void setPendingIntent(final NotificationCompat.Builder notificationBuilder, final InstalledPackage installedPackage, final int errorType)
    {
        final Intent notificationIntent = new Intent(Intent.ACTION_SEND);
        notificationIntent.setPackage(mContext.getPackageName()); // Make intent explicit for internal application.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("StartFromNotification", "AutoUpdateFailed");
        // Provide the package that failed to update and the error as extras for the intent
        notificationIntent.putExtra("installed_package", new InstalledPackageParcelable(installedPackage));
        notificationIntent.putExtra("error_code", errorType);
        final PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
                0,
                notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
    }
}
