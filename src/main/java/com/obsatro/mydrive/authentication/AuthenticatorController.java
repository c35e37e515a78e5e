/*
 * Wraps the asynchronous AccountManager API in RxJava Observables that emit one
 * AuthenticationCredentials or an error. getAuthToken picks a path by the number of accounts of
 * the app's type. With none it adds an account and then requests its token, with one it requests
 * that account's token, and with more it removes them all and adds a new one.
 * getAuthTokenAfterInvalidation first drops the cached token of the account matching the given
 * user name, so the authenticator is asked again. Result bundles are checked for an authenticator
 * error id and mapped to exceptions by processError.
 */
package com.obsatro.mydrive.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.obsatro.mydrive.authentication.model.AuthenticationCredentials;
import com.obsatro.mydrive.authentication.model.AuthenticationTokenException;
import com.obsatro.mydrive.authentication.model.InvalidCredentialsException;
import com.obsatro.mydrive.tomtomservices.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

import nl.nspyre.commons.logging.Logger;

/**
 * Controller for authentication with AccountManager.
 */
public final class AuthenticatorController {

    /**
     * The class holds only static helpers and cannot be instantiated.
     */
    private AuthenticatorController() {
    }

    /**
     * Performs authentication request.
     *
     * @param callerActivity Caller {@link Activity}.
     * @param authTokenType The type of the authentication token.
     * @param credentials Credentials to use, {@code null} For none.
     * @return {@link Observable} with the returned results of successful authentication,
     * otherwise it will return an error.
     */
    @NonNull
    public static Observable<AuthenticationCredentials> getAuthTokenAfterInvalidation(
            @NonNull final Activity callerActivity, @NonNull final String authTokenType,
            @Nullable final AuthenticationCredentials credentials) {
        Logger.d("getAuthTokenAfterInvalidation");
        final Context appContext = callerActivity.getApplicationContext();
        final AccountManager accountManager = AccountManager.get(appContext);

        Account accountFound = null;
        final String accountType = appContext.getString(R.string.ACCOUNT_MANAGER_TYPE);

        // The lookup runs only when a user name is given, and names match ignoring case.
        if (credentials != null && credentials.getUserName() != null) {

            final Account[] availableAccounts = accountManager.getAccountsByType(accountType);

            for (Account availableAccount : availableAccounts) {
                if (availableAccount.name.equalsIgnoreCase(credentials.getUserName())) {
                    accountFound = availableAccount;
                    break;
                }
            }
        }

        Observable<AuthenticationCredentials> observable;
        // Without a matching account this falls back to getAuthToken, which picks by account
        // count, so a single account under another name is still the one used.
        if (accountFound == null) {
            observable = getAuthToken(callerActivity, authTokenType, credentials);
        } else {
            // peekAuthToken reads only the cached token; invalidating it makes the following
            // getAuthToken go to the authenticator instead of returning the cache.
            final String token = accountManager.peekAuthToken(accountFound, authTokenType);
            if (token != null) {
                accountManager.invalidateAuthToken(accountType, token);
            }
            observable = getExistingAccountAuthToken(accountManager, callerActivity, accountFound,
                    authTokenType);
        }

        return observable;
    }

    /**
     * Performs authentication request.
     *
     * @param callerActivity Caller {@link Activity}.
     * @param authTokenType The type of the authentication token.
     * @param credentials Credentials to use, pass {@code null} if you want to show login activity.
     * @return {@link Observable} with the returned results of successful authentication,
     * otherwise it will return an error.
     */
    @NonNull
    public static Observable<AuthenticationCredentials> getAuthToken(
            @NonNull final Activity callerActivity, @NonNull final String authTokenType,
            @Nullable final AuthenticationCredentials credentials) {

        final AccountManager accountManager = AccountManager.get(
                callerActivity.getApplicationContext());
        final String accountType = callerActivity.getApplicationContext().getResources()
                .getString(R.string.ACCOUNT_MANAGER_TYPE);

        final Account[] availableAccounts = accountManager.getAccountsByType(accountType);

        Observable<AuthenticationCredentials> observable;
        // Example: with two accounts both are removed, then a new one is added from the given
        // credentials or through the authenticator's login screen.
        switch (availableAccounts.length) {
            case 0:
                Logger.d("Requesting a new token for a new account");
                observable = getAuthTokenForNewAccount(callerActivity, authTokenType, credentials,
                        accountManager);
                break;
            case 1:
                Logger.d("Requesting token from existing account for token type:" + authTokenType);
                observable = getExistingAccountAuthToken(accountManager, callerActivity,
                        availableAccounts[0], authTokenType);
                break;
            default:
                Logger.d("Deleting multiple accounts to request token from new account");
                removeAllAccounts(callerActivity.getApplicationContext(), accountType);
                observable = getAuthTokenForNewAccount(callerActivity, authTokenType, credentials,
                        accountManager);
        }

        return observable;
    }

