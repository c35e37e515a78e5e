/*
 * Presenter for the login screen. It saves and restores email, password, account type and auth
 * token type through a Bundle under the ARG_ keys. It starts a login only when both credentials
 * pass Validator, and otherwise runs validation so the view can show errors. Creating an account
 * and recovering a password are delegated to the view's website openers.
 */
package com.obsatro.mydrive.authentication.gui.presenters;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.obsatro.mydrive.authentication.businessLogic.Validator;

public class LoginPresenter extends LoginPresenterBase implements LoginContract.UserActions {

    /**
     * ARG_ACCOUNT_NAME, ARG_ACCOUNT_PASSWORD and ARG_ACCOUNT_TYPE hold the same strings
     * CreateAccountPresenter uses as literal keys.
     */
    private static final String ARG_AUTH_TOKEN_TYPE = "authentication token type";
    public static final String ARG_ACCOUNT_NAME = "account name";
    public static final String ARG_ACCOUNT_PASSWORD = "account password";
    public static final String ARG_ACCOUNT_TYPE = "account type";

    public LoginPresenter(Context context, LoginContract.ViewActions viewActions) {
        super(context, viewActions);
    }

    /**
     * Resume from a previous instance state.
     */
    @Override
    public void restoreInstanceState(@Nullable Bundle state) {
        // Empty or missing values are skipped, so fields set earlier, for example from the
        // launching intent, are kept.
        if (state != null) {
            String email = state.getString(ARG_ACCOUNT_NAME);
            if (!TextUtils.isEmpty(email)) {
                enterEmail(email);
            }
            String password = state.getString(ARG_ACCOUNT_PASSWORD);
            if (!TextUtils.isEmpty(password)) {
                // Passes true to mark the password as restored, not typed, unlike the false the
                // activity's editor action passes.
                enterPassword(password, true);
            }
            String accountType = state.getString(ARG_ACCOUNT_TYPE);
            if (!TextUtils.isEmpty(accountType)) {
                mAccountType = accountType;
            }
            String authTokenType = state.getString(ARG_AUTH_TOKEN_TYPE);
            if (!TextUtils.isEmpty(authTokenType)) {
                mAuthTokenType = authTokenType;
            }
        }
    }

    /**
     * Helper method to save the state of this presenter, this state can later be restored in
     * {@link #restoreInstanceState(Bundle)}.
     */
    @Override
    public Bundle saveInstanceState(@NonNull Bundle state) {
        state.putString(ARG_ACCOUNT_NAME, mEmail);
        state.putString(ARG_ACCOUNT_PASSWORD, mPassword);
        state.putString(ARG_ACCOUNT_TYPE, mAccountType);
        state.putString(ARG_AUTH_TOKEN_TYPE, mAuthTokenType);
        return state;
    }

    /**
     * Requests a login for the newly created account.
     */
    @Override
    public void createdAccountReceived() {
        // Starts the login request with the application context rather than the view's context.
        getLoginRequest(mContext.getApplicationContext());
    }

    @Override
    public void loginButtonClicked() {
        // Both checks use the stored mEmail and mPassword, not the current field text.
        if (Validator.isValidEmailAddress(mEmail) &&
                Validator.isValidPassword(mPassword)) {
            login();
        } else if (validateEmail()) {
            validatePassword(true);
        }
    }

    @Override
    public void createAccountButtonClicked() {
        mViewActions.openCreateAccountWebsite();
    }

    @Override
    public void forgotPasswordClicked() {
        mViewActions.openForgotPasswordWebsite();
    }

}
