/*
 * Builds and shows a high-priority notification that asks the user to accept or deny pairing and
 * displays a verification code. The constructor fills the builder once. show() creates the channel
 * on Android O and later, then posts under a fixed id. The static cancel() removes that same id
 * and broadcasts a pair-timeout intent. The static isEnabled() reports whether the notification
 * would be visible, without needing an instance.
 */
package com.obsatro.mydrive.communication.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.obsatro.commons.notification.NotificationUtils;
import com.obsatro.mydrive.bluetooth.R;

public class PairVerifyNotification {

    private final String mVerificationCode;
    private final Context mContext;
    /**
     * Filled once by the constructor; show() builds a fresh notification from it each time.
     */
    final NotificationCompat.Builder mBuilder;

    /**
     * Payloads for the accept and deny broadcast intents.
     */
    static final String EXTRA_ACTION_DENY = "deny";
    static final String EXTRA_ACTION_ACCEPT = "accept";

    private static final String NOTIFICATION_CHANNEL_ID = "pairverify_notification_channel";

    public PairVerifyNotification(Context context, String verificationCode) {
        mContext = context;
        mVerificationCode = verificationCode;
        mBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID);
        initializeNotification();
    }

    private void initializeNotification() {
        // The code is formatted into one string, which serves as both the collapsed text and the
        // expanded big text.
        final String verificationString = mContext.getString(R.string.tt_mobile_notification_pair_bigText, mVerificationCode);

        PendingIntent acceptIntent = NotificationUtils.createPendingBroadcastIntent(mContext, 797, EXTRA_ACTION_ACCEPT);

        PendingIntent denyIntent = NotificationUtils.createPendingBroadcastIntent(mContext, 795, EXTRA_ACTION_DENY);

        // Tapping the body sends a broadcast whose payload is the verification code itself, not
        // accept or deny.
        PendingIntent contentIntent = NotificationUtils.createPendingBroadcastIntent(mContext, 796, mVerificationCode);

        // Auto-cancel is off, so the notification stays after a tap until cancel() removes it.
        mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.ic_pair_notification)
                .setContentTitle(mContext.getString(R.string.tt_mobile_notification_pair_title))
                .setContentText(verificationString)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(verificationString))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0)
                .setAutoCancel(false)
                .addAction(R.drawable.ic_done,
                        mContext.getString(R.string.tt_mobile_notification_pair_accept),
                        acceptIntent)
                .addAction(R.drawable.ic_close,
                        mContext.getString(R.string.tt_mobile_notification_pair_deny),
                        denyIntent)
                .setContentIntent(contentIntent);
    }

    public static boolean isEnabled(Context context) {
        if (!NotificationUtils.areNotificationsEnabled(context)) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A channel the user set to importance none hides the notification; a channel not
            // created yet counts as enabled.
            NotificationChannel channel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            if (channel != null) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }
        }
        return true;
    }

    public void show() {
        final NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before notify on O and later; recreating an existing channel
            // does not change the importance the user chose.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    mContext.getString(R.string.tt_notification_category_pair_verify),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        // This id must match the one in cancel() so the same notification can be removed.
        notificationManager.notify(68, mBuilder.build());
    }

    public static void cancel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(68);
        // The pair-timeout broadcast is sent even if no notification was showing.
        Intent intent = new Intent("com.obsatro.mydrive.communication.notifications.PAIR_TIMEOUT");
        context.sendBroadcast(intent);
    }
}
