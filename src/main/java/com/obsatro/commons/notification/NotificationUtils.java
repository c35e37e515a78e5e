package com.obsatro.commons.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Helpers for the app's notifications.
 */
public final class NotificationUtils {
    /** The broadcast that a notification's action sends, within the app only. */
    public static final String ACTION_NOTIFICATION = "com.obsatro.commons.notification.ACTION";
    /** The value of the action that was chosen, in the broadcast. */
    public static final String EXTRA_VALUE = "value";

    private NotificationUtils() {
    }

    /** A broadcast of ACTION_NOTIFICATION carrying the value, to this app's receivers only. */
    public static PendingIntent createPendingBroadcastIntent(Context context, int requestCode, String value) {
        Intent intent = new Intent(ACTION_NOTIFICATION).setPackage(context.getPackageName()).putExtra(EXTRA_VALUE, value);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