    @NonNull
    private static Observable<AuthenticationCredentials> getAuthTokenForNewAccount(
            @NonNull Activity callerActivity, @NonNull String authTokenType,
            @Nullable AuthenticationCredentials credentials,
            @NonNull AccountManager accountManager) {
        // The token is requested only after the new account is emitted; an error while adding ends
        // the chain before that.
        return addNewAccount(accountManager, callerActivity, authTokenType, credentials).
                flatMap(account -> getExistingAccountAuthToken(accountManager, callerActivity,
                        account, authTokenType));
    }

    /**
     * This method will return an error when the operation by the user is canceled (back button or failed login).
     */
    @NonNull
    private static Observable<Account> addNewAccount(@NonNull final AccountManager accountManager,
            @NonNull final Activity callerActivity, @NonNull final String authTokenType,
            @Nullable final AuthenticationCredentials credentials) {
        // Nothing runs until subscription, and each subscription adds an account again.
        return Observable.create(sourceEmitter ->
                addNewAccount(accountManager, callerActivity, authTokenType, credentials, sourceEmitter));
    }

    private static void addNewAccount(@NonNull final AccountManager accountManager,
            @NonNull final Activity callerActivity, @NonNull final String authTokenType,
            @Nullable final AuthenticationCredentials credentials, @NonNull final ObservableEmitter<Account> sourceEmitter) {
        Logger.d("Adding new account from Controller");
        // User name and password must both be non-empty to skip the login screen; otherwise
        // addAccount lets the authenticator start its own activity from callerActivity.
        if (credentials != null && !TextUtils.isEmpty(credentials.getUserName())
                && !TextUtils.isEmpty(credentials.getPassword())) {
            addNewAccountExplicitlyWithCredentials(accountManager, callerActivity,
                    credentials.getUserName(),
                    MyDriveEncryption.getEncryptedPassword(callerActivity.getApplicationContext(),
                            credentials.getPassword()), sourceEmitter);
        } else {
            Logger.d("Adding new account with addAccount");
            final String accountType = callerActivity.getString(R.string.ACCOUNT_MANAGER_TYPE);
            accountManager.addAccount(accountType, authTokenType, null, null, callerActivity,
                    accountManagerFuture -> {
                // The callback fires later, and once the subscriber is disposed the result is
                // dropped.
                if (!sourceEmitter.isDisposed()) {
                    processNewAccount(sourceEmitter, accountManagerFuture);
                }
            }, null);
        }
    }

    private static void addNewAccountExplicitlyWithCredentials(
            @NonNull final AccountManager accountManager, @NonNull final Activity callerActivity,
            @NonNull final String userName, @NonNull final String password,
            @NonNull final ObservableEmitter<Account> sourceEmitter) {
        Logger.d("Adding new account reusing credentials with addAccountExplicitly");
        final String accountType = callerActivity.getApplicationContext()
                .getString(R.string.ACCOUNT_MANAGER_TYPE);
        // The account is stored with the encrypted password passed in and emitted right away, with
        // no authenticator round trip.
        final Account account = new Account(userName, accountType);
        accountManager.addAccountExplicitly(account, password, null);
        sourceEmitter.onNext(account);
        sourceEmitter.onComplete();
    }

