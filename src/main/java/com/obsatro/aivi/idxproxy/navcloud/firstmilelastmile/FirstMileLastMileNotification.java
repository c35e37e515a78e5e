/*
 * Shows one high-priority notification for the first-mile and last-mile flows. The first-mile
 * variant shows a cleaned-up car position address, and the last-mile variant shows a destination
 * address. Both build through createNotification, and tapping the notification sends an intent to
 * this app with a find-my-car extra. Every display and cancel uses the same notification id, so a
 * new display replaces the previous one.
 */
package com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.obsatro.aivi.idxproxy.R;

public final class FirstMileLastMileNotification {

    /**
     * The channel created in createNotificationChannel and every builder use this id, so on
     * Android O and later the notification is posted to that channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "firstmilelastmile_notification_channel";
    private final NotificationManager mNotificationManager;
    private final Context mContext;
    private static FirstMileLastMileNotification sInstance;

    private FirstMileLastMileNotification(final Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Creates the single instance lazily and is synchronized so that concurrent first calls cannot
     * create two. Later calls ignore their context argument.
     */
    public synchronized static FirstMileLastMileNotification getInstance(
            final Context context) {
        if (sInstance == null) {
            sInstance = new FirstMileLastMileNotification(context);
        }
        return sInstance;
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26. Creating a channel again with the same id does not add
        // a second one, so running this before each notify creates it only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel =
                    new NotificationChannel(
                            NOTIFICATION_CHANNEL_ID,
                            mContext.getString(R.string.tt_notification_category_firstmile_lastmile),
                            NotificationManager.IMPORTANCE_HIGH);

            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public void displayFirstMileNotification(
            final String lastKnownCarPositionAddress) {
        // Strips HTML markup, then replaces each carriage return and each line feed separately. A
        // CR LF pair between two lines therefore becomes ", , " between them.
        final String address = Html.fromHtml(lastKnownCarPositionAddress).toString().replaceAll(
                "(\\r|\\n)", ", ");

        final String notificationTitle = mContext.getString(
                R.string.tt_mobile_notification_lastmile_title);

        createNotificationChannel();

        mNotificationManager.notify(
                67,
                createNotification(notificationTitle, address));
    }

    public void displayLastMileNotification(final String destinationAddress) {
        final String notificationTitle = mContext.getString(
                R.string.tt_mobile_notification_lastmile_continueroute_title);

        createNotificationChannel();

        mNotificationManager.notify(
                67,
                createNotification(notificationTitle, destinationAddress));
    }

    public void clearNotification() {
        // Uses the same id as both display methods, so it removes whichever notification was shown
        // last.
        mNotificationManager.cancel(67);
    }

    public void destroy() { mNotificationManager.cancel(67); }

    private Notification createNotification(final String notificationTitle,
                                            final String address) {

        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(
                        mContext,
                        NOTIFICATION_CHANNEL_ID
                );


        // The address is both the BigTextStyle text and the content text: the collapsed view shows
        // it in short and the expanded view shows all of it. Auto-cancel dismisses the
        // notification when it is tapped.
        builder
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.ic_map)
                .setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(notificationTitle)
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                                .bigText(address))
                .setContentText(address)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(false);

        setPendingIntent(builder);

        return builder.build();
    }

    private void setPendingIntent(final NotificationCompat.Builder builder) {

        final Intent startActivityIntent = new Intent(Intent.ACTION_SEND);
        startActivityIntent.setPackage(mContext.getPackageName());
        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityIntent.putExtra("StartFromNotification", "FindMyCar");
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. setPackage limits the
        // ACTION_SEND intent to activities of this app.
        final PendingIntent startActivityPendingIntent = PendingIntent.getActivity(mContext,
                778, startActivityIntent,
                PendingIntent.FLAG_ONE_SHOT);

        builder.setContentIntent(startActivityPendingIntent);
    }
}
