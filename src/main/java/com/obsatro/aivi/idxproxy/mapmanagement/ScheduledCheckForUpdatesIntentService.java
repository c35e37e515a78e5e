/*
 * Turns each enqueued work item into a CheckForUpdatesTask. onHandleWork stores the period and the
 * connectivity flag in fields, then either starts the task at once if already bound to IdxService
 * or binds and lets onServiceConnected start it. When the task completes, the service unbinds and
 * stops itself; onDestroy unbinds as well. Fields are volatile because onHandleWork writes them on
 * the work thread while the binding callbacks read them on the main thread.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.obsatro.aivi.idxproxy.idxservice.IdxService;

import nl.nspyre.commons.logging.Log;
import nl.nspyre.commons.logging.Logger;

/**
 * ScheduledCheckForUpdatesService is a JobIntentService which can be enqueued to check for updates.
 */
@Log(tag = "ScheduledCheckForUpdatesIntentService")
public class ScheduledCheckForUpdatesIntentService extends JobIntentService implements CheckForUpdatesTask.CompletionListener
{
    /**
     * Set on connection and cleared on disconnection; a null binder means the task is not started.
     */
    private volatile MapUpdateBinder mMapUpdateBinder = null;

    private volatile boolean mIsBound = false;

    /**
     * Read again in onServiceConnected, so a task started after binding uses the latest work
     * item's values.
     */
    private volatile long mAutoUpdatePeriod;

    private volatile boolean mTriggeredByConnectivityChange;

    private static final int JOB_ID = 1234;

    static void enqueueWork(@NonNull Context context, Intent work)
    {
        enqueueWork(context, ScheduledCheckForUpdatesIntentService.class, JOB_ID, work);
    }

    @Override
    public void onCompleted()
    {
        unbindIdxService();
        stopSelf();
    }

    @Override
    protected void onHandleWork(@NonNull final Intent intent)
    {
        // A missing extra gives 0, making the task's threshold −900,000 ms, so any past timestamp
        // counts as elapsed.
        mAutoUpdatePeriod = intent.getLongExtra(AutoUpdateManager.AUTO_UPDATE_INTENT_PERIOD_KEY, 0);
        // Alarm-relayed intents omit this extra, so they default to false.
        mTriggeredByConnectivityChange = intent.getBooleanExtra(AutoUpdateManager.KEY_CONNECTIVITY_CHANGED, false);
        if (mIsBound)
        {
            executeCheckForUpdatesTask(mTriggeredByConnectivityChange);
        }
        else
        {
            bindToIdxService();
        }
    }

    @Override
    public void onDestroy()
    {
        Logger.i("onDestroy "); //$NON-NLS-1$

        unbindIdxService();

        super.onDestroy();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            Logger.i("onServiceConnected");
            // The cast requires IdxService to return a MapUpdateBinder from onBind.
            mMapUpdateBinder = (MapUpdateBinder) iBinder;
            mIsBound = true;
            executeCheckForUpdatesTask(mTriggeredByConnectivityChange);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            mMapUpdateBinder = null;
            // mIsBound is still true here, so the unbind is actually attempted.
            unbindIdxService();
        }
    };

    private void bindToIdxService()
    {
        if (getApplicationContext() != null)
        {
            // BIND_AUTO_CREATE starts IdxService if it is not running; the task begins only once
            // onServiceConnected fires.
            getApplicationContext().bindService(new Intent(getApplicationContext(), IdxService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /** Releases the binding, if there is one. */
    private void unbindIdxService()
    {
        // Skips the unbind when no connection was made or it was already released, since
        // onCompleted and onDestroy can both call this.
        if (!mIsBound)
        {
            return;
        }
        try
        {
            // Any failure is only logged, and the finally block clears the flag either way.
            getApplicationContext().unbindService(mServiceConnection);
        }
        catch (Exception e)
        {
            Logger.e("Exception occurred while unbinding from Idx service: " + e.getMessage());
        }
        finally
        {
            mIsBound = false;
        }
    }

    private void executeCheckForUpdatesTask(final boolean triggeredByConnectivityChange)
    {
        // Without a binder no task starts, so onCompleted never fires for this work item.
        if (mMapUpdateBinder != null)
        {
            Logger.i("Bound to idx service, post the check for updates task");
            final CheckForUpdatesTask checkForUpdatesTask = new CheckForUpdatesTask(getApplicationContext(), mMapUpdateBinder, this, triggeredByConnectivityChange, mAutoUpdatePeriod);
            checkForUpdatesTask.execute();
        }
    }

}
