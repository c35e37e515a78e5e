package com.obsatro.mydrive.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.UnitFormatHelper;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.managers.RouteManager;
import com.obsatro.mydrive.trafficviewer.gui.TrafficInformationBar;
import com.obsatro.mydrive.trafficviewer.presenters.MapFragmentPresenter;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingQueryBuilder.TravelMode;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.server.StandInServer;

/**
 * The route planner of the main screen plans through the routing stand-in; what reaches the map's
 * side is what RouteManager hands its listeners (the map's presenter).
 */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {
    private static final Coordinates CENTRAAL = new Coordinates(52.37886, 4.90049);
    private static final Coordinates MUSEUM = new Coordinates(52.35842, 4.8799);
    private static final Coordinates MADRID = new Coordinates(40.4168, -3.7038);

    private final List<String> mHeard = new CopyOnWriteArrayList<>();
    private CalculateRouteResponse mRoute;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private LocationManager mLocationManager;

    @Before
    public void openThePlannerAtTheStation() {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mLocationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        RouteManager.getInstance(app).addListener((RouteManager.RouteListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {RouteManager.RouteListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("routeCalculated")) {
                        mRoute = (CalculateRouteResponse) args[0];
                    }
                    mHeard.add(method.getName());
                    return null;
                }));

        ListView drawer = (ListView) mActivity.findViewById(R.id.lv_drawer);
        drawer.performItemClick(null, 0, 0);
        at(CENTRAAL);
        assertEquals(mActivity.getString(R.string.tt_mobile_plan_route_current_location), text(R.id.tv_route_planner_origin));
    }

    @Test
    public void aDestinationFromTheMapIsPlannedAndReachesTheMapWithItsSummary_closingClearsIt() {
        map().setRoutePlannerDestination(MUSEUM, "Stadsmuseum", TravelMode.CAR);
        idle();
        assertEquals("Stadsmuseum", text(R.id.tv_route_planner_destination));
        await("routeCalculated");

        assertNear(CENTRAAL, mRoute.getBeginningOfPath());
        assertNear(MUSEUM, mRoute.getEndOfPath());
        float[] distance = new float[1];
        Location.distanceBetween(CENTRAAL.getLat(), CENTRAAL.getLon(), MUSEUM.getLat(), MUSEUM.getLon(), distance);
        assertEquals(distance[0] * 1.2, mRoute.getLengthInMeters(), 20);
        assertEquals(Math.round(mRoute.getLengthInMeters() * 3.6 / 50), mRoute.getTravelTimeInSeconds());
        TrafficInformationBar bar = new TrafficInformationBar(mActivity, null);
        bar.show(mRoute);
        String summary = ((TextView) bar.getChildAt(0)).getText().toString();
        assertTrue(summary, summary.startsWith(UnitFormatHelper.getDistanceForUserPreference(mActivity,
                mRoute.getLengthInMeters()) + " · 4 min · "));

        mActivity.findViewById(R.id.btn_route_planner_close).performClick();
        assertEquals("routeCleared", mHeard.get(mHeard.size() - 1));
    }

    @Test
    public void aWalkingRouteIsPlannedOnFoot_theRememberedModeIsReadBack_arrivingClosesThePlanner() {
        map().setRoutePlannerDestination(MUSEUM, "Stadsmuseum", TravelMode.PEDESTRIAN);
        await("routeCalculated");
        assertEquals(Math.round(mRoute.getLengthInMeters() * 3.6 / 5), mRoute.getTravelTimeInSeconds());

        // MapFragmentBase.saveSelectedRouteType remembers the mode so; a new plan of the open planner reads it.
        mActivity.getSharedPreferences("RouteType", Context.MODE_PRIVATE).edit()
                .putInt("Type", TravelMode.PEDESTRIAN.ordinal()).commit();
        mHeard.clear();
        mController.pause().resume();
        await("routeCalculated");
        assertEquals(Math.round(mRoute.getLengthInMeters() * 3.6 / 5), mRoute.getTravelTimeInSeconds());

        at(new Coordinates(MUSEUM.getLat() + 0.00005, MUSEUM.getLon()));
        assertEquals(View.GONE, mActivity.findViewById(R.id.ll_route_planner).getVisibility());
        assertEquals("", text(R.id.tv_route_planner_destination));
        assertEquals("routeCleared", mHeard.get(mHeard.size() - 1));
    }

    @Test
    public void anEndStillLoadingItsAddressShowsTheResolvedOneOnceKnown() {
        String loading = mActivity.getString(R.string.tt_mobile_plan_route_loading_destination_address);
        map().setRoutePlannerDestination(MUSEUM, "", TravelMode.CAR);
        map().setRoutePlannerOrigin(CENTRAAL, "");
        idle();
        assertEquals(loading, text(R.id.tv_route_planner_destination));
        assertEquals(loading, text(R.id.tv_route_planner_origin));

        map().sendResolvedDestinationAddress(MUSEUM, "Museumplein 1, Amsterdam");
        map().sendResolvedDestinationAddress(CENTRAAL, "Stationsplein, Amsterdam");
        idle();
        assertEquals("Museumplein 1, Amsterdam", text(R.id.tv_route_planner_destination));
        assertEquals("Stationsplein, Amsterdam", text(R.id.tv_route_planner_origin));
    }

    @Test
    public void aRouteTheServerCannotFindIsReportedAsAnErrorWithoutARoute() {
        map().setRoutePlannerDestination(MADRID, "Madrid", TravelMode.CAR);
        await("routePlanningFailed");
        assertNull(mRoute);
    }

    /** The map's presenter as the map's markers use it. */
    private MapFragmentPresenter map() {
        return new MapFragmentPresenter(mActivity, mActivity, null);
    }

    private void at(Coordinates place) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(place.getLat());
        location.setLongitude(place.getLon());
        location.setTime(System.currentTimeMillis());
        shadowOf(mLocationManager).simulateLocation(location);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(String event) {
        for (int i = 0; i < 500; i++) {
            idle();
            if (mHeard.contains(event)) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("not heard: " + event + " (heard " + mHeard + ")");
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private static void assertNear(Coordinates expected, Coordinates actual) {
        assertEquals(expected.getLat(), actual.getLat(), 1e-5);
        assertEquals(expected.getLon(), actual.getLon(), 1e-5);
    }
}
