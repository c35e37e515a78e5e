/*
 * Checks MainActivity's own behaviour: the toolbar and the drawer with plan-route as its first
 * entry, the route planner fields fed by local broadcasts, and the contacts permission gate when
 * fragments are switched. Each test builds its own activity. After every broadcast or fragment
 * switch the main looper is drained before the assertions run.
 */
package com.obsatro.mydrive.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.gui.fragments.contacts.ContactsFragment;
import com.obsatro.mydrive.gui.fragments.contacts.ContactsPermissionRequestFragment;
import com.obsatro.mydrive.gui.fragmentswitcher.FragmentSwitchLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithToolbarAndDrawer_planRouteEntryShowsThePlanner() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.toolbar));
        ListView drawer = (ListView) activity.findViewById(R.id.lv_drawer);
        // getView builds the first row so its title can be read and the same view passed to the
        // click.
        View planRoute = drawer.getAdapter().getView(0, null, drawer);
        assertEquals(activity.getString(R.string.tt_mobile_menu_plan_route),
                ((TextView) planRoute.findViewById(R.id.tv_menu_item_title)).getText().toString());

        drawer.performItemClick(planRoute, 0, 0);
        // No idle precedes this check, so the planner becomes visible during the click itself.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_route_planner).getVisibility());
    }

    @Test
    public void theOriginBroadcastFillsThePlannerOnlyWhileResumed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView origin = (TextView) controller.get().findViewById(R.id.tv_route_planner_origin);

        sendOrigin("Station square 1");
        assertEquals("Station square 1", origin.getText().toString());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.ll_route_planner).getVisibility());
        // An empty address makes the field show the loading text instead of staying blank.
        sendOrigin("");
        assertEquals(controller.get().getString(R.string.tt_mobile_plan_route_loading_destination_address),
                origin.getText().toString());
        // The resolved broadcast replaces the loading text in the same field with its address once
        // the looper is drained.
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent("route_planner_fill_resolved_dest_act")
                .putExtra("route_planner_fill_dest_lat", 52.0).putExtra("route_planner_fill_dest_lon", 5.0)
                .putExtra("route_planner_fill_dest_address", "Station square 3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Station square 3", origin.getText().toString());

        // After pause the broadcast leaves the field at its last text, so the planner only takes
        // broadcasts while the activity is resumed.
        controller.pause();
        sendOrigin("Harbour 2");
        assertEquals("Station square 3", origin.getText().toString());
    }

    @Test
    public void contactsNeedTheContactsPermission() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The switch logic is driven directly rather than through the drawer.
        FragmentSwitchLogic logic = new FragmentSwitchLogic(activity, activity);

        // Without WRITE_CONTACTS the permission request screen takes the place of the requested
        // fragment.
        logic.onReplaceFragment(ContactsFragment.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ContactsPermissionRequestFragment);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        logic.onReplaceFragment(ContactsFragment.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ContactsFragment);
        // Back from the contacts screen returns to the request screen, so the second replacement
        // went onto the back stack.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ContactsPermissionRequestFragment);
    }

    private static Object shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Sends the origin action with fixed coordinates 52.0 and 5.0 and the given address, then
     * idles so delivery is done before the caller asserts.
     */
    private static void sendOrigin(String address) {
        LocalBroadcastManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent("route_planner_fill_orig_act").putExtra("route_planner_fill_orig_lat", 52.0)
                        .putExtra("route_planner_fill_orig_lon", 5.0)
                        .putExtra("route_planner_fill_orig_address", address));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
