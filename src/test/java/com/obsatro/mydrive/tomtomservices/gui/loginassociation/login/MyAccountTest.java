/*
 * Tests the My account screen and its delete step under Robolectric. Setup starts a cloud session
 * from an OAuth token, adds a matching account through the account manager shadow and opens drawer
 * position 1. Both tests press a logout button and check that the session has ended, no account of
 * the app's type is left and the login screen appears. After a pause and an idle, the back stack
 * must be empty. The authentication request cache is cleared after each test.
 */
package com.obsatro.mydrive.tomtomservices.gui.loginassociation.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.authentication.AccountManagerHost;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.gui.model.MyDriveAuthenticatorController;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.navcloud.client.domain.OAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerHost.class)
public class MyAccountTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A controller rather than the activity, so tests can pause it.
     */
    private ActivityController<MainActivity> mMain;

    /** Signed in as the cloud reports it, with the account kept, then My account from the drawer. */
    @Before
    public void openMyAccountSignedIn() {
        // The session starts straight from a token with no login call; the account added below is
        // what logging out must remove.
        NavCloudHelper.getInstance(app).startNavCloudSessionCreation(new OAuth(new OAuth.Token("t"), "ann@example.com"));
        AccountManager.get(app).addAccountExplicitly(
                new Account("ann@example.com", app.getString(R.string.ACCOUNT_MANAGER_TYPE)), "secret", null);
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        ListView drawer = (ListView) mMain.get().findViewById(R.id.lv_drawer);
        drawer.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void forgetPendingRequests() {
        MyDriveAuthenticatorController.invalidateRequestAuthenticationCaches();
    }

    @Test
    public void myAccountShowsTheUser_logOutSignsOutAndLeaves() throws Exception {
        assertEquals("ann@example.com", ((TextView) shown().getView().findViewById(R.id.tv_email_address)).getText().toString());

        shown().getView().findViewById(R.id.btn_nc_logout).performClick();
        assertSignedOutAndAskedToSignIn();
        // The back stack is checked only after a pause and an idle, by which time the logout must
        // have removed My account from it.
        mMain.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mMain.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void deleteMyAccountSignsOutAndLeavesBothScreens() throws Exception {
        // Delete account is stacked on My account, giving two back-stack entries.
        shown().getView().findViewById(R.id.btn_delete_account).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof DeleteMyAccountFragment);
        assertEquals(2, mMain.get().getSupportFragmentManager().getBackStackEntryCount());

        // The delete screen has its own btn_nc_logout button, and pressing it must clear both
        // entries.
        shown().getView().findViewById(R.id.btn_nc_logout).performClick();
        assertSignedOutAndAskedToSignIn();
        mMain.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mMain.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    private Fragment shown() {
        return mMain.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * awaitLoginScreen waits for the sign-in screen that logging out should open.
     */
    private void assertSignedOutAndAskedToSignIn() throws Exception {
        assertFalse(NavCloudHelper.getInstance(app).isLoggedIn());
        assertEquals(0, AccountManager.get(app).getAccountsByType(app.getString(R.string.ACCOUNT_MANAGER_TYPE)).length);
        AccountManagerHost.awaitLoginScreen(mMain.get());
    }
}
