package com.obsatro.mydrive.trafficviewer.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obsatro.mydrive.commons.events.NetworkConnectionState;
import com.obsatro.mydrive.gui.activities.MainActivity;

import nl.nspyre.commons.eventbus.StickyEventBusRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoNetworkErrorFragmentTest {
    @Test
    public void theErrorStaysWhileOfflineAndGoesWhenTheNetworkIsBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        post(false);
        activity.replaceFragment(new NoNetworkErrorFragment());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        post(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    private static void post(boolean connected) {
        StickyEventBusRegistry.get("ModelEventBus").post(new NetworkConnectionState(connected));
    }
}
