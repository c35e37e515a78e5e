/*
 * Signs in through the app's own screens, with AccountManagerHost in place of the plain
 * AccountManager shadow, and checks what a sign-in abandoned by its caller leaves behind. The
 * first test taps the drawer's login entry and fills in the login screen. It then waits until
 * NavCloudHelper reports a login and a NAV_CLOUD_SESSION local broadcast has arrived, and checks
 * the account and the drawer. The second test disposes of a token request while its login screen
 * is open, then closes that screen. The caches are cleared after each test, since they are static
 * and a pending request would carry over.
 */
package com.obsatro.mydrive.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.applink.ApplinkTestSupport;
import com.obsatro.mydrive.authentication.businessLogic.AuthenticatorManager;
import com.obsatro.mydrive.authentication.gui.activities.LoginActivity;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.gui.model.MyDriveAuthenticatorController;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;

import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerHost.class)
public class SignInTest {

    @After
    public void forgetPendingRequests() {
        MyDriveAuthenticatorController.invalidateRequestAuthenticationCaches();
        AuthenticatorManager.invalidateLoginCache();
    }

    @Test
    public void signInFromTheDrawerLogsInToTheCloudAndAddsTheAccount() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous receiver set a flag that the lambda below can
        // read.
        boolean[] session = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                session[0] = true;
            }
        }, new IntentFilter("NAV_CLOUD_SESSION"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.lv_drawer);
        // Position 1 of the drawer holds the login entry before sign-in and the account entry
        // after it, as the last assertion checks.
        assertEquals(main.getString(R.string.tt_mobile_login_title), drawer.getItemAtPosition(1).toString());
        // A null view with position and id 1 is enough to run the list's item click listener.
        drawer.performItemClick(null, 1, 1);

        LoginActivity login = AccountManagerHost.awaitLoginScreen(main);
        AccountManagerHost.logIn(login, "ann@example.com", "secret");

        // Both must hold, since a login alone does not mean the session broadcast has been sent.
        ApplinkTestSupport.await(() -> NavCloudHelper.getInstance(app).isLoggedIn() && session[0]);
        // isFinishing shows that the screen closed itself after answering the request.
        assertTrue(login.isFinishing());
        assertEquals("ann@example.com",
                AccountManager.get(app).getAccountsByType(app.getString(R.string.ACCOUNT_MANAGER_TYPE))[0].name);
        ((DrawerLayout) main.findViewById(R.id.dl_drawer)).openDrawer(Gravity.START);
        assertEquals(main.getString(R.string.tt_my_account), drawer.getItemAtPosition(1).toString());
    }

    @Test
    public void closingTheLoginScreenAfterItsCallerLeftReportsNoUndeliverableError() throws Exception {
        List<Throwable> undelivered = new ArrayList<>();
        // Errors that RxJava can no longer deliver to a subscriber go to this handler and do not
        // crash the thread, so the test can collect them.
        RxJavaPlugins.setErrorHandler(undelivered::add);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Disposable request = AuthenticatorController.getAuthToken(main, "NavCloud", null).subscribe();
            LoginActivity login = AccountManagerHost.awaitLoginScreen(main);
            // Disposing first means the caller is gone before the login screen closes, the order
            // the test's name describes.
            request.dispose();

            // Finishing without logging in ends the pending request after its subscriber has gone;
            // any error that produces would reach the handler above.
            login.finish();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(new ArrayList<Throwable>(), undelivered);
        } finally {
            // The handler is global, so it is reset even when the test fails.
            RxJavaPlugins.reset();
        }
    }
}
