/*
 * Keeps automatic map update checks running: it sets a repeating, inexact wake-up alarm whose
 * broadcast goes to ScheduledCheckForUpdatesReceiver with the current period, and whenever the
 * network reports connected it enqueues an immediate, connectivity-flagged check on
 * ScheduledCheckForUpdatesIntentService. The period starts at 24 hours and can be replaced at
 * runtime by a broadcast carrying a new value, which reschedules the alarm. The constructor
 * registers the period receiver, schedules the alarm and subscribes to connectivity changes;
 * stop() undoes all three.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.obsatro.commons.NetworkManager;

import nl.nspyre.commons.logging.Log;
import nl.nspyre.commons.logging.Logger;

/**
 * This class wraps the AlarmManager and provides the ability to check for updates with a given period.
 */
@Log(tag = "AutoUpdateManager")
public class AutoUpdateManager implements NetworkManager.IConnectivityChangedListener
{
    /**
     * Extra read from the period-change broadcast, holding the new period in milliseconds.
     */
    private static final String KEY_UPDATE_PERIOD = "update_period";

    /**
     * Boolean extra telling the service that a connectivity change, not the alarm, started the
     * check; the task then runs only if a stored period has elapsed.
     */
    static final String KEY_CONNECTIVITY_CHANGED = "connectivity_changed";

    private static final String ACTION_AUTO_UPDATE_PERIOD =
            "com.obsatro.aivi.idxproxy.mapmanagement.AUTO_UPDATE_PERIOD";

    /**
     * 24 hours = 86,400,000 ms; also the fallback when a period broadcast lacks its extra.
     */
    private static final long AUTO_UPDATE_DEFAULT_PERIOD_MS = 24 * DateUtils.HOUR_IN_MILLIS;

    /**
     * Tolerance subtracted from the period by CheckForUpdatesTask because inexact alarms can fire
     * early; with the default period a check counts as due after 23h45m.
     */
    static final long ACCURACY_MS = 15 * DateUtils.MINUTE_IN_MILLIS;

    /**
     * Extra that carries the period in ms from the alarm and connectivity intents to the service,
     * which passes it to the task.
     */
    static final String AUTO_UPDATE_INTENT_PERIOD_KEY = "auto_update_period";

    private final AlarmManager mAlarmManager;

    private final Context mContext;

    /**
     * Kept so the alarm can be cancelled; null whenever nothing is scheduled.
     */
    private PendingIntent mScheduledCheckForUpdatesAlarmIntent = null;

    private long mAutoUpdatePeriod;

    private final NetworkManager mNetworkManager;

    /**
     * Constructor which initializes the class and schedules the check for updates.
     * @param context The idxproxy context.
     */
    AutoUpdateManager(final Context context)
    {
        mContext = context;
        mNetworkManager = new NetworkManager(context);
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        mAutoUpdatePeriod = AUTO_UPDATE_DEFAULT_PERIOD_MS;

        // Stays registered until stop() unregisters it.
        mContext.registerReceiver(mAutoUpdatePeriodReceiver, new IntentFilter(ACTION_AUTO_UPDATE_PERIOD));

        // Because the alarm's first trigger time is now, a check runs right after construction.
        scheduleAutoCheckForUpdates();
        mNetworkManager.register(this);
    }

    @Override
    public void onConnectivityChanged()
    {
        Logger.i("Connectivity changed");
        // Only the connected case starts a check; losing the network is just logged.
        if(mNetworkManager.isNetworkConnected())
        {
            Logger.i("Trigger automatic updates as Network is connected again");

            final Intent scheduledCheckForUpdatesServiceIntent = new Intent(mContext, ScheduledCheckForUpdatesIntentService.class);
            scheduledCheckForUpdatesServiceIntent.setAction(ScheduledCheckForUpdatesReceiver.ACTION_SCHEDULED_CHECK_FOR_UPDATES);
            scheduledCheckForUpdatesServiceIntent.putExtra(AUTO_UPDATE_INTENT_PERIOD_KEY, mAutoUpdatePeriod);
            // Marks this run as connectivity-triggered so the task can skip it when neither stored
            // period has elapsed.
            scheduledCheckForUpdatesServiceIntent.putExtra(KEY_CONNECTIVITY_CHANGED, true);
            ScheduledCheckForUpdatesIntentService.enqueueWork(mContext, scheduledCheckForUpdatesServiceIntent);
        }
    }

