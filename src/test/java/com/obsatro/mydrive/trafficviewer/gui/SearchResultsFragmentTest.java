/*
 * Drives MainActivity's search: text typed into et_search opens SearchResultsFragment, and results
 * fill two pages, addresses (page 0) and places (page 1). The set-up starts a local server, resets
 * user preferences to miles and yards, grants fine location and enables GPS before the activity is
 * built. Each test types, gives a location through moveTo, and reads the pages through await,
 * which polls until answers have arrived.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.obsatro.mydrive.trafficviewer.gui.SearchTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.components.TTDialogFragment;
import com.obsatro.mydrive.commons.data.UserPreferences;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.trafficviewer.map.markers.GenericPointMarker;
import com.obsatro.mydrive.trafficviewer.map.markers.MarkerType;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsFragmentTest {
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;

    @Before
    public void openTheAppAtDamSquare() throws Exception {
        StandInServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // Clears the preferences singleton so a unit chosen in another test cannot leak in.
        // Distances then show in yards, for example "600 yd".
        UserPreferences.resetForTests();
        UserPreferences.getInstance(app).setDistanceUnit(UserPreferences.DistanceUnit.MILES_YARDS);
        // Permission and an enabled GPS provider are set before the activity starts, so the fixes
        // fed by moveTo reach the search.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mController.get();
    }

    @Test
    public void typingFindsAddressesAndPlacesNearby_pickingOneHandsItToTheMap() {
        type("Amsterdam");
        FragmentManager fragments = mMain.getSupportFragmentManager();
        // Typing pushes the results screen onto the back stack as the first entry, named after its
        // class. Picking a result later pops it, leaving a count of 0.
        assertEquals(SearchResultsFragment.class.getName(), fragments.getBackStackEntryAt(0).getName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        moveTo(52.3731, 4.8922);
        ListView addresses = page(0);
        ListView places = page(1);
        // Expects exactly 3 addresses and 10 places. await fails the test if they have not
        // appeared after its 100 rounds.
        await(() -> addresses.getCount() == 3 && places.getCount() == 10);

        View nearest = addresses.getAdapter().getView(0, null, addresses);
        assertEquals("Keizersgracht 324", text(nearest, R.id.tv_list_control_secondary));
        assertEquals("600 yd", text(nearest, R.id.tv_list_control_tertiary));
        // The nearest address row hides its primary line, shows the street in the secondary line
        // and the distance in the tertiary line.
        assertEquals(View.GONE, nearest.findViewById(R.id.tv_list_control_primary).getVisibility());
        View restaurant = places.getAdapter().getView(0, null, places);
        assertEquals("Prinsengracht 267", text(restaurant, R.id.tv_list_control_secondary));
        // The place row's icon is identified by the drawable resource it was made from, here the
        // restaurant one.
        assertEquals(R.drawable.restaurant, shadowOf(((ImageView) restaurant.findViewById(R.id.iv_list_control_icon))
                .getDrawable()).getCreatedFromResId());

        // Clicking the first address closes the search. It must leave a SEARCH_RESULT marker at
        // latitude exactly 52.37161 (delta 0), zoom 15 or more, the default search-flag icon, an
        // empty back stack and an empty search field.
        addresses.performItemClick(nearest, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        GenericPointMarker picked = SearchTestSupport.map(mMain).getMarker(MarkerType.SEARCH_RESULT).get();
        assertEquals(52.37161, picked.getLocation().getLat(), 0);
        assertTrue(SearchTestSupport.map(mMain).getZoom() >= 15);
        assertEquals(R.drawable.ic_search_mapflag_default, shadowOf(picked.getIcon()).getCreatedFromResId());
        assertEquals(0, fragments.getBackStackEntryCount());
        assertEquals("", ((EditText) mMain.findViewById(R.id.et_search)).getText().toString());
    }

    /**
     * Moves to latitude 95, outside the valid range of -90 to 90, then types only spaces and
     * pluses; both pages must show their no-results text. Typing Dam again at that position must
     * end in the error dialog.
     */
    @Test
    public void onlySpacesOrPlusesFindNothing_aServerErrorShowsTheErrorDialog() {
        type("Dam");
        moveTo(95, 4.8922);
        type(" + +");
        assertEquals(mMain.getString(R.string.tt_mobile_no_search_results), noResultsText(0));
        assertEquals(mMain.getString(R.string.tt_mobile_search_no_pois_found), noResultsText(1));

        type("Dam");
        await(() -> mMain.getSupportFragmentManager().findFragmentByTag(TTDialogFragment.class.getName()) != null);
        // The progress bar is found through page 0's root view and must be GONE once the error
        // dialog shows.
        assertEquals(View.GONE, page(0).getRootView().findViewById(R.id.pb_search_progress).getVisibility());
    }

    /**
     * recreate() destroys the activity and builds a new one, as a rotation would. mMain is
     * reassigned because the old instance's views are gone, and a new search on the new screen
     * must still fill both pages.
     */
    @Test
    public void theScreenRecreatedAsOnARotationStillSearches() {
        type("Dam");
        mMain = mController.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        type("Amsterdam");
        moveTo(52.3731, 4.8922);
        await(() -> page(0).getCount() == 3 && page(1).getCount() == 10);
    }

    /**
     * Sets the text and idles the looper so the field's listeners and any work they post have run.
     * Answers from the server are awaited separately.
     */
    private void type(String text) {
        ((EditText) mMain.findViewById(R.id.et_search)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Feeds one GPS fix through the shadow location manager and idles the looper so listeners
     * receive it.
     */
    private void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) mMain.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The search screen is whatever fills content_frame. The result may be null until the pager
     * has created that page.
     */
    private ListView page(int position) {
        return SearchTestSupport.page(mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame), position);
    }

    /**
     * The no-results text sits beside the list, in the list's parent view.
     */
    private String noResultsText(int position) {
        return ((TextView) ((View) page(position).getParent()).findViewById(R.id.tv_search_no_results)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
