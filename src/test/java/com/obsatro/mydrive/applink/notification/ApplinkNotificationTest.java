/*
 * Checks the foreground notification that ApplinkService shows. Its text follows the link state
 * from not connected, through connected, to Bluetooth off, and tapping it starts the app. A fresh
 * service is created for each test after setUpApp and is taken down by waiting until its container
 * is null. The text is read from the last foreground notification's EXTRA_TEXT and compared with
 * the app's string resources, so the check holds in whatever language those resources are in.
 */
package com.obsatro.mydrive.applink.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;

import com.obsatro.mydrive.applink.ApplinkService;
import com.obsatro.mydrive.applink.ApplinkTestSupport;
import com.obsatro.mydrive.applink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ApplinkNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ApplinkService> controller;

    @Before
    public void setUp() {
        ApplinkTestSupport.setUpApp();
        // Creating the service is enough for it to show its notification; the first assertion
        // reads it before any head unit connects.
        controller = Robolectric.buildService(ApplinkService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        ApplinkTestSupport.await(() -> ApplinkTestSupport.container(controller.get()) == null);
    }

    @Test
    public void showsTheLinkStateAndStartsTheAppWhenTapped() throws Exception {
        ApplinkService service = controller.get();
        assertEquals(app.getString(R.string.tt_mobile_notification_state_not_connected), text(service));
        ApplinkTestSupport.connectHeadUnit(service);
        awaitText(service, R.string.tt_mobile_notification_state_connected);
        ApplinkTestSupport.setBluetooth(false);
        awaitText(service, R.string.tt_mobile_notification_state_bt_off);

        // Sends the content PendingIntent as a tap would, and Robolectric records the activity it
        // starts on the application.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        assertEquals(app.getString(R.string.ACTION_INTENT_START_APP), shadowOf(app).getNextStartedActivity().getAction());
    }

    private void awaitText(ApplinkService service, int text) throws Exception {
        // Polled because the notification is replaced only after the service has handled the
        // change of link state.
        ApplinkTestSupport.await(() -> app.getString(text).equals(text(service)));
    }

    private static String text(ApplinkService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // A notification with no text gives null here, which fails the comparison with the
        // expected string.
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }
}
