/*
 * Application object that sets up process-wide services at startup and tears them down in
 * onTerminate. onCreate registers the data models, starts ApplinkService and IdxService, starts
 * login and association on its own named queue, initialises a small Reservoir cache and the Volley
 * queue, and loads the NavCloud helper on a background thread. onTerminate reverses this: it
 * unregisters the models, stops login and association through the same queue, and closes the
 * NavCloud helper. A lock on the class object and the mIsTerminating flag keep the background load
 * from creating the helper once termination has run.
 */
package com.obsatro.mydrive;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.anupcowkur.reservoir.Reservoir;
import com.obsatro.aivi.idxproxy.idxservice.IdxService;
import com.obsatro.mydrive.applink.ApplinkService;
import com.obsatro.mydrive.commons.OutOfMemoryDumper;
import com.obsatro.mydrive.commons.TTLocale;
import com.obsatro.mydrive.commons.communication.VolleyCommunication;
import com.obsatro.mydrive.commons.models.DataModelRegistry;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.LoginAndAssociation;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.navcloud.client.StubAuthenticatedSession;

import jonathanfinerty.once.Once;

import nl.nspyre.commons.logging.Logger;
import nl.nspyre.commons.threading.NamedQueue;

public class MyDriveApplication extends MultiDexApplication implements VolleyCommunication {
    public static final String LOGIN_AND_ASSOCIATION_QUEUE_NAME = "Login&Association";

    /**
     * Set only in onTerminate under the class lock; the background loader checks it under the same
     * lock, so it never creates the NavCloud helper after termination.
     */
    private boolean mIsTerminating;

    private RequestQueue mVolleyRequestQueue;

    /**
     * LoginAndAssociation receives this queue, and both its start and its stop run on it; the stop
     * task shuts the queue down itself.
     */
    private NamedQueue mLoginAssociationQueue;
    /**
     * Written by the background thread and read in onTerminate, both under the class lock; it
     * stays null if termination wins the race.
     */
    private NavCloudHelper mNavCloudHelper;
    private DataModelRegistry mDataModelRegistry;
    private LoginAndAssociation mLoginAndAssociation;

    @Override
    public void onCreate() {
        super.onCreate();

        //ensure dumping the memory when out of memory error occurs
        if (!BuildConfig.BUILD_TYPE.equals("release")) {
            OutOfMemoryDumper.initialize();
            Logger.setLogLevelFromLibrary(true);
        }

        Once.initialise(this);

        //Create all the models of the application.
        mDataModelRegistry = new DataModelRegistry(this);
        // getDataModelRegistry returns this registry until onTerminate sets it back to null.
        mDataModelRegistry.registerModels();

        // The car link and the IDX bridge over it run from the app's start; they need the
        // ModelEventBus registered above.
        startService(new Intent(this, ApplinkService.class));
        startService(new Intent(this, IdxService.class));

        startLoginAndAssociation();

        try {
            // If init fails, only a warning with the exception message is logged and startup
            // continues.
            Reservoir.init(this, 4096); //in bytes
        } catch (Exception e) {
            Logger.w(e.getMessage());
        }

        // getRequestQueue hands this queue to VolleyCommunication users; it is null until this
        // line runs.
        mVolleyRequestQueue = Volley.newRequestQueue(this);

        // NavCloudHelper.getInstance runs off the main thread, so mNavCloudHelper is still null
        // while onCreate returns.
        Thread backgroundLoadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (MyDriveApplication.class) {
                    if (!mIsTerminating) {
                        mNavCloudHelper = NavCloudHelper.getInstance(getApplicationContext());
                    }
                }
            }
        });
        backgroundLoadThread.start();

        // The initial locale comes from the current configuration; onConfigurationChanged keeps
        // TTLocale updated afterwards.
        TTLocale.getInstance().setLocale(getResources().getConfiguration().locale);
    }

    private void startLoginAndAssociation() {
        mLoginAssociationQueue = new NamedQueue(LOGIN_AND_ASSOCIATION_QUEUE_NAME);

        // The instance is built on the calling thread, but its start is posted to the queue rather
        // than run on the main thread.
        mLoginAndAssociation = LoginAndAssociation.getSyncInstance(getApplicationContext(), mLoginAssociationQueue);
        mLoginAssociationQueue.execute(new Runnable() {
            @Override
            public void run() {
                mLoginAndAssociation.start();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs in attachBaseContext, before onCreate, so classes in secondary dex
        // files can be loaded once onCreate uses them.
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        // From here on getDataModelRegistry returns null.
        mDataModelRegistry.unregisterModels();
        mDataModelRegistry = null;

        // Stop, clearing the reference and shutting the queue down happen in one task on the login
        // queue, so the queue closes only after the stop has run.
        mLoginAssociationQueue.execute(new Runnable() {
            @Override
            public void run() {
                mLoginAndAssociation.stop();
                mLoginAndAssociation = null;
                mLoginAssociationQueue.shutdown();
            }
        });

        // Takes the same lock as the background loader: if the helper already exists it is
        // unregistered and closed; if not, the flag set here stops the loader from creating it
        // later.
        synchronized (MyDriveApplication.class) {
            if (mNavCloudHelper != null) {
                mNavCloudHelper.unregister(this);
                mNavCloudHelper.navCloudClose();
            }

            mIsTerminating = true;
        }

        super.onTerminate();
    }

    @Override
    public RequestQueue getRequestQueue() {
        return mVolleyRequestQueue;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        TTLocale.getInstance().setLocale(newConfig.locale);
    }

    /**
     * Static setter that stores the listener in StorageListenerProvider.INSTANCE; it does not need
     * an application instance.
     */
    public static void setStorageListener(StubAuthenticatedSession.StorageListener storageListener) {
        StorageListenerProvider.INSTANCE.set(storageListener);
    }

    public DataModelRegistry getDataModelRegistry() {
        return mDataModelRegistry;
    }
}
