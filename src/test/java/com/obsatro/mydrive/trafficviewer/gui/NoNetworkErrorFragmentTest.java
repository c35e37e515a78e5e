/*
 * Posts network-connection states on the ModelEventBus and checks that MainActivity swaps its
 * content frame. Offline hides the traffic viewer group and shows NoNetworkErrorFragment; back
 * online, it restores MapFragmentBase and makes the group visible again.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.obsatro.mydrive.R;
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
    public void losingTheNetworkHidesTheMapBehindTheError_itsReturnShowsTheMapAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View map = activity.findViewById(R.id.vg_traffic_viewer_group);
        post(false);
        assertEquals(View.INVISIBLE, map.getVisibility());
        assertTrue(shown(activity) instanceof NoNetworkErrorFragment);

        post(true);
        assertTrue(shown(activity) instanceof MapFragmentBase);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vg_traffic_viewer_group).getVisibility());
    }

    /**
     * Returns whichever fragment now fills the content frame, or null if there is none.
     */
    private static Object shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Posts on the named bus and idles the main looper so subscribers and their fragment
     * transactions have run before the caller checks.
     */
    private static void post(boolean connected) {
        StickyEventBusRegistry.get("ModelEventBus").post(new NetworkConnectionState(connected));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
