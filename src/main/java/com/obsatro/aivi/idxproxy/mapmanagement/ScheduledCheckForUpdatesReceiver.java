package com.obsatro.aivi.idxproxy.mapmanagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nl.nspyre.commons.logging.Logger;

/**
 * Broadcast receiver which is triggered by the alarm manager, to check for updates.
 */

public class ScheduledCheckForUpdatesReceiver extends BroadcastReceiver
{

    public static final String ACTION_SCHEDULED_CHECK_FOR_UPDATES =
            "com.obsatro.aivi.idxproxy.mapmanagement.SCHEDULED_CHECK_FOR_UPDATES";

    /*
    Using the JobintentService here, because the broadcastreceiver uses a Handler to handle its work.
    This means it will do its work on the mainthread.
     */
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        if ((intent != null) && ACTION_SCHEDULED_CHECK_FOR_UPDATES.equals(intent.getAction()))
        {
            Logger.i("Received alarm to check for updates.");
            final Intent scheduledCheckForUpdatesServiceIntent = new Intent(context, ScheduledCheckForUpdatesIntentService.class);
            scheduledCheckForUpdatesServiceIntent.setAction(ACTION_SCHEDULED_CHECK_FOR_UPDATES);
            final long period = intent.getLongExtra(AutoUpdateManager.AUTO_UPDATE_INTENT_PERIOD_KEY, 0);
            scheduledCheckForUpdatesServiceIntent.putExtra(AutoUpdateManager.AUTO_UPDATE_INTENT_PERIOD_KEY,
                    period);
            ScheduledCheckForUpdatesIntentService.enqueueWork(context, scheduledCheckForUpdatesServiceIntent);
        }
        else
        {
            Logger.e("Received invalid intent.");
        }
    }
}
