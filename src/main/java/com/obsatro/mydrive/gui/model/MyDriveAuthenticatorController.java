/*
 * Runs account-manager login for two back ends, TomTom Services and NavCloud, through cached
 * RxJava streams held in static fields. On its first call each request method builds a cached
 * Observable from AuthenticatorController.getAuthToken and subscribes the caller's success and
 * cancel actions. Later calls made before the result arrives join that pending login instead of
 * starting another. The first value or error clears the cache, so the next call starts a fresh
 * login. A TomTom Services result posts a logged-in event on the model event bus and fills the
 * shared back-end session; a NavCloud result starts a NavCloud session unless one is already
 * logged in.
 */
package com.obsatro.mydrive.gui.model;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.obsatro.mydrive.MyDriveApplication;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.authentication.AuthenticatorController;
import com.obsatro.mydrive.authentication.businessLogic.TTServicesServerAuthenticator;
import com.obsatro.mydrive.authentication.model.AuthenticationCredentials;
import com.obsatro.mydrive.commons.EventBusNames;
import com.obsatro.mydrive.commons.events.UserInfo;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.LoginAndAssociation;
import com.obsatro.mydrive.tomtomservices.tasks.request.be.BackEndSession;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;
import java.util.concurrent.Callable;

import nl.nspyre.commons.eventbus.StickyEventBus;
import nl.nspyre.commons.eventbus.StickyEventBusRegistry;
import nl.nspyre.commons.logging.Logger;
import nl.nspyre.commons.threading.NamedQueue;

public class MyDriveAuthenticatorController {
    /**
     * Base unit in milliseconds of the squared back-off in shouldRetryWithBackOffNavCloudRequest;
     * retry 3 sleeps 3 * 100 * 3 = 900 ms.
     */
    private static final short MIN_RETRY_MS_DELAY = 100;

    /**
     * Pending TomTom Services login, shared by every caller until it emits or fails; null means
     * none is pending. It is read and written here only inside synchronized static methods.
     */
    @Nullable
    private static Observable<AuthenticationCredentials> sRequestTTServicesAuthenticationCache = null;
    /**
     * Same role as the field above, for the NavCloud login.
     */
    @Nullable
    private static Observable<AuthenticationCredentials> sRequestNavCloudAuthenticationCache = null;

