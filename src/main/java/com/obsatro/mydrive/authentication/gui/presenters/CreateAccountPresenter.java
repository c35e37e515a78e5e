/*
 * Runs account creation for the create-account screen and keeps its state across view recreation.
 * createAccount sets the in-progress flag, runs the AuthenticatorManager observable on an IO
 * thread and delivers its result on the main thread to accountSucessfullyCreated or
 * accountCreationOnError. Email, password, account type and the in-progress flag go through a
 * Bundle, so a recreated view can show the progress spinner again. The keys match the literal
 * strings LoginPresenter uses for the first three values.
 */
package com.obsatro.mydrive.authentication.gui.presenters;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.obsatro.mydrive.authentication.businessLogic.AuthenticatorManager;
import com.obsatro.mydrive.authentication.model.DuplicatedEmailException;
import com.obsatro.mydrive.authentication.model.InvalidCredentialsException;
import com.obsatro.mydrive.authentication.model.InvalidEmailException;
import com.obsatro.mydrive.authentication.model.TTServicesServerErrorException;
import com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InterruptedIOException;

import nl.nspyre.commons.logging.Logger;

/**
 * Presenter that in charge of handling the user actions and model updates for the Create Account view.
 * When the View fires the corresponding UserActions this presenter notifies the View using the ViewActions.
 */
public class CreateAccountPresenter extends CreateAccountPresenterBase implements CreateAccountContract.UserActions {

    public CreateAccountPresenter(@NonNull Context context, @NonNull CreateAccountContract.ViewActions viewActions) {
        super(context, viewActions);
    }

    /**
     * Restores the instance state based on the previously saved state stored in
     * {@link #saveInstanceState(Bundle)}
     */
    @Override
    public void restoreInstanceState(@Nullable Bundle state) {
        // A missing or empty string leaves the current value in place. A missing spinner key reads
        // as false, so the form stays as it is.
        if (state != null) {
            String email = state.getString("account name");
            if (!TextUtils.isEmpty(email)) {
                enterEmail(email);
            }
            String password = state.getString("account password");
            if (!TextUtils.isEmpty(password)) {
                enterPassword(password);
            }
            String accountType = state.getString("account type");
            if (!TextUtils.isEmpty(accountType)) {
                mAccountType = accountType;
            }
            final boolean loadingSpinnerState = state.getBoolean("loading spinner state", false);
            if (loadingSpinnerState) {
                mViewActions.showCreateAccountProgress();
            }
        }
    }

    /**
     * Save any state from this presenter for later restore in {@link #restoreInstanceState(Bundle)}
     */
    @Override
    public Bundle saveInstanceState(@NonNull Bundle state) {
        state.putString("account name", mEmail);
        state.putString("account password", mPassword);
        state.putString("account type", mAccountType);
        // Saved so that a recreation during a running request shows progress again through
        // restoreInstanceState.
        state.putBoolean("loading spinner state", mAccountCreationInProgress);
        return state;
    }

    /**
     * Creates the account in the background and reports the result on the main thread.
     */
    @Override
    protected void createAccount() {
        // Set before subscribing and cleared only in the error path shown here.
        mAccountCreationInProgress = true;
        // Gives the background request the application context, which lives as long as the
        // process, instead of the view's context.
        final Context appContext = mContext.getApplicationContext();
        final UserCredentials userCredentials = new UserCredentials(mEmail, mPassword);
        // Network work runs on Schedulers.io() and callbacks run on the Android main thread, so
        // both handlers may touch the view.
        mAccountCreationSubscription = AuthenticatorManager.getCreateAccountObservable(appContext, userCredentials)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::accountSucessfullyCreated, this::accountCreationOnError);
    }

    @Override
    protected void accountCreationOnError(Throwable throwable) {
        Logger.e("Error creating new account from CreateAccountPresenter:" + throwable.getMessage());
        // Maps each failure to a LoginContract.ViewActions reason code. For example,
        // DuplicatedEmailException gives DUPLICATED_EMAIL_ERROR, which is 5.
        if (throwable instanceof InvalidCredentialsException) {
            mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.INVALID_EMAIL_OR_PASSWORD);
        } else if (throwable instanceof DuplicatedEmailException) {
            mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.DUPLICATED_EMAIL_ERROR);
        } else if (throwable instanceof InvalidEmailException) {
            mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.INVALID_EMAIL_FORMAT_ERROR);
        } else if (throwable instanceof TTServicesServerErrorException) {
            mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.TOMTOM_SERVER_ERROR);
        } else if (throwable instanceof InterruptedIOException) {
            mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.GENERIC_ERROR);
        } else if (throwable instanceof IOException) {
            mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.REASON_NO_INTERNET);
        } else {
            mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.GENERIC_ERROR);
        }
        // Runs for every error type, after the message is shown and before the form returns.
        AuthenticatorManager.invalidateCreateAccountCache();
        // Clearing the flag first means state saved from now on no longer restores the spinner.
        mAccountCreationInProgress = false;
        mViewActions.showCreateAccountForm();
    }
}
