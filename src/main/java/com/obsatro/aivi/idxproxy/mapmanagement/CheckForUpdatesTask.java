/*
 * Runs one pass of automatic map updating off the main thread. Before the background work it reads
 * two stored timestamps, one for Wi-Fi and one for mobile, to decide whether each period has
 * elapsed. The background step walks the installed packages and asks the binder to update each one
 * that has an update package, filtered by its region's auto-update setting and the network type.
 * The completion listener is called from the finally block whatever the outcome, and the
 * timestamps are rewritten afterwards in onPostExecute only when the pass reached the end of the
 * loop.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.obsatro.commons.NetworkManager;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mydrive.commons.data.MapAutoUpdatePreferences;

import java.util.List;

import nl.nspyre.commons.logging.Log;
import nl.nspyre.commons.logging.Logger;

/**
 * This class is responsible Checking for updates.
 * The work is done in an AsyncTask, as the update process contains network activity.
 */
@Log(tag = "CheckForUpdatesTask")
public class CheckForUpdatesTask extends AsyncTask<Void, Void, Void>
{

    /**
     * Name of the SharedPreferences file holding both last-update timestamps as wall-clock
     * milliseconds.
     */
    private static final String sSharedPrefKey = "LastUpdateTimePref"; //$NON-NLS-1$
    private static final String sLastUpdateWiFiKey = "LastUpdateTimeWiFiKey"; //$NON-NLS-1$
    private static final String sLastUpdateMobileKey = "LastUpdateTimeMobileKey"; //$NON-NLS-1$

    private final CompletionListener mCompletionListener;

    private final long mAutoUpdatePeriod;

    private final boolean mTriggeredByConnectivityChange;

    private final Context mContext;

    private final NetworkManager mNetworkManager;

    private final MapUpdateBinder mMapUpdateBinder;

    private final MapAutoUpdatePreferences mMapAutoUpdatePreferences;

    /**
     * Fixed in onPreExecute before any timestamp is rewritten; decides the connectivity early
     * exit, which settings may update, and which timestamp onPostExecute resets.
     */
    private boolean mWiFiUpdateElapsed;

    private boolean mMobileUpdateElapsed;

    /**
     * Set only after the package loop finishes; every early return leaves it false, so no
     * timestamp advances.
     */
    private boolean mSuccess = false;

    public interface CompletionListener
    {
        void onCompleted();
    }

    public CheckForUpdatesTask(final Context context, final MapUpdateBinder mapUpdateBinder, final CompletionListener completionListener, final boolean triggeredByConnectivityChange, final long period)
    {
        mContext = context;
        mNetworkManager = new NetworkManager(context);
        mMapUpdateBinder = mapUpdateBinder;
        // The binder is called here, so the constructor requires a non-null binder.
        mMapAutoUpdatePreferences = mMapUpdateBinder.getMapAutoUpdatePreferences(context);
        mCompletionListener = completionListener;
        mAutoUpdatePeriod = period;
        mTriggeredByConnectivityChange = triggeredByConnectivityChange;
    }

