/*
 * Replaces part of Robolectric's AccountManager shadow so that the app's own authenticator service
 * answers account requests. addAccount, and getAuthToken without a cached token, both go through
 * ask, which posts to the main looper. There it finds the service whose authenticator metadata
 * names the account type, builds that service, and sends the request through its binder together
 * with a response object. If the answer holds an intent and there is a caller activity, that
 * screen is started and the future stays open; otherwise the bundle or error completes the Result
 * future, whose done() posts the callback back to the main looper.
 */
package com.obsatro.mydrive.authentication;

import static com.obsatro.mydrive.applink.ApplinkTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.authentication.gui.activities.LoginActivity;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * The system's part of AccountManager, which Robolectric's shadow leaves out: addAccount, and
 * getAuthToken for a token it does not hold, ask the authenticator that the manifest registers for
 * the account type, start the screen it answers with from the caller's activity, and hand the
 * result that screen sends back to the caller's callback.
 */
@Implements(AccountManager.class)
public class AccountManagerHost extends ShadowAccountManager {

    /**
     * One call on the authenticator binder, so that ask can share the lookup, the response
     * handling and the mapping of errors between addAccount and getAuthToken.
     */
    private interface Request {
        void send(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] features,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // The features are passed on, but the caller's options are replaced by an empty Bundle.
        return ask(accountType, activity, callback,
                (authenticator, response) -> authenticator.addAccount(response, accountType, authTokenType, features, new Bundle()));
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // A token the shadow already holds comes from the plain shadow; only a missing one goes to
        // the authenticator.
        if (peekAuthToken(account, authTokenType) != null) {
            return super.getAuthToken(account, authTokenType, options, activity, callback, handler);
        }
        return ask(account.type, activity, callback,
                (authenticator, response) -> authenticator.getAuthToken(response, account, authTokenType, new Bundle()));
    }

    private static AccountManagerFuture<Bundle> ask(String accountType, Activity activity,
            AccountManagerCallback<Bundle> callback, Request request) {
        final Result result = new Result(callback);
        // Posted rather than run at once, so the future is returned first and the authenticator
        // runs only when the test idles the main looper.
        onMainThread(() -> {
            try {
                request.send(authenticatorFor(accountType), new IAccountAuthenticatorResponse.Stub() {
                    @Override
                    public void onResult(Bundle bundle) {
                        Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                        // The intent is started only when there is an activity to start it from;
                        // with no activity, the bundle, intent included, completes the future as
                        // it is.
                        if (intent != null && activity != null) {
                            activity.startActivity(intent);
                        } else {
                            result.set(bundle);
                        }
                    }

                    // Left empty, so a continued request keeps the future pending.
                    @Override
                    public void onRequestContinued() {
                    }

                    @Override
                    public void onError(int code, String message) {
                        // The cancel code becomes OperationCanceledException and any other code an
                        // AuthenticatorException carrying the message.
                        result.setException(code == AccountManager.ERROR_CODE_CANCELED
                                ? new OperationCanceledException(message) : new AuthenticatorException(message));
                    }
                });
            } catch (Exception e) {
                // Failures in finding or binding the authenticator, including no match for the
                // type, also end the future, as an AuthenticatorException.
                result.setException(new AuthenticatorException(e));
            }
        });
        return result;
    }

    /** Binds the service whose authenticator XML names the account type. */
    @SuppressWarnings("unchecked")
    private static IAccountAuthenticator authenticatorFor(String accountType) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // Limited to the app's own package, so only the authenticator services in its own manifest
        // are found.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(app.getPackageManager(),
                    AccountManager.AUTHENTICATOR_META_DATA_NAME);
            // Moves past the prolog to the root element, where the accountType attribute is read.
            while (xml.next() != XmlPullParser.START_TAG) {
                continue;
            }
            // accountType must be given as a string resource reference; a literal value gives 0
            // and the service is skipped.
            int type = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0);
            if (type != 0 && accountType.equals(app.getString(type))) {
                // The service is built afresh on each call, and the first one whose type matches
                // is used.
                Service service = Robolectric.buildService((Class<Service>) Class.forName(info.serviceInfo.name), bind)
                        .create().get();
                // For a binder in the same process, asInterface gives back the local authenticator
                // object, so the calls run directly on the main thread.
                return IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
            }
        }
        // Reached when no service names the type; ask turns it into the future's error.
        throw new AuthenticatorException("No authenticator for " + accountType);
    }

    /** The screen the caller was sent to, once it has been started. */
    public static LoginActivity awaitLoginScreen(Activity caller) throws Exception {
        // The authenticator starts the login from the caller activity, so it is found in the
        // caller's shadow; peek leaves it for the next line to take.
        await(() -> shadowOf(caller).peekNextStartedActivity() != null);
        // The started intent is passed on with its extras, so the screen sees the same request.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    /** Types the e-mail address and password into the login screen and taps its login button. */
    public static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.et_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        // Nothing is awaited here; callers poll for the outcome.
        login.findViewById(R.id.btn_login_login).performClick();
    }

    private static void onMainThread(Runnable runnable) {
        // Each post goes through a new Handler on the main looper, so nothing runs until the test
        // idles that looper.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * A FutureTask used only as a future that can be set: its callable is not run here, and ask
     * completes it through set or setException.
     */
    private static final class Result extends FutureTask<Bundle> implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> mCallback;

        Result(AccountManagerCallback<Bundle> callback) {
            super(() -> null);
            mCallback = callback;
        }

        @Override
        public void set(Bundle bundle) {
            super.set(bundle);
        }

        @Override
        public void setException(Throwable error) {
            super.setException(error);
        }

        /**
         * FutureTask calls done once, whichever way it was completed, so the callback runs once,
         * posted to the main looper and not on the thread that completed the future.
         */
        @Override
        protected void done() {
            if (mCallback != null) {
                onMainThread(() -> mCallback.run(this));
            }
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            // Bounded at 30 seconds, so a screen that never answers ends in an exception and does
            // not hold the caller forever.
            return getResult(30, TimeUnit.SECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            try {
                return get(timeout, unit);
            } catch (ExecutionException e) {
                if (e.getCause() instanceof OperationCanceledException) {
                    throw (OperationCanceledException) e.getCause();
                }
                throw new AuthenticatorException(e.getCause());
            } catch (Exception e) {
                throw new OperationCanceledException(e);
            }
        }
    }
}
