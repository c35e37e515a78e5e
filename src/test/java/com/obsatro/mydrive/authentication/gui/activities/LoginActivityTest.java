/*
 * Tests the login screen on its own, started with the extras the account authenticator would give
 * it. Field errors are checked to appear without a request being sent. A wrong password and an
 * account service that cannot be reached are checked against the error toast and the form staying
 * up. The create-account and forgot-password buttons are checked to open a Custom Tab. The login
 * cache is cleared after each test so that a pending login does not carry into the next.
 */
package com.obsatro.mydrive.authentication.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.view.View;
import android.widget.EditText;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.applink.ApplinkTestSupport;
import com.obsatro.mydrive.authentication.AccountManagerHost;
import com.obsatro.mydrive.authentication.businessLogic.AuthenticatorManager;
import com.obsatro.mydrive.authentication.businessLogic.TTServicesServerAuthenticator;
import com.obsatro.mydrive.authentication.gui.presenters.LoginContract;
import com.obsatro.mydrive.authentication.gui.presenters.LoginPresenter;
import com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials;

import java.net.ServerSocket;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void forgetPendingLogin() {
        AuthenticatorManager.invalidateLoginCache();
    }

    /** The screen as the account authenticator starts it. */
    static LoginActivity loginScreen(String authTokenType) {
        Context app = RuntimeEnvironment.getApplication();
        // Only the token type and the account type are given as extras.
        Intent intent = new Intent(app, LoginActivity.class).putExtra(LoginActivityBase.ARG_AUTH_TOKEN_TYPE, authTokenType)
                .putExtra(LoginPresenter.ARG_ACCOUNT_TYPE, app.getString(R.string.ACCOUNT_MANAGER_TYPE));
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Waits for the login's answer and checks the reason shown and the form shown again. */
    static void assertUnableToLogin(LoginActivity login, int reason) throws Exception {
        ApplinkTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // Reasons are numbered from 1, so reason - 1 indexes the error strings; for example, a
        // reason of 1 shows the array's first entry.
        assertEquals(login.getResources().getStringArray(R.array.tt_mobile_login_errors)[reason - 1],
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.vg_logging).getVisibility());
        // Not finishing shows that the failure kept the screen open rather than ending the
        // request.
        assertFalse(login.isFinishing());
    }

    private static EditText field(LoginActivity login, int id) {
        return (EditText) login.findViewById(id);
    }

    /** A new account on the stand-in account service, with the password "secret". */
    public static String newAccount() throws Exception {
        StandInServer.start();
        // A random UUID makes each address unique, so repeated runs against the same server do not
        // meet an existing account.
        String email = "user" + UUID.randomUUID() + "@example.com";
        // Called directly rather than through the screen, so the account exists before any login
        // is tried.
        TTServicesServerAuthenticator.createAccount(RuntimeEnvironment.getApplication(), new UserCredentials(email, "secret"));
        return email;
    }

    @Test
    public void aMalformedEmailOrAnEmptyPasswordShowsTheFieldErrorAndSendsNothing() {
        LoginActivity login = loginScreen("NavCloud");
        AccountManagerHost.logIn(login, "ann@", "secret");
        // An address with nothing after the @ is caught by the screen's own check before anything
        // is sent.
        assertNotNull(field(login, R.id.et_login_email).getError());

        AccountManagerHost.logIn(login, "ann@example.com", "");
        // The second attempt clears the e-mail error, so each click shows only the errors of the
        // current input.
        assertNull(field(login, R.id.et_login_email).getError());
        assertNotNull(field(login, R.id.et_login_password).getError());
        // No cached login means that neither attempt started a request.
        assertFalse(AuthenticatorManager.isLoginCached());
        assertEquals(View.VISIBLE, login.findViewById(R.id.vg_logging).getVisibility());
    }

    @Test
    public void aWrongPasswordShowsInvalidEmailOrPassword() throws Exception {
        String email = newAccount();
        LoginActivity login = loginScreen("TomTom Services");
        AccountManagerHost.logIn(login, email, "wrong");
        assertUnableToLogin(login, LoginContract.ViewActions.INVALID_EMAIL_OR_PASSWORD);
    }

    @Test
    public void anAccountServiceThatCannotBeReachedShowsNoInternet() throws Exception {
        // Binding port 0 gets a free port, and closing it at once leaves a port that refuses
        // connections, which the screen is expected to report as no internet.
        try (ServerSocket closed = new ServerSocket(0)) {
            // The static field is replaced by reflection so that the authenticator's requests go
            // to the closed port.
            ReflectionHelpers.setStaticField(TTServicesServerAuthenticator.class, "BASE_URL",
                    "https://localhost:" + closed.getLocalPort() + "/");
        }
        try {
            LoginActivity login = loginScreen("TomTom Services");
            AccountManagerHost.logIn(login, "ann@example.com", "secret");
            assertUnableToLogin(login, LoginContract.ViewActions.REASON_NO_INTERNET);
        } finally {
            // Set to null in finally, so the closed port does not carry into later tests.
            ReflectionHelpers.setStaticField(TTServicesServerAuthenticator.class, "BASE_URL", null);
        }
    }

    @Test
    public void createAccountAndForgotPasswordOpenTheirPagesWithTheLocaleInACustomTab() {
        // A browser package is registered both for plain http VIEW intents and for the Custom Tabs
        // service, which gives the screen a package to open the tab in.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        ResolveInfo tabs = new ResolveInfo();
        tabs.serviceInfo = new ServiceInfo();
        tabs.serviceInfo.packageName = "org.example.browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);
        String tabsService = "android.support.customtabs.action.CustomTabsService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(tabsService).setPackage("org.example.browser"), tabs);
        // Binding to the tabs service is made to fail, so the test never waits on a connection;
        // the intent still carries EXTRA_SESSION, as checked below.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(tabsService);
        LoginActivity login = loginScreen("NavCloud");

        login.findViewById(R.id.btn_login_create).performClick();
        Intent tab = shadowOf(login).getNextStartedActivity();
        // The intent is aimed at the package found above rather than left for the system to
        // choose.
        assertEquals("org.example.browser", tab.getPackage());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        // The page path includes the locale, which is en-gb under this test's configuration.
        assertEquals("https://localhost:18443/account/en-gb/create", tab.getDataString());

        // The next started activity comes from the same shadow, so the create-account intent has
        // to be taken first, as it is above.
        login.findViewById(R.id.tv_forgot_password).performClick();
        assertEquals("https://localhost:18443/account/en-gb/forgot-password",
                shadowOf(login).getNextStartedActivity().getDataString());
    }
}
