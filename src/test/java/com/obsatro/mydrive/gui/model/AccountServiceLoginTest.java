/*
 * Checks how MyDriveAuthenticatorController requests authentication for the account service and
 * the cloud, with AccountManagerHost as the account manager's shadow. One test creates an account,
 * requests authentication and signs in on the login screen. It then reads the sticky user info
 * and, by reflection, the BackEndSession's fields. The other stores an unreadable token for both
 * services and checks that each request ends, its cache is cleared and no activity is started. The
 * request and login caches are static, so they are invalidated after every test.
 */
package com.obsatro.mydrive.gui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.applink.ApplinkTestSupport;
import com.obsatro.mydrive.authentication.AccountManagerHost;
import com.obsatro.mydrive.authentication.businessLogic.AuthenticatorManager;
import com.obsatro.mydrive.authentication.gui.activities.LoginActivityTest;
import com.obsatro.mydrive.commons.events.UserInfo;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.LoginAndAssociation;
import com.obsatro.mydrive.tomtomservices.tasks.request.be.BackEndSession;

import java.net.HttpCookie;
import java.util.List;

import nl.nspyre.commons.eventbus.StickyEventBusRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerHost.class)
public class AccountServiceLoginTest {

    @After
    public void forgetPendingRequests() {
        MyDriveAuthenticatorController.invalidateRequestAuthenticationCaches();
        AuthenticatorManager.invalidateLoginCache();
    }

    @Test
    public void theAccountServiceCookiesComeBackAsTokenAndFillTheBackEndSession() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String email = LoginActivityTest.newAccount();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the lambda set a flag that the test thread polls.
        boolean[] succeeded = new boolean[1];
        // The callback returns null to satisfy its callable type; only the flag it sets is
        // checked.
        MyDriveAuthenticatorController.requestTTServicesAuthentication(main, () -> {
            succeeded[0] = true;
            return null;
        }, null);

        // Waits for the login screen the request opens, then signs in with the new account's email
        // and password.
        AccountManagerHost.logIn(AccountManagerHost.awaitLoginScreen(main), email, "secret");
        // Polls until the success callback has run.
        ApplinkTestSupport.await(() -> succeeded[0]);
        assertNotNull(StickyEventBusRegistry.get("ModelEventBus").getStickyEvent(UserInfo.class));
        // BackEndSession keeps what it is given for the account service's requests, with no getters.
        BackEndSession session = LoginAndAssociation.getSyncInstance(app, null).getBackEndSession();
        // Fields are read by name, so renaming them in BackEndSession breaks these lines.
        assertEquals(email, ReflectionHelpers.getField(session, "mUserEmail"));
        assertEquals("https://localhost:18443/", ReflectionHelpers.getField(session, "mBackEndHost"));
        // The first stored cookie must be the session cookie JSESSIONID.
        assertEquals("JSESSIONID", ((List<HttpCookie>) ReflectionHelpers.getField(session, "mCookies")).get(0).getName());
    }

    @Test
    public void aTokenThatCannotBeReadEndsEitherRequestInsteadOfRequestingAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The account is added directly, without a login, and both tokens are set to text that
        // cannot be read as a token.
        Account account = new Account("ann@example.com", app.getString(R.string.ACCOUNT_MANAGER_TYPE));
        AccountManager.get(app).addAccountExplicitly(account, "secret", null);
        AccountManager.get(app).setAuthToken(account, "NavCloud", "unreadable");
        AccountManager.get(app).setAuthToken(account, "TomTom Services", "unreadable");

        // Each request is awaited until its cache entry is gone, which is how the test sees that
        // it ended.
        MyDriveAuthenticatorController.requestNavCloudAuthentication(main, null, null);
        ApplinkTestSupport.await(() -> !MyDriveAuthenticatorController.isNavCloudRequestAuthenticationCached());
        MyDriveAuthenticatorController.requestTTServicesAuthentication(main, null, null);
        ApplinkTestSupport.await(() -> !MyDriveAuthenticatorController.isTTServicesRequestAuthenticationCached());
        // Runs the remaining main-looper work, so a late retry would show up as a cache entry or a
        // started activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MyDriveAuthenticatorController.isNavCloudRequestAuthenticationCached());
        // No login screen or other activity was started in response.
        assertNull(shadowOf(main).peekNextStartedActivity());
    }
}
