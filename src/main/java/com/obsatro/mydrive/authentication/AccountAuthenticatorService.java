/*
 * Answers AccountManager's requests for the app's account type by handing back an intent for
 * LoginActivity instead of a finished result. The service builds one Authenticator in onCreate and
 * returns its binder from onBind, so every bind shares that one authenticator. Adding an account
 * and fetching a token both go through getLoginIntent. It packs the caller's response object, the
 * account type, the token type and, for a token, the account name into the intent, and the login
 * screen later answers that response itself. Editing properties throws, and confirming
 * credentials, updating them and checking features return null.
 */
package com.obsatro.mydrive.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.obsatro.mydrive.authentication.gui.activities.LoginActivity;
import com.obsatro.mydrive.authentication.gui.activities.LoginActivityBase;
import com.obsatro.mydrive.authentication.gui.presenters.LoginPresenter;

/**
 * The app's account authenticator for R.string.ACCOUNT_MANAGER_TYPE (res/xml/authenticator.xml),
 * bound by AccountManager. Adding an account and a token AccountManager does not hold yet are both
 * answered with the login screen, which logs in to the back end of the token type asked for.
 */
public class AccountAuthenticatorService extends Service {
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onBind, so onBind can use this authenticator without a null
        // check.
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    /**
     * No account or token is produced here. Each request that leads to a login is answered with a
     * bundle whose KEY_INTENT entry AccountManager starts, and the login screen produces the
     * account or token.
     */
    static class Authenticator extends AbstractAccountAuthenticator {
        private final Context mContext;

        Authenticator(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            // There is no account name yet, so the extra is null and the login screen leaves its
            // e-mail field as it is.
            return getLoginIntent(response, accountType, authTokenType, null);
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) {
            // account.name goes along so that the login screen fills its e-mail field with it.
            return getLoginIntent(response, account.type, authTokenType, account.name);
        }

        /**
         * The response object travels inside the intent so that LoginActivityBase.finish can call
         * onResult or onError on it. The returned bundle holds nothing but the intent.
         */
        private Bundle getLoginIntent(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                      String accountName) {
            final Intent intent = new Intent(mContext, LoginActivity.class)
                    .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
                    .putExtra(LoginPresenter.ARG_ACCOUNT_TYPE, accountType)
                    .putExtra(LoginActivityBase.ARG_AUTH_TOKEN_TYPE, authTokenType)
                    .putExtra(LoginPresenter.ARG_ACCOUNT_NAME, accountName);
            final Bundle result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            // The label shown for a token type is the token type string itself.
            return authTokenType;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            return null;
        }
    }
}
