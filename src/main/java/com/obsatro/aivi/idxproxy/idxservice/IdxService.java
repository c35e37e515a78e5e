/*
 * Hosts an IdxServiceImpl inside an Android service. onCreate builds and starts the
 * implementation, then starts the MapUpdateBinder that every bind request receives, and onDestroy
 * tears both down in reverse order. When a configuration change brings a different default locale,
 * the implementation is stopped and replaced by a new one, so the strings it reads from resources
 * are fetched again.
 */
package com.obsatro.aivi.idxproxy.idxservice;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.obsatro.aivi.idxproxy.mapmanagement.MapUpdateBinder;

import java.util.Locale;

import nl.nspyre.commons.logging.Logger;

/**
 * Android Service for {@link IdxServiceImpl}.
 */
public class IdxService extends Service {
    private IdxServiceImpl mIdxServiceImpl = null;
    private final MapUpdateBinder mBinder = new MapUpdateBinder();
    /**
     * Locale seen when the service object was created; onConfigurationChanged compares against it
     * and updates it before restarting.
     */
    Locale mCurrentLocale = Locale.getDefault();

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("Creating IdxService...");
        startDependencies();
        mBinder.start(this);
    }

    @Override
    public void onDestroy() {
        Logger.d("Destroying IdxService...");
        mBinder.stop();
        stopDependencies();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; the intent's
        // contents are not used.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mBinder;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A restart happens only while an implementation exists and only when the locale actually
        // differs, so other configuration changes such as rotation leave the TCP link untouched.
        if (mIdxServiceImpl != null) {
            final Locale newLocale = Locale.getDefault();
            if (!mCurrentLocale.equals(newLocale)) {
                mCurrentLocale = newLocale;
                stopDependencies();
                startDependencies();
            }
        }
    }

    private void startDependencies() {
        mIdxServiceImpl = new IdxServiceImpl(this);
        mIdxServiceImpl.start();
    }

    private void stopDependencies() {
        if (mIdxServiceImpl != null) {
            mIdxServiceImpl.stop();
            mIdxServiceImpl = null;
        }
    }
}
