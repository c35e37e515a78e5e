/*
 * Presenter of the login form. It holds the typed e-mail and password and the account and token
 * types, checks the fields with Validator, and tells the view to show or clear errors. login
 * switches the view to progress and subscribes to AuthenticatorManager's login observable, which
 * runs on an IO thread and delivers its outcome on the main thread. Success hands the token to the
 * view as the authenticator result and dismisses the view; failure restores the form and shows a
 * reason chosen by getReason. pause disposes of the subscription, and resume subscribes again
 * while AuthenticatorManager reports a cached login.
 */
package com.obsatro.mydrive.authentication.gui.presenters;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obsatro.mydrive.authentication.businessLogic.AuthenticatorManager;
import com.obsatro.mydrive.authentication.businessLogic.Validator;
import com.obsatro.mydrive.authentication.model.InvalidCredentialsException;
import com.obsatro.mydrive.authentication.model.TTServicesServerErrorException;
import com.obsatro.mydrive.authentication.model.TTUpdateServicesServerErrorException;
import com.obsatro.navcloud.client.CredentialException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InterruptedIOException;

import nl.nspyre.commons.logging.Logger;

/**
 * Keeps what the login form holds, checks it, and logs in to the back end of the token type asked
 * for: the token goes back to the view as the authenticator's result, an error as the reason.
 */
public abstract class LoginPresenterBase implements LoginContract.UserActions {

    protected final Context mContext;
    protected final LoginContract.ViewActions mViewActions;
    /**
     * enterEmail and enterPassword set these; login sends them as they stand, without checking
     * them itself.
     */
    protected String mEmail;
    protected String mPassword;
    protected String mAccountType;
    protected String mAuthTokenType;

    /**
     * Null until the first login or resume; pause disposes of it but does not clear the field.
     */
    private Disposable mLoginSubscription;

    public LoginPresenterBase(@NonNull Context context, @NonNull LoginContract.ViewActions viewActions) {
        mContext = context;
        mViewActions = viewActions;
    }

    @Override
    public void setAccountType(String accountType) {
        mAccountType = accountType;
    }

    @Override
    public void setAuthTokenType(String authTokenType) {
        mAuthTokenType = authTokenType;
    }

    @Override
    public void enterEmail(String email) {
        mEmail = email;
    }

    @Override
    public void enterPassword(String pass, boolean externalInput) {
        mPassword = pass;
    }

    @Override
    public void validateEmail(String email) {
        // The value is stored first, because validateEmail() checks the field, not the argument.
        enterEmail(email);
        validateEmail();
    }

    @Override
    public void validatePassword(String pass) {
        enterPassword(pass, false);
        // hidePassword is false, so a password that is still being typed keeps its text when it is
        // flagged.
        validatePassword(false);
    }

    protected boolean validateEmail() {
        final boolean valid = Validator.isValidEmailAddress(mEmail);
        if (valid) {
            mViewActions.clearEmailError();
        } else {
            mViewActions.setEmailError();
        }
        return valid;
    }

    protected boolean validatePassword(boolean hidePassword) {
        final boolean valid = Validator.isValidPassword(mPassword);
        if (valid) {
            mViewActions.clearPasswordError();
        } else {
            mViewActions.setPasswordError(hidePassword);
        }
        return valid;
    }

    /** Shows the progress and sends the form's e-mail address and password. */
    protected void login() {
        mViewActions.showLoggingIn();
        mViewActions.disableLoginButton();
        mViewActions.disableCreateAccountButton();
        // The application context is passed rather than the activity, because it lives as long as
        // the app.
        mLoginSubscription = getLoginRequest(mContext.getApplicationContext());
    }

    protected Disposable getLoginRequest(Context appContext) {
        // subscribeOn(io) keeps the network call off the main thread, and observeOn(mainThread)
        // lets loginSucceeded and loginFailed update the view.
        return AuthenticatorManager.getLoginObservable(appContext, mAuthTokenType, mEmail, mPassword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::loginSucceeded, this::loginFailed);
    }

    private void loginSucceeded(String authToken) {
        // The cache is cleared before the view is told, so a later resume does not start this
        // login again.
        AuthenticatorManager.invalidateLoginCache();
        mViewActions.setAuthenticatorResult(mEmail, mPassword, mAccountType, mAuthTokenType, authToken);
        mViewActions.dismiss();
    }

    private void loginFailed(Throwable throwable) {
        Logger.e("Login failed: " + throwable);
        // The cache is cleared on failure too, so coming back to the screen shows the form instead
        // of repeating the failed login.
        AuthenticatorManager.invalidateLoginCache();
        mViewActions.showLoginEntry();
        mViewActions.enableLoginButton();
        mViewActions.enableCreateAccountButton();
        mViewActions.showUnableToLogin(getReason(throwable));
    }

    /** The reason shown for a failed login; a timeout is no sign of a missing network. */
    static int getReason(Throwable throwable) {
        // The order of the checks matters. InterruptedIOException is a subclass of IOException, so
        // it is tested first. For example, a SocketTimeoutException gives GENERIC_ERROR, while an
        // UnknownHostException reaches the IOException branch and gives REASON_NO_INTERNET.
        if (throwable instanceof InvalidCredentialsException || throwable instanceof CredentialException) {
            return LoginContract.ViewActions.INVALID_EMAIL_OR_PASSWORD;
        } else if (throwable instanceof TTUpdateServicesServerErrorException) {
            return LoginContract.ViewActions.TOMTOM_UPDATE_ERROR;
        } else if (throwable instanceof TTServicesServerErrorException) {
            return LoginContract.ViewActions.TOMTOM_SERVER_ERROR;
        } else if (throwable instanceof InterruptedIOException) {
            return LoginContract.ViewActions.GENERIC_ERROR;
        } else if (throwable instanceof IOException) {
            return LoginContract.ViewActions.REASON_NO_INTERNET;
        }
        return LoginContract.ViewActions.GENERIC_ERROR;
    }

    /** A login still running when the screen was left is picked up again. */
    @Override
    public void resume() {
        if (AuthenticatorManager.isLoginCached()) {
            mViewActions.showLoggingIn();
            mLoginSubscription = getLoginRequest(mContext.getApplicationContext());
        }
    }

    @Override
    public void pause() {
        // Null when no login has started. Disposing stops results from reaching a paused view, and
        // AuthenticatorManager's cache decides whether resume restarts the login.
        if (mLoginSubscription != null) {
            mLoginSubscription.dispose();
        }
    }
}
