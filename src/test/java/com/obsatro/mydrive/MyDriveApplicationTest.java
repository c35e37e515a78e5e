package com.obsatro.mydrive;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obsatro.mydrive.commons.events.NetworkConnectionState;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.LoginAndAssociation;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import nl.nspyre.commons.eventbus.StickyEventBusRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyDriveApplicationTest {

    @Test
    public void startRegistersModelsStartsLoginAndLoadsTheCloudHelper_terminateUndoesIt() throws Exception {
        MyDriveApplication app = (MyDriveApplication) RuntimeEnvironment.getApplication();
        assertNotNull(StickyEventBusRegistry.get("ModelEventBus").getStickyEvent(NetworkConnectionState.class));
        LoginAndAssociation login = LoginAndAssociation.getSyncInstance(app, null);
        await(login::isRunning);
        Field helperField = MyDriveApplication.class.getDeclaredField("mNavCloudHelper");
        helperField.setAccessible(true);
        await(() -> helperField.get(app) != null);
        NavCloudHelper helper = (NavCloudHelper) helperField.get(app);
        assertNotNull(helper.getNavCloud());
        assertNotNull(helper.getCloudSynchronizationManager());

        app.onTerminate();

        assertNull(StickyEventBusRegistry.get("ModelEventBus"));
        assertNull(helper.getNavCloud());
        await(() -> !login.isRunning());
        // The host terminates the application once more after the test.
        app.onCreate();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }
}