    /**
     * Returns this caller's subscription. Disposing it detaches only this caller's callbacks,
     * while the cached login stays pending for others. Both callbacks run on the Android main
     * thread.
     */
    public synchronized static Disposable requestTTServicesAuthentication(@NonNull final Activity callerActivity,
                                         @Nullable final Callable<Void> successCallable,
                                         @Nullable final Callable<Void> cancelCallable) {
        Logger.d("requestTTServicesAuthentication()");
        // The callbacks capture the application context rather than the activity.
        final Context applicationContext = callerActivity.getApplicationContext();
        if (sRequestTTServicesAuthenticationCache == null) {
            // cache() runs the login once and replays its outcome to every subscriber. Only the
            // activity of the caller that creates the cache is passed to getAuthToken.
            sRequestTTServicesAuthenticationCache =
                    AuthenticatorController.getAuthToken(callerActivity, "TomTom Services",
                            null)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .cache();
        }

        Consumer<AuthenticationCredentials> onNext = new Consumer<AuthenticationCredentials>() {
            @Override
            public void accept(AuthenticationCredentials credentialsWithTokenForTomTomServices) throws Exception {
                Logger.d("Received credentials with token for TomTom Services");

                // Clearing the cache first means isTTServicesRequestAuthenticationCached reports
                // false, and any new request starts a fresh login, whether or not the processing
                // below succeeds.
                invalidateTTServicesRequestAuthenticationCache();
                try {
                    // The logged-in event is posted before the session is stored; if either step
                    // throws, the success action is skipped.
                    processTomTomServicesToken(credentialsWithTokenForTomTomServices, applicationContext);
                } catch (IOException | ClassNotFoundException e) {
                    // Thrown from onNext, this reaches onError below, which logs out and ends the
                    // request. An unchecked exception from processing, such as a null user name,
                    // takes the same path.
                    throw Exceptions.propagate(e);
                }
                // Exceptions from the caller's success action are logged and swallowed, so they
                // never reach onError and never cause a logout.
                try {
                    if (successCallable != null) {
                        successCallable.call();
                    }
                } catch (Exception e) {
                    Logger.e("Error calling success call in requestTTServicesAuthentication:" + e);
                }
            }
        };
        Consumer<Throwable> onError = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwableError) throws Exception {
                Logger.d("requestTTServicesAuthentication->throwableError:" + throwableError);
                invalidateTTServicesRequestAuthenticationCache();
                // Every error drops the account-manager login for this account type before the
                // request ends.
                final String accountType = applicationContext.getString(R.string.ACCOUNT_MANAGER_TYPE);
                AuthenticatorController.logout(applicationContext, accountType);
                // If the user cancels login, call the cancel action. Any other error ends the
                // request without a new one; the login screen shows the user's own errors itself.
                if (throwableError instanceof OperationCanceledException) {
                    // A failing cancel action is only logged.
                    try {
                        if (cancelCallable != null) {
                            cancelCallable.call();
                        }
                    } catch (Exception e) {
                        Logger.e("Error calling cancel call in requestTTServicesAuthentication:" + e);
                    }
                }
            }
        };

        // On the first call this subscription starts the login; on later calls made before the
        // result, it joins the pending stream.
        return sRequestTTServicesAuthenticationCache.subscribe(onNext, onError);
    }


    /**
     * Forgets the pending login so the next request starts a new one; subscribers already attached
     * still receive the old outcome.
     */
    public synchronized static void invalidateTTServicesRequestAuthenticationCache() {
        sRequestTTServicesAuthenticationCache = null;
    }

    /**
     * True from the first request until that login emits, fails or is invalidated.
     * MainActivityPresenter uses this to reattach after resume.
     */
    public synchronized static boolean isTTServicesRequestAuthenticationCached() {
        return sRequestTTServicesAuthenticationCache != null;
    }

    /**
     * A failure while posting the event leaves the back-end session untouched.
     */
    private static void processTomTomServicesToken(@NonNull final AuthenticationCredentials credentialsWithTokenForTomTomServices,
                                                   @NonNull Context appContext) throws IOException,
            ClassNotFoundException {
        processLoginState(credentialsWithTokenForTomTomServices);
        storeBackEndSessionCookies(credentialsWithTokenForTomTomServices, appContext);
    }

    private static void storeBackEndSessionCookies(@NonNull final AuthenticationCredentials credentialsWithTokenForTomTomServices,
                                                   @NonNull Context appContext) throws IOException, ClassNotFoundException {
        // The TomTom Services token is a list of HTTP cookies, stored as the back-end session's
        // cookies together with its host and the user name as e-mail.
        final List<HttpCookie> sessionCookies = credentialsWithTokenForTomTomServices.getTomTomServicesAuthToken();
        final NamedQueue namedQueue = new NamedQueue(MyDriveApplication.LOGIN_AND_ASSOCIATION_QUEUE_NAME);
        final LoginAndAssociation loginAndAssociation =
                LoginAndAssociation.getSyncInstance(appContext, namedQueue);
        final BackEndSession backEndSession = loginAndAssociation.getBackEndSession();
        backEndSession.setBackEndHost(TTServicesServerAuthenticator.getHost(appContext));
        backEndSession.setCookies(sessionCookies);
        backEndSession.setUserEmail(credentialsWithTokenForTomTomServices.getUserName());
    }

    private static void processLoginState(@NonNull final AuthenticationCredentials credentials)
            throws IOException {
        final Optional<String> emailAddress = Optional.of(credentials.getUserName());
        final UserInfo userLoggedInEvent = new UserInfo(UserInfo.LoggedInState.LOGGED_IN, emailAddress);
        // A missing model event bus becomes an IOException, so it fails the request like the other
        // processing errors.
        final StickyEventBus theEventBus = StickyEventBusRegistry.get(EventBusNames.MODEL);
        if (theEventBus == null) {
            throw new IOException("Event bus library couldn't provide an event bus");
        }
        theEventBus.post(userLoggedInEvent);
    }

    /**
     * Same flow as requestTTServicesAuthentication, except that errors do not log out of the
     * account manager. Its stream is cached separately, so a TomTom Services login and a NavCloud
     * login can be pending at the same time.
     */
    public synchronized static Disposable requestNavCloudAuthentication(@NonNull final Activity callerActivity,
                                         @Nullable final Callable<Void> successCallable,
                                         @Nullable final Callable<Void> cancelCallable) {
        final Context applicationContext = callerActivity.getApplicationContext();
        Logger.d("requestNavCloudAuthentication()");
        if (sRequestNavCloudAuthenticationCache == null) {
            // The newThread hop is followed by a switch to the main thread, so the callbacks still
            // run on the main thread.
            sRequestNavCloudAuthenticationCache =
                    AuthenticatorController.getAuthToken(callerActivity, "NavCloud",
                            null)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .cache();
        }

        Consumer<AuthenticationCredentials> onNext = new Consumer<AuthenticationCredentials>() {
            @Override
            public void accept(AuthenticationCredentials credentialsWithTokenForNavCloud) throws Exception {
                Logger.d("Received credentials with token for NavCloud");

                // Cleared before processing so a NavCloud request made after this result starts a
                // fresh login.
                invalidateNavCloudRequestAuthenticationCache();
                try {
                    // Wrapped checked exceptions reach onError below, which clears the cache and
                    // never runs the success action.
                    processNavCloudToken(credentialsWithTokenForNavCloud, applicationContext);
                } catch (IOException | ClassNotFoundException e) {
                    throw Exceptions.propagate(e);
                }
                try {
                    if (successCallable != null) {
                        successCallable.call();
                    }
                } catch (Exception e) {
                    Logger.e("Error calling success call in requestNavCloudAuthentication:" + e);
                }
            }
        };
        Consumer<Throwable> onError = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwableError) throws Exception {
                Logger.d("requestNavCloudAuthentication->throwableError:" + throwableError);
                invalidateNavCloudRequestAuthenticationCache();
                // If the user cancels login, call the cancel action. Any other error ends the
                // request, as on the TomTom Services path.
                if (throwableError instanceof OperationCanceledException) {
                    try {
                        if (cancelCallable != null) {
                            cancelCallable.call();
                        }
                    } catch (Exception e) {
                        Logger.e("Error calling cancel call in requestNavCloudAuthentication:" + e);
                    }
                }
            }
        };
        return sRequestNavCloudAuthenticationCache.subscribe(onNext, onError);
    }

    private static void processNavCloudToken(@NonNull final AuthenticationCredentials credentialsWithTokenForNavCloud,
                                             @NonNull Context appContext) throws IOException,
            ClassNotFoundException {
        // A session is created only when NavCloudHelper reports no login; with an existing login,
        // these credentials are not passed on.
        final NavCloudHelper navCloudHelper = NavCloudHelper.getInstance(appContext);
        if (!navCloudHelper.isLoggedIn()) {
            navCloudHelper.startNavCloudSessionCreation(credentialsWithTokenForNavCloud);
        }
    }

    public synchronized static void invalidateNavCloudRequestAuthenticationCache() {
        sRequestNavCloudAuthenticationCache = null;
    }

    public synchronized static boolean isNavCloudRequestAuthenticationCached() {
        return sRequestNavCloudAuthenticationCache != null;
    }

    /**
     * Clears both pending logins; callbacks already attached keep their own streams.
     */
    public synchronized static void invalidateRequestAuthenticationCaches() {
        invalidateTTServicesRequestAuthenticationCache();
        invalidateNavCloudRequestAuthenticationCache();
    }

    /**
     * Builds a retry predicate for a NavCloud stream. It answers false at once when the user
     * cancels. Otherwise it sleeps on the calling thread for retries squared times 100 ms, so
     * retry 2 sleeps 400 ms, and then retries only while a NavCloud login is still cached.
     */
    @NonNull
    private static BiPredicate<Integer, Throwable> shouldRetryWithBackOffNavCloudRequest() {
        return new BiPredicate<Integer, Throwable>() {
            @Override
            public boolean test(Integer retriesCount, Throwable throwableError) throws Exception {
                boolean shouldRetry = false;

                if (throwableError instanceof OperationCanceledException) {
                    // If the user cancels login, stop retrying.
                    shouldRetry = false;
                } else {
                    // Back off growing with the square of the retry count.
                    try {
                        Thread.sleep(retriesCount * MIN_RETRY_MS_DELAY * retriesCount);
                    } catch (InterruptedException ignore) {
                    }
                    // Invalidating the NavCloud cache, as both request callbacks do, ends retrying
                    // after the current sleep.
                    shouldRetry = MyDriveAuthenticatorController.isNavCloudRequestAuthenticationCached();
                }

                return shouldRetry;
            }
        };
    }
}