    private final BroadcastReceiver mAutoUpdatePeriodReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.i("UpdatePeriodBroadcastReceiver");

            if ((intent != null) && ACTION_AUTO_UPDATE_PERIOD.equals(intent.getAction()))
            {
                // A broadcast without the extra resolves to the default period.
                final long newPeriod = intent.getLongExtra(KEY_UPDATE_PERIOD, AUTO_UPDATE_DEFAULT_PERIOD_MS);
                // Zero, negative and unchanged periods are ignored, so re-sending the same period
                // does not restart the alarm.
                if ((newPeriod > 0) && (newPeriod != mAutoUpdatePeriod))
                {
                    setAutoUpdatePeriod(newPeriod);
                    scheduleAutoCheckForUpdates();
                }
            }
        }
    };

    /**
     * setAutoUpdatePeriod: Sets the auto update period.
     * @param autoUpdatePeriodMs Period in milliseconds
     */
    private void setAutoUpdatePeriod(final long autoUpdatePeriodMs)
    {
        mAutoUpdatePeriod = autoUpdatePeriodMs;
    }

    /**
     * Stops the update task.
     */
    public synchronized void stop()
    {
        // Connectivity callbacks are removed first so none can enqueue work while teardown
        // proceeds.
        mNetworkManager.unregister(this);
        mNetworkManager.release();
        mContext.unregisterReceiver(mAutoUpdatePeriodReceiver);
        removeScheduledCheckForUpdatesTask();
    }

    /**
     * Method to start a new scheduled check for updates task.
     */
    private synchronized void scheduleAutoCheckForUpdates()
    {
        // getSystemService may return null; then no alarm is set, though connectivity-triggered
        // checks still run.
        if (mAlarmManager == null)
        {
            Logger.e("Can't schedule automatic check for updates because the alarmmanager is null.");
            return;
        }

        // Cancels the old alarm so its repeat interval does not survive a period change.
        removeScheduledCheckForUpdatesTask();

        Logger.i("Schedule automatic check for updates every: " + mAutoUpdatePeriod + " ms");

        final Intent scheduledCheckForUpdatesIntent = new Intent(mContext, ScheduledCheckForUpdatesReceiver.class);
        scheduledCheckForUpdatesIntent.setAction(ScheduledCheckForUpdatesReceiver.ACTION_SCHEDULED_CHECK_FOR_UPDATES);
        scheduledCheckForUpdatesIntent.putExtra(AUTO_UPDATE_INTENT_PERIOD_KEY, mAutoUpdatePeriod);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces
        // its extras with the new period.
        mScheduledCheckForUpdatesAlarmIntent = PendingIntent.getBroadcast(mContext, 0, scheduledCheckForUpdatesIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Elapsed time since boot, matching ELAPSED_REALTIME_WAKEUP, which wakes the device; using
        // now as the trigger time fires the first check immediately.
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        // Schedule the wake up check for updates task.
        mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime, mAutoUpdatePeriod, mScheduledCheckForUpdatesAlarmIntent);
    }

    /**
     * Method to remove the scheduled check for updates task.
     */
    private void removeScheduledCheckForUpdatesTask()
    {
        // Does nothing when there is no alarm manager or no alarm is scheduled.
        if (mAlarmManager != null && mScheduledCheckForUpdatesAlarmIntent != null)
        {
            mAlarmManager.cancel(mScheduledCheckForUpdatesAlarmIntent);
            mScheduledCheckForUpdatesAlarmIntent = null;
        }
    }
}
