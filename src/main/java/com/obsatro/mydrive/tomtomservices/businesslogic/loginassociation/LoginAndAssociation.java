package com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation;

import android.content.Context;

import com.obsatro.mydrive.tomtomservices.tasks.request.be.BackEndSession;

import nl.nspyre.commons.threading.NamedQueue;

/**
 * The one login-and-association worker of the app: it holds the session with the account
 * service, and runs from start until stop (its caller runs both on its queue).
 */
public final class LoginAndAssociation {
    private static LoginAndAssociation sInstance;

    private final BackEndSession mBackEndSession = new BackEndSession();
    private volatile boolean mRunning;

    private LoginAndAssociation() {
    }

    /** The worker; the first call makes it, later calls get the same one. */
    public static synchronized LoginAndAssociation getSyncInstance(Context context, NamedQueue queue) {
        if (sInstance == null) {
            sInstance = new LoginAndAssociation();
        }
        return sInstance;
    }

    public void start() {
        mRunning = true;
    }

    public void stop() {
        mRunning = false;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public BackEndSession getBackEndSession() {
        return mBackEndSession;
    }
}
