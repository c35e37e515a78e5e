/*
 * Checks that the application's start sets up its shared state and that onTerminate takes it down
 * again. Under Robolectric the application is created before the test runs, so the test only waits
 * for the parts that finish later, the running login and the mNavCloudHelper field, by polling
 * with ApplinkTestSupport.await. It then terminates the application and checks the model bus, the
 * cloud handle and the login.
 */
package com.obsatro.mydrive;

import static com.obsatro.mydrive.applink.ApplinkTestSupport.await;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.obsatro.mydrive.commons.events.NetworkConnectionState;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.LoginAndAssociation;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.navcloud.client.domain.OAuth;

import nl.nspyre.commons.eventbus.StickyEventBusRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyDriveApplicationTest {

    @Test
    public void startRegistersModelsStartsLoginAndLoadsTheCloudHelper_terminateUndoesIt() throws Exception {
        MyDriveApplication app = (MyDriveApplication) RuntimeEnvironment.getApplication();
        // A sticky NetworkConnectionState on the model bus shows that the bus was registered and
        // given a first state during start.
        assertNotNull(StickyEventBusRegistry.get("ModelEventBus").getStickyEvent(NetworkConnectionState.class));
        LoginAndAssociation login = LoginAndAssociation.getSyncInstance(app, null);
        await(login::isRunning);
        // The field is read by reflection and polled, as it may still be null when the test
        // begins.
        await(() -> ReflectionHelpers.getField(app, "mNavCloudHelper") != null);
        NavCloudHelper helper = ReflectionHelpers.getField(app, "mNavCloudHelper");
        assertNotNull(helper.getNavCloud());
        assertNotNull(helper.getCloudSynchronizationManager());

        app.onTerminate();

        assertNull(StickyEventBusRegistry.get("ModelEventBus"));
        assertNull(helper.getNavCloud());
        // A token handed to the closed helper starts nothing, rather than failing on the cloud.
        helper.startNavCloudSessionCreation(new OAuth(new OAuth.Token("t"), "ann@example.com"));
        // Polled because the login's running flag may drop only after its own work has wound down.
        await(() -> !login.isRunning());
        // The host terminates the application once more after the test.
        app.onCreate();
    }
}
