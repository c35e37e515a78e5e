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

/**
 * This class is responsible for displaying the map update notification
 */
public class MapUpdateNotification
{

    private static final String NOTIFICATION_CHANNEL_ID = "mapupdate_notification_channel";

    private final Context mContext;

    private final NotificationManager mNotificationManager;

    /**
     * Constructor which initializes the class.
     * @param context The idxproxy context.
     */
    public MapUpdateNotification(final Context context)
    {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannel notificationChannel
                    = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            mContext.getString(R.string.tt_notification_category_map_update),
                            NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * This method configures the displayed notification texts.
     * @param notificationBuilder The builder which, shall get the contents for actual notification.
     */
    private void setNotificationText(final NotificationCompat.Builder notificationBuilder)
    {
        final String notification_message = mContext.getString(R.string.tt_map_update_notification_message);

        notificationBuilder.setContentTitle(mContext.getString(R.string.tt_map_update_notification_title));
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notification_message));
        notificationBuilder.setContentText(notification_message);
    }

    /**
     * Creates the actual map update notification.
     * @return Notification object.
     */
    private Notification createNotification()
    {
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.ic_map);
        notificationBuilder.setDefaults(0);

        setNotificationText(notificationBuilder);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(false);

        setPendingIntent(notificationBuilder);
        return notificationBuilder.build();
    }

    public void display()
    {
        mNotificationManager.notify(69, createNotification());
    }

    /**
     * Sets Pending intent (which will be called when user clicks on the notification)
     * for the map update notification.
     * @param notificationBuilder
     *            Object to set PendingIntent for.
     */
    private void setPendingIntent(final NotificationCompat.Builder notificationBuilder)
    {
        final Intent notificationIntent = new Intent(Intent.ACTION_SEND);
        notificationIntent.setPackage(mContext.getPackageName()); // Make intent explicit for internal application.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("StartFromNotification", "MapUpdate");

        final PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
                810,
                notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.setContentIntent(pendingIntent);

    }
}