    private static void processNewAccount(@NonNull final ObservableEmitter<Account> sourceEmitter,
            @NonNull final AccountManagerFuture<Bundle> accountManagerFuture) {
        try {
            final Bundle result = accountManagerFuture.getResult();
            // ERROR_ID is a key the authenticator may put into the result; the default of -1 means
            // no error.
            final int errorID = result.getInt("ERROR_ID", -1);
            if (errorID != -1) {
                processError(sourceEmitter, result, errorID);
            } else if (!sourceEmitter.isDisposed()) {
                // The account is rebuilt from the name and type the authenticator returned, not
                // from the requested values.
                final Account newAccount = new Account(
                        result.getString(AccountManager.KEY_ACCOUNT_NAME),
                        result.getString(AccountManager.KEY_ACCOUNT_TYPE));

                Logger.d("Account was created");
                sourceEmitter.onNext(newAccount);
                sourceEmitter.onComplete();
            }
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            Logger.e(
                    "processNewAccount(): accountManager.addAccount failed to create a new account in the system:"
                            + e);
            sourceEmitter.onError(e);
        }
    }

    @NonNull
    private static Observable<AuthenticationCredentials> getExistingAccountAuthToken(
            @NonNull final AccountManager accountManager, @NonNull final Activity callerActivity,
            @NonNull final Account account, @NonNull final String authTokenType) {
        return Observable.create(sourceEmitter -> {
            // Checked at subscribe time, so a subscriber disposed before this point never triggers
            // a token request.
            if (!sourceEmitter.isDisposed()) {
                getExistingAccountAuthToken(accountManager, callerActivity, account, authTokenType, sourceEmitter);
            }
        });
    }

    private static void getExistingAccountAuthToken(
            @NonNull final AccountManager accountManager, @NonNull final Activity callerActivity,
            @NonNull final Account account, @NonNull final String authTokenType,
            @NonNull final ObservableEmitter<AuthenticationCredentials> sourceEmitter) {
        Logger.d("getExistingAccountAuthToken");
        try {
            // Passing the activity lets AccountManager start the authenticator's login screen when
            // user input is needed; with a null handler the callback runs on the main thread.
            accountManager.getAuthToken(account, authTokenType, null, callerActivity,
                    accountManagerFuture -> {
                if (!sourceEmitter.isDisposed()) {
                    processReceivedToken(sourceEmitter, accountManagerFuture);
                }
            }, null);
        } catch (IllegalArgumentException e) {
            if (!sourceEmitter.isDisposed()) {
                sourceEmitter.onError(e);
            }
        }
    }

    private static void processReceivedToken(
            @NonNull final ObservableEmitter<AuthenticationCredentials> sourceEmitter,
            @NonNull final AccountManagerFuture<Bundle> accountManagerFuture) {
        Bundle bundle;
        try {
            Logger.d("processReceivedToken() called with: "
                    + "sourceEmitter = [" + sourceEmitter + "], "
                    + "accountManagerFuture = [" + accountManagerFuture
                    + "] - Getting bundle from getAuthToken()");

            bundle = accountManagerFuture.getResult();
            // Disposal is checked after getResult, so a disposed subscriber gets neither a value
            // nor a mapped error.
            if (!sourceEmitter.isDisposed()) {
                final int errorID = bundle.getInt("ERROR_ID", -1);
                if (errorID != -1) {
                    processError(sourceEmitter, bundle, errorID);
                } else {
                    // A missing token still yields credentials with a null token, which are
                    // emitted; only the log line differs.
                    final String username = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                    final String password = bundle.getString(AccountManager.KEY_PASSWORD);
                    final String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    Logger.d((token != null) ? "SUCCESS!" : "FAIL");

                    AuthenticationCredentials authenticationCredentials
                            = new AuthenticationCredentials(username, password, token);

                    sourceEmitter.onNext(authenticationCredentials);
                    sourceEmitter.onComplete();
                }
            }
        } catch (IllegalArgumentException | IOException | AuthenticatorException | OperationCanceledException e) {

            Logger.e("getExistingAccountAuthToken: accountManager.getAuthToken failed to get a token from the system");
            // IOException is rewrapped as ConnectException, keeping only its message, so
            // subscribers can treat it as a network failure; other exceptions pass through
            // unchanged.
            if (e instanceof IOException) {
                sourceEmitter.onError(new ConnectException(e.getMessage()));
            } else {
                Logger.e(e, "Fatal error");
                sourceEmitter.onError(e);
            }

        }
    }

