/*
 * Drives the main activity on top of MainActivityPresenterBase, registering its receivers,
 * location listener and event-bus subscription in resume and releasing them in pause. On resume it
 * reattaches to whichever login MyDriveAuthenticatorController still has pending, with TomTom
 * Services taking precedence; otherwise it listens for NavCloud events. A successful TomTom
 * Services login chains into a NavCloud login, and a successful NavCloud login returns to the map
 * and listens for NavCloud events again. pause disposes the login subscriptions without ending the
 * logins, and destroy clears both pending logins.
 */
package com.obsatro.mydrive.gui.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.authentication.AuthenticatorController;
import com.obsatro.mydrive.commons.EventBusNames;
import com.obsatro.mydrive.gui.model.MyDriveAuthenticatorController;
import com.obsatro.mydrive.mvp.MyDrivePresenter;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.Callable;

import nl.nspyre.commons.eventbus.StickyEventBus;
import nl.nspyre.commons.eventbus.StickyEventBusRegistry;
import nl.nspyre.commons.logging.Logger;

public class MainActivityPresenter extends MainActivityPresenterBase
        implements MyDrivePresenter {

    /**
     * Looked up once; resume registers this presenter on it and pause unregisters it.
     */
    private final StickyEventBus mModelEventBus;

    @Nullable
    private Disposable mTTServicesAuthenticationSubscription;

    @Nullable
    private Disposable mNavCloudAuthenticationSubscription;

    /**
     * True between resume and pause; the NavCloud success action checks it so that it does not
     * register a listener while paused.
     */
    private boolean mIsResumed;

    public MainActivityPresenter(@NonNull final Activity callerActivity,
                                 @NonNull final MainActivityContract.ViewActions viewActions) {
        super(callerActivity, viewActions);
        mModelEventBus = StickyEventBusRegistry.get(EventBusNames.MODEL);
    }

    /**
     * Every receiver and listener registered here is removed again in pause, so the two methods
     * must be changed together.
     */
    @Override
    public void resume() {
        mIsResumed = true;
        mMyDriveServices.registerReceiver("route_planner_fill_orig_act", mSetRoutePlannerOriginReceiver);
        mMyDriveServices.registerReceiver("route_planner_fill_dest_act", mPlanRouteToDestinationReceiver);
        mMyDriveServices.registerReceiver("route_planner_fill_resolved_dest_act", mPlanRouteResolveDestinationReceiver);

        mLocationManager.register(mLocationListener);

        resumeAuthentication();

        mCallerActivity.registerReceiver(mIdxProtocolMatchReceiver, new IntentFilter("com.obsatro.mydrive.aivi.SET_IDX_PROTOCOL_MATCH"));

        mModelEventBus.register(this);
        checkIdxMatch(mCallerActivity);


        // With the route planner open, the route is planned again on every resume; otherwise the
        // current route is cleared.
        if (!mIsRoutePlannerClosed) {
            planRoute();
        } else {
            mRouteManager.clearRoute(true);
        }
    }

    //TODO Refactor
    private void resumeAuthentication() {
        // While a login is cached, the request methods subscribe to the pending login instead of
        // starting a new one. This only restores the callbacks dropped when pause disposed the
        // subscriptions.
        final NavCloudHelper navCloudHelper = NavCloudHelper.getInstance(mCallerActivity);
        // If TTServices is already being requested, resume that authentication request, else
        // if NavCloud is being requested, resume that request,
        // else wait for NavCloud events.
        if (MyDriveAuthenticatorController.isTTServicesRequestAuthenticationCached()) {
            Logger.d("resuming TTServices authentication request");
            requestTomTomServicesAuthentication();
        } else if (MyDriveAuthenticatorController.isNavCloudRequestAuthenticationCached()) {
            Logger.d("resuming NavCloud authentication request");
            requestNavCloudAuthentication();
        } else {
            Logger.d("registering to NavCloud library events");
            navCloudHelper.registerStickyListener(this);
        }
    }

    @Override
    public void pause() {
        mModelEventBus.unregister(this);
        mCallerActivity.unregisterReceiver(mIdxProtocolMatchReceiver);

        mIsResumed = false;
        // Registered again in resume only when no login is pending, or by the NavCloud success
        // action while resumed.
        NavCloudHelper.getInstance(mCallerActivity).unregister(this);
        mLocationManager.unregister(mLocationListener);

        mMyDriveServices.unregisterReceiver(mPlanRouteToDestinationReceiver);
        mMyDriveServices.unregisterReceiver(mPlanRouteResolveDestinationReceiver);
        mMyDriveServices.unregisterReceiver(mSetRoutePlannerOriginReceiver);

        // Disposing only detaches this presenter; the login stays cached, so resume can reattach
        // to it.
        if (mTTServicesAuthenticationSubscription != null) {
            mTTServicesAuthenticationSubscription.dispose();
        }

        if (mNavCloudAuthenticationSubscription != null) {
            mNavCloudAuthenticationSubscription.dispose();
        }
    }

    /**
     * Clears both pending logins so a later presenter starts fresh rather than rejoining them.
     */
    @Override
    public void destroy() {
        MyDriveAuthenticatorController.invalidateRequestAuthenticationCaches();
    }

    private boolean isLoggedIn() {
        return NavCloudHelper.getInstance(mCallerActivity.getApplicationContext()).isLoggedIn();
    }

    /**
     * Forces a new login: an existing NavCloud login is logged out first, then a NavCloud login is
     * requested. If a NavCloud login is already pending, this call joins it.
     */
    @Override
    public void requestAuthentication() {
        Logger.d("requestAuthentication()");
        if (isLoggedIn()) {
            logout();
        }
        requestNavCloudAuthentication();
    }

    protected void requestTomTomServicesAuthentication() {
        Logger.d("requestTomTomServicesAuthentication()");

        // After a TomTom Services login the app returns to the map and chains a NavCloud login; a
        // cancel takes the user out of the application.
        final Callable<Void> successCallable = () -> {
            mViewActions.goBackToMap();
            requestNavCloudAuthentication();
            return null;
        };
        final Callable<Void> cancelCallable = () -> {
            mViewActions.goBackOutOfApplication();
            return null;
        };

        //TODO Handle warnings
        mTTServicesAuthenticationSubscription =
                MyDriveAuthenticatorController.requestTTServicesAuthentication(mCallerActivity, successCallable, cancelCallable);

    }

    /**
     * Stops listening to NavCloud events, then drops both the account-manager login and the
     * NavCloud session.
     */
    private void logout() {
        Logger.d("logout()");
        final Context applicationContext = mCallerActivity.getApplicationContext();
        final NavCloudHelper navCloudHelper = NavCloudHelper.getInstance(applicationContext);
        navCloudHelper.unregister(this);
        final String accountType = mCallerActivity.getString(R.string.ACCOUNT_MANAGER_TYPE);
        AuthenticatorController.logout(applicationContext, accountType);
        navCloudHelper.logout();
    }


    @Override
    void requestNavCloudAuthentication() {
        Logger.d("requestNavCloudAuthentication()");

        // Registers the sticky listener only while resumed. If paused, resume registers it
        // instead, provided no other login is still pending, because this login's cache is cleared
        // before this action runs.
        final Callable<Void> successCallable = () -> {
            mViewActions.goBackToMap();
            if (mIsResumed) {
                NavCloudHelper.getInstance(mCallerActivity).registerStickyListener(MainActivityPresenter.this);
            }
            return null;
        };
        // A cancelled NavCloud login needs no action here.
        final Callable<Void> cancelCallable = () -> {
            return null;
        };

        mNavCloudAuthenticationSubscription =
                MyDriveAuthenticatorController.requestNavCloudAuthentication(mCallerActivity, successCallable, cancelCallable);

    }

}
