/*
 * Exercises the route planner on MainActivity's map: planning to a pressed map place, walking to
 * the car, planning to a cloud destination at launch, and error and lifecycle cases. Each test
 * opens the activity with open, moves the simulated GPS with at, then starts planning through
 * balloon actions, the drawer or launch intents. A route counts as shown when rendering the map
 * onto a canvas records drawLine calls. setUp grants fine location, enables GPS, puts the phone at
 * CENTRAAL and stores the car in the "lkcp" preferences, so every test starts from a known phone
 * and car.
 */
package com.obsatro.mydrive.gui;

import static com.obsatro.mydrive.trafficviewer.gui.SearchTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.aivi.idxproxy.idxservice.IdxServiceTest;
import com.obsatro.commons.lastknowncarposition.LastKnownCarPositionWrapper;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.Preferences;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.gui.activities.SplashScreenActivityTest;
import com.obsatro.mydrive.trafficviewer.gui.MapFragmentBaseTest;
import com.obsatro.mydrive.trafficviewer.gui.ONATTMapView;
import com.obsatro.mydrive.trafficviewer.gui.SearchTestSupport;
import com.obsatro.mydrive.trafficviewer.map.balloon.BalloonAction;
import com.obsatro.mydrive.trafficviewer.map.markers.GenericPointMarker;
import com.obsatro.mydrive.trafficviewer.map.markers.MarkerType;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.navcloud.client.iam.AuthenticationManager;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The route planner with the map up, each of its jobs seen on MainActivity's map. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {
    /**
     * The phone's default position, which is also the expected start of routes planned from the
     * current location.
     */
    private static final Coordinates CENTRAAL = new Coordinates(52.37886, 4.90049);
    /** The car as the "lkcp" preferences keep it. */
    private static final Coordinates CAR = new Coordinates(52.37502, 4.8839);

    /**
     * The Robolectric application, used for system services and preferences outside any activity.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow feeds the simulated GPS fixes.
     */
    private LocationManager mLocations;
    /**
     * open destroys the previous controller before it builds the next one, and then refreshes
     * mMain and mMap to match.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;
    private ONATTMapView mMap;

    @Before
    public void setUp() {
        // Runs the app setup shared with IdxServiceTest before any location or preference is set.
        IdxServiceTest.setUpApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mLocations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(mLocations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A fix before any activity exists gives the location manager a last known position when
        // the app starts.
        at(CENTRAAL);
        // Stored as integer microdegrees: 52375020 is 52.375020 and 4883900 is 4.883900, the
        // coordinates of CAR.
        app.getSharedPreferences("lkcp", Context.MODE_PRIVATE).edit().putInt("latitude", 52375020)
                .putInt("longitude", 4883900).apply();
    }

    @Test
    public void aPlaceOnTheMapIsPlannedFromThePlanner_theRouteAndItsBarShowOnTheMap_closingClearsThem() {
        open(new Intent());
        ((ListView) mMain.findViewById(R.id.lv_drawer)).performItemClick(null, 0, 0);
        at(CENTRAAL);
        assertEquals(mMain.getString(R.string.tt_mobile_plan_route_current_location), text(R.id.tv_route_planner_origin));
        mMain.findViewById(R.id.iv_center_map).performClick();
        MapFragmentBaseTest.press(mMap, Duration.ofSeconds(1), 0.3f);
        GenericPointMarker place = mMap.getMarker(MarkerType.SELECTED).get();
        View balloon = place.getBalloonView(mMain);
        // The test waits until the balloon's loading spinner is gone, so the destination field is
        // compared with the balloon's final title.
        await(() -> balloon.findViewById(R.id.pb_balloon_loading).getVisibility() == View.GONE);
        tap(place, BalloonAction.PLAN_ROUTE);
        assertEquals(((TextView) balloon.findViewById(R.id.tv_balloon_title)).getText(), text(R.id.tv_route_planner_destination));

        // Planning runs asynchronously, so the test polls until the map draws a line.
        await(this::routeDrawn);
        assertNear(CENTRAAL, mMap.getMarker(MarkerType.ROUTE_START).get().getLocation());
        assertNear(place.getLocation(), mMap.getMarker(MarkerType.ROUTE_END).get().getLocation());
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.tt_traffic_information_bar).getVisibility());

        // Closing the planner must remove the line, the end marker and the traffic information bar
        // together.
        mMain.findViewById(R.id.btn_route_planner_close).performClick();
        idle();
        assertFalse(routeDrawn());
        assertFalse(mMap.getMarker(MarkerType.ROUTE_END).isPresent());
        assertEquals(View.GONE, mMain.findViewById(R.id.tt_traffic_information_bar).getVisibility());
    }

    @Test
    public void findingTheCarNearbyPlansAWalkingRoute_theModeIsKept_arrivingClosesThePlanner() {
        // The FindMyCar extra makes the activity plan toward the car as soon as it has a fix.
        open(new Intent().putExtra("StartFromNotification", "FindMyCar"));
        at(CENTRAAL);
        await(this::routeDrawn);
        assertWalkingTo(CAR, 18);
        // The line runs through the route's points, 500 m apart or less on the stand-in's 1.2 km path.
        assertEquals(3, routeLines().size());

        // This fix is about 5.5 m north of the car (0.00005° of latitude is about 5.5 m). It
        // counts as arriving: the planner hides, its destination clears and the line goes.
        at(new Coordinates(CAR.getLat() + 0.00005, CAR.getLon()));
        assertEquals(View.GONE, mMain.findViewById(R.id.ll_route_planner).getVisibility());
        assertEquals("", text(R.id.tv_route_planner_destination));
        assertFalse(routeDrawn());
    }

    @Test
    public void aDestinationWhoseAddressIsLoadingShowsTheLoadingTextUntilItsAddressIsKnown() {
        open(new Intent());
        // The walk to the car is requested before any address reaches the planner, so the
        // destination shows the loading text.
        tap(mMap.getCarPointMarker().get(), BalloonAction.PLAN_PEDESTRIAN);
        assertEquals(mMain.getString(R.string.tt_mobile_plan_route_loading_destination_address),
                text(R.id.tv_route_planner_destination));

        // The sticky car position with an address fills the destination, and idle delivers it on
        // the main thread.
        EventBus.getDefault().postSticky(new LastKnownCarPositionWrapper(CAR, "Prinsengracht 267, Amsterdam"));
        idle();
        assertEquals("Prinsengracht 267, Amsterdam", text(R.id.tv_route_planner_destination));
    }

    @Test
    public void aWalkingRouteFromABalloonIsPlannedOnFootAgainWhenTheScreenComesBack() {
        open(new Intent());
        at(CENTRAAL);
        tap(mMap.getCarPointMarker().get(), BalloonAction.PLAN_PEDESTRIAN);
        await(this::routeDrawn);
        GenericPointMarker walkedTo = mMap.getMarker(MarkerType.ROUTE_END).get();
        // Pause and resume plan again. Waiting for an end marker different from the earlier one
        // shows a new route was made, and assertWalkingTo checks it is still on foot.
        mController.pause().resume();
        await(() -> mMap.getMarker(MarkerType.ROUTE_END).isPresent() && mMap.getMarker(MarkerType.ROUTE_END).get() != walkedTo);
        assertWalkingTo(CAR, 18);
    }

    @Test
    public void aRouteTheServerCannotFindShowsTheRouteErrorAndNoRoute() {
        Coordinates madrid = new Coordinates(40.4168, -3.7038);
        // The fix is set before the activity is built and again after, so the app both starts with
        // it and receives it live.
        at(madrid);
        open(new Intent());
        at(madrid);
        // From Madrid the walk to the car in Amsterdam cannot be routed, which surfaces only as
        // the error16 toast.
        tap(mMap.getCarPointMarker().get(), BalloonAction.PLAN_PEDESTRIAN);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mMain.getString(R.string.tt_mobile_error16), ShadowToast.getTextOfLatestToast());
        assertFalse(routeDrawn());
        assertEquals(View.GONE, mMain.findViewById(R.id.tt_traffic_information_bar).getVisibility());
    }

    @Test
    public void openingTheAppPlansAWalkingRouteToACloudDestinationNearby_farAwayItCentresOnThePhone() throws Exception {
        NavCloudHelper.getInstance(app).startNavCloudSessionCreation(new AuthenticationManager().logon("dest@example.com", "secret"));
        open(new Intent()); // the map's view model joins the cloud
        Coordinates museum = new Coordinates(52.35842, 4.8799);
        // Syncing a destination near the phone and then relaunching through the splash makes the
        // launch plan a walk to it.
        NavCloudHelper.getInstance(app).getCloudSynchronizationManager().syncDestinationFromApp(museum, "", null);
        // The stored agreement lets runSplash lead to MainActivity, as
        // PrivacyAgreementActivityTest checks.
        Preferences.storeBooleanPreference(app, "pref_privacy_agreement_state", true);
        open(SplashScreenActivityTest.runSplash(new Intent(Intent.ACTION_MAIN)));
        at(CENTRAAL);
        await(this::routeDrawn);
        assertWalkingTo(museum, 39);

        // With a London destination far from the phone, the next launch plans nothing and centres
        // the map on the phone.
        NavCloudHelper.getInstance(app).getCloudSynchronizationManager().syncDestinationFromApp(
                new Coordinates(51.5208, -0.157), "Baker Street 109, London", null);
        open(SplashScreenActivityTest.runSplash(new Intent(Intent.ACTION_MAIN)));
        assertNear(CENTRAAL, mMap.getMapView().getCenter());
        assertFalse(routeDrawn());
    }

    /**
     * Tears down any earlier activity through pause, stop and destroy, so two MainActivity
     * instances never run side by side. It then builds a new one from the intent and fetches its
     * map after the looper drains.
     */
    private void open(Intent launch) {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        mController = Robolectric.buildActivity(MainActivity.class, launch).setup();
        mMain = mController.get();
        idle();
        mMap = SearchTestSupport.map(mMain);
    }

    private void at(Coordinates place) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(place.getLat());
        location.setLongitude(place.getLon());
        location.setTime(System.currentTimeMillis());
        // Both wall time and elapsed realtime are set to now, so the fix is current by either
        // clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(mLocations).simulateLocation(location);
        // Advancing the looper by a second lets work scheduled after the fix run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A tap on the marker opens its balloon; then the action's button is pressed. */
    private void tap(GenericPointMarker marker, BalloonAction action) {
        marker.onTap();
        // The action's button is found by its view tag, which is the BalloonAction itself.
        marker.getBalloonView(mMain).findViewWithTag(action).performClick();
        idle();
    }

    /** The map draws the route's line. */
    private boolean routeDrawn() {
        return !routeLines().isEmpty();
    }

    /** The straight pieces of the lines that the map draws. */
    private List<float[]> routeLines() {
        List<float[]> lines = new ArrayList<>();
        // An 8×8 bitmap is enough, because only the recorded drawLine calls are inspected.
        mMap.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines.add(new float[] {startX, startY, stopX, stopY});
            }
        });
        return lines;
    }

    /** The route shown, from the phone, ends at the place and takes the minutes of a walk there (the server's 5 km/h). */
    private void assertWalkingTo(Coordinates place, int minutes) {
        assertNear(place, mMap.getMarker(MarkerType.ROUTE_END).get().getLocation());
        assertEquals(mMain.getString(R.string.tt_mobile_plan_route_current_location), text(R.id.tv_route_planner_origin));
        // The summary is the first child of the information bar. The minutes must sit between " ·
        // " separators, so the same number elsewhere in the text does not match.
        String summary = ((TextView) ((ViewGroup) mMain.findViewById(R.id.tt_traffic_information_bar)).getChildAt(0)).getText().toString();
        assertTrue(summary, summary.contains(" · " + mMain.getString(R.string.tt_mobile_route_time_minutes, minutes) + " · "));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }

    private static void assertNear(Coordinates expected, Coordinates actual) {
        // A tolerance of 1e-5 degrees is about 1.1 m of latitude.
        assertEquals(expected.getLat(), actual.getLat(), 1e-5);
        assertEquals(expected.getLon(), actual.getLon(), 1e-5);
    }
}
