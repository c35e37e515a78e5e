/*
 * Tests MainActivity's My places screen, opened from drawer position 2, against favourites kept by
 * NavCloudHelper's synchronisation manager and a car position posted as a sticky EventBus event.
 * One test checks the list order and that tapping a place centres the map on its marker. Another
 * adds a home by searching and saving, and a third opens signed out and signs in while the
 * activity is paused. rows turns the list into the text each row shows, so assertions compare
 * plain string lists.
 */
package com.obsatro.mydrive.gui.fragments.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.commons.lastknowncarposition.LastKnownCarPositionWrapper;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.trafficviewer.gui.AddFavoriteFragment;
import com.obsatro.mydrive.trafficviewer.gui.ONATTMapView;
import com.obsatro.mydrive.trafficviewer.gui.SearchTestSupport;
import com.obsatro.mydrive.trafficviewer.map.markers.MarkerType;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.navcloud.client.iam.AuthenticationManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MyPlacesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity mMain;

    @Before
    @After
    public void forgetTheCar() {
        // Runs before and after each test; the car position is sticky, so without this a later
        // test would still list the car.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void listsTheCarHomeWorkAndTheRestByName_tappingAPlaceShowsItsMarkerOnTheMap() throws Exception {
        // Places are added after the screen is open, so the list must pick up changes made while
        // it is shown.
        NavCloudHelper cloud = signInAndOpenMyPlaces("ann@example.com");
        CloudSynchronizationManager places = cloud.getCloudSynchronizationManager();
        places.addFavorite(CloudSynchronizationManager.FavoriteType.REGULAR, new Coordinates(52.37502, 4.8839),
                "Prinsengracht 267, Amsterdam", "Zoo");
        places.addFavorite(CloudSynchronizationManager.FavoriteType.REGULAR, new Coordinates(51.5208, -0.157),
                "Baker Street 109, London", "Aunt");
        places.setWorkFavorite(new Coordinates(52.3587, 4.8782), "Van Baerlestraat 29, Amsterdam");
        // A sticky car position adds a car row above the others.
        EventBus.getDefault().postSticky(new LastKnownCarPositionWrapper(new Coordinates(52.37161, 4.88472),
                "Keizersgracht 324, Amsterdam"));
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) mMain.findViewById(R.id.lv_favorites);
        // The car comes first, then the home and work slots (an unset home shows its add prompt),
        // then the rest by name, so the second favourite added is listed before the first.
        assertEquals(Arrays.asList("My car", "Add home", "Work", "Aunt", "Zoo"), rows(list));
        // Position 4 is the last row, the favourite at 52.37502, 4.8839.
        list.performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        ONATTMapView map = SearchTestSupport.map(mMain);
        assertTrue(map.getMarker(new Coordinates(52.37502, 4.8839), MarkerType.FAVORITE).get().isShowingBalloon());
        assertEquals(52.37502, map.getMapView().getCenter().getLat(), 1e-6);
        assertEquals(4.8839, map.getMapView().getCenter().getLon(), 1e-6);
        // Showing a place on the map must leave no favourite key in the home arguments and no
        // back-stack entry.
        assertFalse(mMain.getHomeArguments().containsKey("FAVORITE_KEY"));
        assertEquals(0, mMain.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void addHomeSearchesThePlaceAndSavesItAsHome() throws Exception {
        // Needed because this test searches for the place it saves.
        StandInServer.start();
        NavCloudHelper cloud = signInAndOpenMyPlaces("bob@example.com");
        ListView list = (ListView) mMain.findViewById(R.id.lv_favorites);
        // A new account lists only the two add prompts.
        assertEquals(Arrays.asList("Add home", "Add work"), rows(list));

        // Position 0 is Add home and opens search; setting the text starts a query whose first
        // page is awaited because results arrive asynchronously.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) mMain.findViewById(R.id.et_search)).setText("Keizersgracht");
        SearchTestSupport.await(() -> SearchTestSupport.page(shown(), 0) != null
                && SearchTestSupport.page(shown(), 0).getCount() > 0);
        SearchTestSupport.page(shown(), 0).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof AddFavoriteFragment);
        mMain.findViewById(R.id.btn_add_favorite_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        FavoriteWrapper home = cloud.getCloudSynchronizationManager().getHomeFavorite().get();
        // The saved home takes the coordinates of the first search result picked above.
        assertEquals(new Coordinates(52.37161, 4.88472), home.getCoordinates());
        // Reopening the screen shows Home where its prompt was.
        openMyPlaces();
        assertEquals(Arrays.asList("Home", "Add work"), rows((ListView) mMain.findViewById(R.id.lv_favorites)));
    }

    @Test
    public void showsNothingWhenSignedOut_andThePlacesOnceSignedInElsewhereAndBack() throws Exception {
        NavCloudHelper cloud = NavCloudHelper.getInstance(app);
        // Logged out before the activity is built, so the screen opens with its list and footer
        // hidden.
        cloud.logout();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = main.get();
        openMyPlaces();
        assertTrue(shown() instanceof FavoritesFragment);
        assertEquals(View.GONE, mMain.findViewById(R.id.lv_favorites).getVisibility());
        assertEquals(View.GONE, mMain.findViewById(R.id.vg_favorites_footer).getVisibility());

        // Sign-in happens while paused; resume must then load the places and show the footer.
        main.pause();
        cloud.startNavCloudSessionCreation(new AuthenticationManager().logon("cy@example.com", "secret"));
        shadowOf(Looper.getMainLooper()).idle();
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Add home", "Add work"), rows((ListView) mMain.findViewById(R.id.lv_favorites)));
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.vg_favorites_footer).getVisibility());
    }

    /**
     * Signs in and idles so the session exists before MainActivity is built; returns the helper so
     * the test can reach its favourites.
     */
    private NavCloudHelper signInAndOpenMyPlaces(String user) throws Exception {
        NavCloudHelper cloud = NavCloudHelper.getInstance(app);
        cloud.startNavCloudSessionCreation(new AuthenticationManager().logon(user, "secret"));
        shadowOf(Looper.getMainLooper()).idle();
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMyPlaces();
        return cloud;
    }

    /**
     * Position 2 in the drawer opens My places; the idle runs the fragment change.
     */
    private void openMyPlaces() {
        ((ListView) mMain.findViewById(R.id.lv_drawer)).performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Each row's first text shown: its name, or its address line. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView primary = (TextView) row.findViewById(R.id.tv_list_control_primary);
            rows.add((primary.getVisibility() == View.VISIBLE ? primary
                    : (TextView) row.findViewById(R.id.tv_list_control_secondary)).getText().toString());
        }
        return rows;
    }
}
