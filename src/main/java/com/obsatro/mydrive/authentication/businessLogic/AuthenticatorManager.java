package com.obsatro.mydrive.authentication.businessLogic;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obsatro.mydrive.authentication.network.model.TTResponse;
import com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials;

import io.reactivex.Observable;

import nl.nspyre.commons.logging.Logger;

/**
 * Method to obtain an authentication token from the production server.
 */
public class AuthenticatorManager {

    /**
     * Cached login {@link Observable} to avoid multiple authentications in parallel.
     */

    private static Observable<String> sLoginObservable;

    /**
     * Cached create-account Observable. It follows the same rule as the login cache: callers share
     * one request and its result until invalidateCreateAccountCache() is called.
     */
    private static Observable<TTResponse> sCreateAccountObservable;


    /**
     * Retrieve {@link Observable} that, when subscribed, performs an authentication request
     * to the production server and fails otherwise.
     *
     * @param appContext    The application {@link Context}.
     * @param authTokenType The auth token type.
     * @param username      The username.
     * @param password      The password.
     */
    @NonNull
    public synchronized static Observable<String> getLoginObservable(@NonNull final Context appContext, @NonNull final String authTokenType,
                                                                     @NonNull final String username, @NonNull final String password) {
        // Only the first caller's arguments count. Later calls return the cached Observable
        // whatever authTokenType, username or password they pass, until invalidateLoginCache()
        // clears it.
        if (null == sLoginObservable) {
            // Nothing runs here. The callable runs on the first subscription, and cache() replays
            // that single token or error to every later subscriber.
            sLoginObservable = Observable
                    .fromCallable(() -> {

                        String token;
                        switch (authTokenType) {
                            case "TomTom Services":
                                token = TTServicesServerAuthenticator.login(appContext, username, password);

                                break;
                            case "NavCloud":
                                token = NavCloudServerAuthenticator.login(username, password);

                                break;
                            default:
                                Logger.e("Unknown token type requested: can't login to undetermined backend");
                                throw new UnsupportedOperationException("Unknown token type requested: can't login to undetermined backend");
                        }

                        return token;
                    })
                    .cache();
        }

        return sLoginObservable;
    }

    /**
     * @return True if an {@link Observable} is already cached
     */
    public static boolean isLoginCached() {
        // This read does not take the class lock, so a concurrent get or invalidate can change the
        // answer right after it returns.
        return null != sLoginObservable;
    }

    /**
     * Invalidate the cached login {@link Observable} to perform a new authentication request to the production server.
     */
    public synchronized static void invalidateLoginCache() {
        // Errors are cached too, so call this before retrying a failed login. Subscribers that
        // already hold the old Observable keep its cached result.
        sLoginObservable = null;
    }

    /**
     * Method to create an account in the production server
     * @param appContext The application {@link Context}.
     * @param accountDetails The account details.
     * @return createAccountObservable
     */
    @NonNull
    public synchronized static Observable<TTResponse> getCreateAccountObservable(@NonNull final Context appContext, @NonNull final UserCredentials accountDetails) {
        if (null == sCreateAccountObservable) {
            sCreateAccountObservable = Observable
                    .fromCallable(() -> {
                        TTServicesServerAuthenticator.createAccount(appContext, accountDetails);
                        return new TTResponse();
                    })
                    .cache();
        }

        return sCreateAccountObservable;
    }

    /**
     * @return True if an {@link Observable} is already cached
     */
    public static boolean isCreateAccountCached() {
        return null != sCreateAccountObservable;
    }

    /**
     * Invalidate the cached create account {@link Observable} to perform a new createAccount request to the production server.
     */
    public synchronized static void invalidateCreateAccountCache() {
        sCreateAccountObservable = null;
    }
}
