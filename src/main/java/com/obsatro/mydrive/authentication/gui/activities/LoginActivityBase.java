/*
 * Shared base of the login screen as the view side of LoginContract. Subclasses set up the widgets
 * and mUserActions, and this class acts on the presenter's calls. getAccountFromIntent copies the
 * account type, token type and account name that the authenticator put in the intent into the
 * presenter and the e-mail field. The activity lifecycle passes resume, pause and state saving on
 * to the presenter. On success, setAuthenticatorResult stores the account and token in
 * AccountManager and keeps a result bundle, and finish hands that bundle, or a cancel, to the
 * waiting authenticator response once.
 */
package com.obsatro.mydrive.authentication.gui.activities;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.obsatro.mydrive.authentication.MyDriveEncryption;
import com.obsatro.mydrive.authentication.gui.presenters.LoginContract;
import com.obsatro.mydrive.authentication.gui.presenters.LoginPresenter;
import com.obsatro.mydrive.tomtomservices.R;

import nl.nspyre.commons.ui.EditTextWithErrorBackground;

/**
 * The login view's part that the account authenticator's contract asks for: it reads the account
 * asked for from the authenticator's intent, adds the signed-in account with its token, and hands
 * the result, or a cancel when there is none, to the authenticator's response as it finishes.
 */
public abstract class LoginActivityBase extends AppCompatActivity implements LoginContract.ViewActions {

    /** The intent extra of the token type asked for; the account's name and type travel under LoginPresenter's keys. */
    public static final String ARG_AUTH_TOKEN_TYPE = "authentication token type";

    /**
     * A subclass must set this before onResume, since the lifecycle methods here call it without a
     * null check.
     */
    protected LoginContract.UserActions mUserActions;
    protected EditTextWithErrorBackground mEmailField;
    protected EditTextWithErrorBackground mPasswordField;
    protected Button mLoginButton;
    protected Button mCreateAccountButton;
    protected View mLoginEntryGroup;
    protected View mLoginProgressGroup;
    protected View mLoginProgress;
    /**
     * The AccountManager caller waiting for this screen; finish answers it and then clears it.
     */
    protected AccountAuthenticatorResponse mAccountAuthenticatorResponse;
    protected InputMethodManager mInputMethodManager;

    /** The keyboard goes when neither field has the focus. */
    protected final View.OnFocusChangeListener mOnFocusChange = (view, hasFocus) -> {
        if (!mEmailField.hasFocus() && !mPasswordField.hasFocus()) {
            hideKeyboard();
        }
    };

    private Bundle mResultBundle;

    /**
     * Call this only after mUserActions and mEmailField are set. When there is no account name, as
     * for an add-account request, the e-mail field keeps its text.
     */
    protected void getAccountFromIntent() {
        final Intent intent = getIntent();
        mUserActions.setAccountType(intent.getStringExtra(LoginPresenter.ARG_ACCOUNT_TYPE));
        mUserActions.setAuthTokenType(intent.getStringExtra(ARG_AUTH_TOKEN_TYPE));
        final String accountName = intent.getStringExtra(LoginPresenter.ARG_ACCOUNT_NAME);
        if (accountName != null) {
            mEmailField.setText(accountName);
        }
    }

    protected void hideKeyboard() {
        // The decor view's window token covers the whole window, so this hides the keyboard
        // whichever field opened it.
        mInputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    protected void handleFocus() {
        mEmailField.clearFocus();
        mPasswordField.clearFocus();
        hideKeyboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume, so the view is live when the presenter picks up a login that
        // was still running.
        mUserActions.resume();
    }

    @Override
    protected void onPause() {
        // The presenter drops its login subscription before the activity pauses, so no result
        // reaches a paused view.
        mUserActions.pause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mUserActions.saveInstanceState(outState);
    }

    @Override
    public void finish() {
        // This is null after the first finish or when the screen was not opened by the
        // authenticator, so the response is answered at most once.
        if (mAccountAuthenticatorResponse != null) {
            if (mResultBundle != null) {
                // Only setAuthenticatorResult sets the bundle. A back press, or any other finish
                // before a successful login, reports ERROR_CODE_CANCELED instead.
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }

    @Override
    public void showLoginEntry() {
        mLoginProgressGroup.setVisibility(View.GONE);
        mLoginEntryGroup.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoggingIn() {
        // The keyboard goes first so that it does not cover the progress view.
        hideKeyboard();
        mLoginEntryGroup.setVisibility(View.GONE);
        mLoginProgressGroup.setVisibility(View.VISIBLE);
    }

    /** The account is kept with its password encrypted, as AuthenticatorController keeps it, and the token. */
    @Override
    public void setAuthenticatorResult(String accountName, String accountPassword, String accountType,
                                       String authTokenType, String authToken) {
        // The password is stored in its encrypted form, never as typed. The bundle built below is
        // what finish later passes to the authenticator response.
        final Account account = new Account(accountName, accountType);
        final AccountManager accountManager = AccountManager.get(this);
        accountManager.addAccountExplicitly(account, MyDriveEncryption.getEncryptedPassword(this, accountPassword), null);
        accountManager.setAuthToken(account, authTokenType, authToken);
        // These three keys are what AccountManager hands back to the app that asked for the
        // account or token.
        mResultBundle = new Bundle();
        mResultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
        mResultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        mResultBundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
    }

    @Override
    public void setEmailError() {
        mEmailField.setError(getString(R.string.tt_mobile_login_invalid_email));
    }

    @Override
    public void clearEmailError() {
        mEmailField.setError(null);
    }

    @Override
    public void disableLoginButton() {
        mLoginButton.setEnabled(false);
    }

    @Override
    public void enableLoginButton() {
        mLoginButton.setEnabled(true);
    }

    @Override
    public void disableCreateAccountButton() {
        mCreateAccountButton.setEnabled(false);
    }

    @Override
    public void enableCreateAccountButton() {
        mCreateAccountButton.setEnabled(true);
    }

    /** With hidePassword the typed password is cleared as well. */
    @Override
    public void setPasswordError(boolean hidePassword) {
        if (hidePassword) {
            mPasswordField.getText().clear();
        }
        mPasswordField.setError(getString(R.string.tt_mobile_login_invalid_password));
    }

    @Override
    public void clearPasswordError() {
        mPasswordField.setError(null);
    }

    /** The reason codes 1 to 7 are the items of tt_mobile_login_errors in that order. */
    @Override
    public void showUnableToLogin(int reason) {
        // reason must lie between 1 and the array's length; for example, reason 3 shows item 2.
        // Any other value falls outside the array.
        Toast.makeText(this, getResources().getStringArray(R.array.tt_mobile_login_errors)[reason - 1],
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void dismiss() {
        // Closing goes through finish, so the authenticator response is always answered, with the
        // result or with a cancel.
        finish();
    }
}