    private static void processError(@NonNull final ObservableEmitter<?> subscriber, Bundle result, int errorID) {
        // A missing message or cause becomes empty text, so every created exception has non-null
        // text.
        String errorMessage = result.getString("ERROR_MESSAGE");
        if (errorMessage == null) {
            errorMessage = "";
        }
        String errorCause = result.getString("ERROR_CAUSE");
        if (errorCause == null) {
            errorCause = "";
        }
        // Error ids as put in the result bundle by the authenticator
        switch (errorID) {
            // Mapping: 1 gives a token error with the cause text, 2 invalid credentials, 3 a
            // connection failure, 4 an I/O error, and any other id a plain Exception. -1 emits
            // nothing, and both callers already skip it.
            case -1:
                break;
            case 1:
                subscriber.onError(new AuthenticationTokenException(errorMessage, new Throwable(errorCause)));
                break;
            case 2:
                subscriber.onError(new InvalidCredentialsException(errorMessage));
                break;
            case 3:
                subscriber.onError(new ConnectException(errorMessage));
                break;
            case 4:
                subscriber.onError(new IOException(errorMessage, new Throwable(errorCause)));
                break;
            default:
                subscriber.onError(new Exception(errorMessage, new Throwable(errorCause)));
                break;
        }
    }

    /**
     * Logout from AccountManager.
     *
     * @param context Context.
     * @param accountType Account type.
     */
    public static void logout(@NonNull final Context context, @NonNull final String accountType) {
        // Removes every account of the type, because no user name is kept.
        removeAllAccounts(context, accountType);
    }

    private static void removeAllAccounts(@NonNull final Context context,
            @NonNull final String accountType) {
        // A null user name keeps nothing: equalsIgnoreCase(null) is false, so every account passes
        // the check in removeAccounts.
        removeAccounts(context, accountType, null);
    }

    /**
     * Remove available accounts.
     *
     * @param context Application context.
     * @param accountType Accounts type.
     * @param username Username of account you don't wish to remove from the {@link
     *         AccountManager}.
     */
    public static void removeAccounts(@NonNull final Context context,
            @NonNull final String accountType, @Nullable final String username) {
        Logger.d("removeAccounts() called with: context = [" + context + "], accountType = ["
                + accountType + "], username = [" + username + "]");
        final AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        final Account[] availableAccounts = accountManager.getAccountsByType(accountType);

        for (final Account availableAccount : availableAccounts) {
            // Example: with accounts named x and Y and username y, only x is removed, because the
            // match ignores case.
            if (!availableAccount.name.equalsIgnoreCase(username)) {
                // From API 22 removeAccountExplicitly removes the account synchronously; earlier
                // versions offer only the future-based removeAccount.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    accountManager.removeAccountExplicitly(availableAccount);
                } else {
                    final AccountManagerFuture<Boolean> booleanAccountManagerFuture
                            = accountManager.removeAccount(availableAccount, null, null);

                    // getResult blocks, so it runs on a separate thread, and joining makes the
                    // loop wait for each removal for up to five seconds. A timeout surfaces as
                    // OperationCanceledException and is only logged.
                    Thread removeThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //noinspection ResultOfMethodCallIgnored
                                booleanAccountManagerFuture.getResult(5, TimeUnit.SECONDS);
                            } catch (OperationCanceledException | IOException
                                    | AuthenticatorException e) {
                                Logger.e("Failed to remove account " + availableAccount.name);
                            }
                        }
                    });

                    removeThread.start();

                    try {
                        removeThread.join();
                    } catch (InterruptedException e) {
                        Logger.e("Interrupted while removing accounts");
                    }
                }
            }
        }

        // The count is taken after removal, so accounts that failed to be removed are still
        // included.
        Logger.d("removeAccounts() number of accounts left on device after removal: "
                + accountManager.getAccountsByType(accountType).length);
    }

    /**
     * Get the name of the current user account.
     *
     * @param context Application context.
     * @return Name of the only account of the account type, or null.
     */
    @Nullable
    public static String getCurrentUserAccount(@NonNull Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        final String accountType = context.getString(R.string.ACCOUNT_MANAGER_TYPE);

        Account[] availableAccounts = accountManager.getAccountsByType(accountType);
        // Zero accounts and several accounts both give null; for example, two accounts of the type
        // yield null.
        return availableAccounts.length == 1 ? availableAccounts[0].name : null;
    }
}