    /**
     * Records the current wall-clock time under the key; apply() writes it asynchronously.
     */
    private void storeTimestamp(String key)
    {
        final SharedPreferences sharedPref = mContext.getSharedPreferences(
                sSharedPrefKey, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref
                .edit();
        editor.putLong(key,
                System.currentTimeMillis());
        editor.apply();
    }

    private boolean isPeriodElapsed(String key)
    {
        final SharedPreferences sharedPref = mContext.getSharedPreferences(
                sSharedPrefKey, Context.MODE_PRIVATE);
        // A key never written reads as 0, so the first run ever counts as elapsed.
        long lastUpdateTime = sharedPref.getLong(key, 0);
        final long elapsed = System.currentTimeMillis() - lastUpdateTime;
        Logger.i("Elapsed %dms since last update (key = %s. Threshold is %dms, accuracy is %dms.",
                elapsed, key,  mAutoUpdatePeriod, AutoUpdateManager.ACCURACY_MS);
        // Example: period 86,400,000 ms minus accuracy 900,000 ms gives a threshold of 85,500,000;
        // after 23h50m (85,800,000 ms) this returns true. If the clock moved back, elapsed is
        // negative and the period counts as not elapsed.
        return elapsed >= mAutoUpdatePeriod - AutoUpdateManager.ACCURACY_MS;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        //Do the checks before the actual executing so that we get the correct information. Timestamp update requires it.
        mWiFiUpdateElapsed = isPeriodElapsed(sLastUpdateWiFiKey);
        mMobileUpdateElapsed = isPeriodElapsed(sLastUpdateMobileKey);
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        Logger.i(".run start with period: " + mAutoUpdatePeriod + "ms."); //$NON-NLS-1$

        try
        {
            Logger.i(".run start at: " + SystemClock.elapsedRealtime()); //$NON-NLS-1$
            // Early returns here and below leave mSuccess false, so timestamps are kept and the
            // next run retries.
            if (mMapUpdateBinder == null)
            {
                Logger.i(".run: not bound to idx library"); //$NON-NLS-1$
                return null;
            }

            if (!mNetworkManager.isNetworkConnected())
            {
                Logger.i(".run: no network connected"); //$NON-NLS-1$
                return null;
            }

            // Alarm-triggered runs skip this gate and proceed whatever the stored timestamps say.
            if (mTriggeredByConnectivityChange)
            {
                // Connectivity has changed, so ignore if none of the update periods are elapsed.
                if (!mWiFiUpdateElapsed && !mMobileUpdateElapsed)
                {
                    Logger.i("Auto update period hasn't elapsed yet."); //$NON-NLS-1$
                    return null;
                }
            }

            final List<InstalledPackage> installedPackages = mMapUpdateBinder.getInstalledPackages();
            // A package is considered only if it is in the update-available state, does not cover
            // all regions, and has a non-null update package.
            for (final InstalledPackage installedPackage : installedPackages)
            {
                if (installedPackage.getState() == InstalledPackage.PackageState.kUpdateAvailable)
                {
                    if (!installedPackage.isAllRegions())
                    {
                        if (isUpdatePackageAvailable(installedPackage))
                        {
                            Logger.d(".run : update available for regionId : " + installedPackage.getRegionId());
                            //install the package by calling updateMap()
                            if (mMapUpdateBinder.isNavigationType(installedPackage))
                            {
                                // Navigation packages follow the region's auto-update setting;
                                // non-navigation packages ignore it and need only Wi-Fi.
                                if (isUpdateAllowed(installedPackage))
                                {
                                    Logger.i(".run: fetching region " + installedPackage.getUpdatePackage().getUpdateId()); //$NON-NLS-1$
                                    mMapUpdateBinder.updateMap(installedPackage, true);
                                }
                            }
                            else
                            {
                                // Non-navigation packages should only be downloaded over Wi-Fi.
                                if (mNetworkManager.isWifiNetworkAvailable())
                                {
                                    Logger.i(".run non-navi package: fetching region " + installedPackage.getUpdatePackage().getUpdateId()); //$NON-NLS-1$
                                    mMapUpdateBinder.updateMap(installedPackage, true);
                                }
                            }
                        }
                    }
                }
            }

            mSuccess = true;
            Logger.i(".run done at: " + SystemClock.elapsedRealtime()); //$NON-NLS-1$
        }
        catch (Throwable t)
        {
            // Logged and rethrown so the failure still propagates; the finally block still
            // notifies the listener.
            Logger.w(t, "an exception occurred"); //$NON-NLS-1$
            throw t;
        }
        finally
        {
            if (mCompletionListener != null)
            {
                // Runs on the background thread before onPostExecute, so the listener sees
                // completion before the timestamps are stored.
                mCompletionListener.onCompleted();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);

        // Released only here because doInBackground and isUpdateAllowed query it earlier.
        mNetworkManager.release();
        if (mSuccess)
        {
            // Each timestamp resets only if its own period had elapsed at the start, so a mobile
            // period keeps counting when only the Wi-Fi one was due.
            if (mMobileUpdateElapsed)
            {
                //Reset the last mobile update timestamp
                storeTimestamp(sLastUpdateMobileKey);
            }
            if (mWiFiUpdateElapsed)
            {
                //Reset the last wifi update timestamp
                storeTimestamp(sLastUpdateWiFiKey);
            }
        }
    }

    /**
     * isUpdateAllowed: Check if an idx package can be updated automatically.
     * @param installedPackage the package to check.
     * @return true when the package can be updated automatically. False otherwise.
     */
    private boolean isUpdateAllowed(final InstalledPackage installedPackage)
    {
        if (mMapAutoUpdatePreferences != null && installedPackage != null)
        {
            final MapAutoUpdatePreferences.AutoUpdateSetting autoUpdateSetting = mMapAutoUpdatePreferences.getAutoUpdateSetting(installedPackage.getRegionId());
            // ON allows the update on any network when alarm-triggered, or when the mobile period
            // elapsed; WIFI_ONLY needs Wi-Fi available and, for connectivity runs, the Wi-Fi
            // period elapsed; any other setting gives false. Example: a connectivity run with only
            // the Wi-Fi period elapsed updates WIFI_ONLY regions over Wi-Fi but skips ON regions.
            return (((!mTriggeredByConnectivityChange || mMobileUpdateElapsed) && (autoUpdateSetting == MapAutoUpdatePreferences.AutoUpdateSetting.ON))
                    || ((autoUpdateSetting == MapAutoUpdatePreferences.AutoUpdateSetting.WIFI_ONLY)
                    && (!mTriggeredByConnectivityChange || mWiFiUpdateElapsed) && (mNetworkManager != null) && mNetworkManager.isWifiNetworkAvailable()));
        }
        return false;
    }

    /**
     * isUpdatePackageAvailable: Check if an update is available for a specific installed package.
     * @param installedPackage the package to check.
     * @return true when an update is available for this installed package.
     */
    private static boolean isUpdatePackageAvailable(final InstalledPackage installedPackage)
    {
        // A package in the update-available state may still lack an update package; such packages
        // are skipped.
        return ((installedPackage != null) && (installedPackage.getUpdatePackage() != null));
    }
}
