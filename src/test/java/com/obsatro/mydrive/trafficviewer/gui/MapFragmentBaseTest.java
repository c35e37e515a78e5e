/*
 * Drives MainActivity under Robolectric from launch to the map screen and checks the map end to
 * end: the start position and tiles, locate-me, long-press selection balloons, cloud favourites,
 * send-to-car, geo URIs, an address lookup that finishes after the screen is gone, and the car's
 * last known position. Each test opens the activity through openMap. It acts on the map through
 * press and click, and reaches cloud data through signIn. Every helper idles the main looper after
 * it acts, so work the app has posted has run before the next assertion.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import static com.obsatro.mydrive.gui.activities.SplashScreenActivityTest.runSplash;
import static com.obsatro.mydrive.trafficviewer.gui.SearchTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obsatro.aivi.idxproxy.idxservice.IdxServiceTest;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocoder;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.Preferences;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.trafficviewer.map.balloon.BalloonAction;
import com.obsatro.mydrive.trafficviewer.map.markers.GenericPointMarker;
import com.obsatro.mydrive.trafficviewer.map.markers.MarkerType;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.navcloud.client.NavCloudCommunicationException;
import com.obsatro.navcloud.client.iam.AuthenticationManager;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The map as MainActivity's home screen: one test a job (the network one is NoNetworkErrorFragmentTest). */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentBaseTest {
    /**
     * The Robolectric application used by setUp, signIn and the location and permission shadows.
     * This runner gives each test a fresh one.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by openMap. click and assertDialogSays read it, so a test must call openMap before it
     * uses them.
     */
    private MainActivity mMain;

    @Before
    public void setUp() {
        IdxServiceTest.setUpApp();
        Preferences.storeBooleanPreference(app, "pref_privacy_agreement_state", true);
    }

    /**
     * Builds MainActivity with the given intent and takes it through create, start and resume with
     * setup(). It then idles the main looper so posted start-up work is done before the map view
     * is looked up by its fragment's tag.
     */
    private ONATTMapView openMap(Intent launch) {
        mMain = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return SearchTestSupport.map(mMain);
    }

    /**
     * Grants fine location, enables GPS and feeds a first fix before the splash screen runs, so
     * the first view can use it. It then moves the fix and checks that locate-me follows. Last it
     * checks two fallbacks: a permission request when permission is denied, and
     * LocationServicesFragment when GPS is off as well.
     */
    @Test
    public void theAppOpensOnTheMapWithItsTiles_locateMeCentresOnThePhone_orAsksForLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location westerkerk = new Location(LocationManager.GPS_PROVIDER);
        westerkerk.setLatitude(52.3745);
        westerkerk.setLongitude(4.8840);
        // The fix must exist before MainActivity starts, because the centre asserted below,
        // 52.3745 within 1e-4 degrees, comes from it.
        shadowOf(locations).simulateLocation(westerkerk);
        // The intent the splash screen hands on is checked to target MainActivity, and that same
        // intent is then used to launch it.
        Intent next = runSplash(new Intent(Intent.ACTION_MAIN));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ONATTMapView map = openMap(next);
        assertTrue(mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MapFragmentBase);
        // The first view shows the location known at start, up close.
        assertEquals(52.3745, map.getMapView().getCenter().getLat(), 1e-4);
        assertTrue(map.getZoom() >= 15);
        // Tiles are expected only after a draw onto a 512 by 512 bitmap. await then polls up to
        // 100 rounds, each idling the looper 100 ms and sleeping 50 ms, until tiles/<zoom> under
        // the cache dir lists non-null. For example, at zoom 15 that is tiles/15. File.list
        // returns null while that path is not a directory.
        map.getMapView().draw(new Canvas(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)));
        await(() -> new File(app.getCacheDir(), "tiles/" + map.getZoom()).list() != null);

        Location dam = new Location(LocationManager.GPS_PROVIDER);
        dam.setLatitude(52.3731);
        dam.setLongitude(4.8922);
        // The new fix is delivered and the looper idled before the click, so the centre-map button
        // moves to the latest latitude, 52.3731, rather than the first.
        shadowOf(locations).simulateLocation(dam);
        shadowOf(Looper.getMainLooper()).idle();
        mMain.findViewById(R.id.iv_center_map).performClick();
        assertEquals(52.3731, map.getMapView().getCenter().getLat(), 1e-4);

        // With permission withdrawn, the same button asks for ACCESS_FINE_LOCATION instead of
        // centring, and the activity's shadow records that request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mMain.findViewById(R.id.iv_center_map).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(mMain).getLastRequestedPermission().requestedPermissions[0]);
        // Permission is still denied here. With GPS also off, the click must leave a
        // LocationServicesFragment, found by its class name as tag, once the looper has idled.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        mMain.findViewById(R.id.iv_center_map).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(mMain.getSupportFragmentManager().findFragmentByTag(LocationServicesFragment.class.getName()));
    }

    /**
     * A one-second press at the map centre (0.5 of width and height) must give a SELECTED marker
     * with its balloon open and PLAN_ROUTE then SEND_TO_DEVICE as the first two main actions. A
     * zero-length press at 0.1 of each side must then remove it.
     */
    @Test
    public void aLongPressPutsASelectedPointWithTheActionsOfItsKind_aTapClosesIt() {
        ONATTMapView map = openMap(new Intent());
        press(map, Duration.ofSeconds(1), 0.5f);
        GenericPointMarker selected = map.getMarker(MarkerType.SELECTED).get();
        assertTrue(selected.isShowingBalloon());
        ViewGroup mainActions = (ViewGroup) selected.getBalloonView(mMain).findViewById(R.id.ll_balloon_main_actions);
        assertEquals(BalloonAction.PLAN_ROUTE, mainActions.getChildAt(0).getTag());
        assertEquals(BalloonAction.SEND_TO_DEVICE, mainActions.getChildAt(1).getTag());

        press(map, Duration.ZERO, 0.1f);
        assertFalse(map.getMarker(MarkerType.SELECTED).isPresent());
    }

    /**
     * Signs in and stores one regular favourite and a home favourite in the cloud before the map
     * opens, and expects a marker for each. It then adds a favourite through a long-press balloon
     * and removes it through that marker's own balloon, checking both the cloud and the map after
     * each step.
     */
    @Test
    public void cloudFavouritesShowAsMarkers_oneAddedFromABalloonOrRemovedChangesCloudAndMap() throws Exception {
        CloudSynchronizationManager cloud = signIn("places@example.com");
        cloud.addFavorite(CloudSynchronizationManager.FavoriteType.REGULAR, new Coordinates(51.5208, -0.157),
                "Baker Street 109, London", "Aunt");
        cloud.setHomeFavorite(new Coordinates(52.3587, 4.8782), "Van Baerlestraat 29, Amsterdam");
        ONATTMapView map = openMap(new Intent());
        assertTrue(map.getMarker(new Coordinates(51.5208, -0.157), MarkerType.FAVORITE).isPresent());
        assertTrue(map.getMarker(MarkerType.HOME).isPresent());

        press(map, Duration.ofSeconds(1), 0.5f);
        click(map.getMarker(MarkerType.SELECTED).get(), BalloonAction.ADD_FAVORITE);
        ((EditText) mMain.findViewById(R.id.et_add_favorite_name)).setText("Pub");
        mMain.findViewById(R.id.btn_add_favorite_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The pressed point is not known in advance, so the new favourite is found in the cloud by
        // its name. findFirst().get() fails the test if no such entry was saved.
        FavoriteWrapper saved = cloud.getFavorites().values().stream().filter(f -> "Pub".equals(f.getName())).findFirst().get();
        GenericPointMarker pub = SearchTestSupport.map(mMain).getMarker(saved.getCoordinates(), MarkerType.FAVORITE).get();

        click(pub, BalloonAction.REMOVE_FAVORITE);
        assertFalse(cloud.findFavorite(saved.getCoordinates()).isPresent());
        assertFalse(SearchTestSupport.map(mMain).getMarker(saved.getCoordinates(), MarkerType.FAVORITE).isPresent());
    }

    /**
     * Sends the selected point to the car and expects three results: the same coordinates as the
     * cloud destination, a NAV_CLOUD_DESTINATION marker there, and a SUCCESS dialog. It then posts
     * a communication exception on the cloud's event bus and expects a FAIL dialog.
     */
    @Test
    public void aPlaceSentToTheCarBecomesTheDestinationWithSuccess_aCloudErrorShowsFail() throws Exception {
        CloudSynchronizationManager cloud = signIn("sender@example.com");
        ONATTMapView map = openMap(new Intent());
        press(map, Duration.ofSeconds(1), 0.5f);
        Coordinates place = map.getMarker(MarkerType.SELECTED).get().getLocation();
        click(map.getMarker(MarkerType.SELECTED).get(), BalloonAction.SEND_TO_DEVICE);
        assertEquals(place, cloud.getDestination().get());
        assertEquals(place, map.getMarker(MarkerType.NAV_CLOUD_DESTINATION).get().getLocation());
        assertDialogSays(SyncCloudDialog.Type.SUCCESS);

        // Advances the looper clock by 11 seconds, so timed work scheduled after the success
        // dialog has run before the failure is staged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // A send in flight that the cloud then refuses
        SyncCloudDialog.readyForDialog();
        // The exception goes straight onto the NavCloud event bus after readyForDialog, and the
        // looper is idled. assertDialogSays reads only the latest dialog, so the FAIL dialog must
        // be the newest one.
        NavCloudHelper.getInstance(app).getNavCloud().getEventBus().post(new NavCloudCommunicationException("Refused"));
        shadowOf(Looper.getMainLooper()).idle();
        assertDialogSays(SyncCloudDialog.Type.FAIL);
    }

    /**
     * A geo URI whose q holds coordinates and a label in brackets must give an IMPORTED marker at
     * those coordinates, titled with the label and centred at zoom 15 or more. A bare geo:0,0 must
     * give no marker and leave the centre at (0, 0).
     */
    @Test
    public void aGeoUriEndsInALabelledImportedMarker_aWrongOneLeavesTheMap() {
        ONATTMapView map = openMap(runSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=52.3731,4.8922(Dam square)"))));
        // Ten milliseconds of looper time lets the work posted at start run before the marker is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        GenericPointMarker imported = map.getMarker(MarkerType.IMPORTED).get();
        assertEquals(new Coordinates(52.3731, 4.8922), imported.getLocation());
        assertEquals("Dam square", ((TextView) imported.getBalloonView(mMain).findViewById(R.id.tv_balloon_title)).getText());
        assertEquals(52.3731, map.getMapView().getCenter().getLat(), 1e-4);
        assertTrue(map.getZoom() >= 15);

        // The second launch builds a new activity, so openMap replaces mMain and the returned map.
        map = openMap(runSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0"))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertFalse(map.getMarker(MarkerType.IMPORTED).isPresent());
        assertEquals(new Coordinates(0, 0), map.getMapView().getCenter());
    }

    /**
     * Parks the reverse geocoder's executor behind a task that waits on a latch, so the imported
     * marker's address lookup cannot finish yet. The screen is then destroyed, the latch released
     * and the queued lookup drained. The test passes if nothing throws when the late answer
     * reaches the main looper.
     */
    @Test
    public void aPlaceWhoseAddressAnswersOnlyAfterTheScreenIsGoneLeavesTheAppRunning() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        // Reads the private static EXECUTOR by reflection. Blocking this one task holds back the
        // lookup only if lookups queue behind it.
        ExecutorService lookUps = ReflectionHelpers.getStaticField(ReverseGeocoder.class, "EXECUTOR");
        lookUps.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the executor thread still sees the interrupt.
                Thread.currentThread().interrupt();
            }
        });
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                runSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=52.51628,13.37770(Brandenburger Tor)")))).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(SearchTestSupport.map(screen.get()).getMarker(MarkerType.IMPORTED).get().isShowingBalloon());

        // The activity goes through pause, stop and destroy before the latch is released, so the
        // lookup answers only after the screen is gone.
        screen.pause().stop().destroy();
        held.countDown();
        // Waiting on the Future of an empty task blocks until the tasks queued before it,
        // including the held lookup, have run, provided the executor runs tasks in order.
        lookUps.submit(() -> { }).get();
        // This last idle delivers whatever the lookup posted back to the main thread. An exception
        // thrown there fails the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores the car position as integers in millionths of a degree (52357390 → 52.35739, 4881720
     * → 4.88172) and expects the car marker there with the locate-car button visible. A
     * NAV_CLOUD_LKCP local broadcast with double extras then moves the marker, and the button
     * centres the map on it.
     */
    @Test
    public void aStoredOrBroadcastCarPositionShowsTheCar_locateCarCentresOnIt() {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the map reads these values when it opens.
        app.getSharedPreferences("lkcp", Context.MODE_PRIVATE).edit().putInt("latitude", 52357390)
                .putInt("longitude", 4881720).apply();
        ONATTMapView map = openMap(new Intent());
        assertEquals(new Coordinates(52.35739, 4.88172), map.getCarPointMarker().get().getLocation());
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.iv_center_car).getVisibility());

        // With no address, as when the car's address could not be looked up
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("NAV_CLOUD_LKCP").putExtra("LKCP_LAT", 51.5081)
                .putExtra("LKCP_LONG", -0.1281).putExtra("LKCP_NAME", "My car").putExtra("LKCP_ADDR", ""));
        // LocalBroadcastManager delivers through the main looper, so the looper is idled before
        // the click.
        shadowOf(Looper.getMainLooper()).idle();
        mMain.findViewById(R.id.iv_center_car).performClick();
        assertEquals(new Coordinates(51.5081, -0.1281), map.getCarPointMarker().get().getLocation());
        assertEquals(51.5081, map.getMapView().getCenter().getLat(), 1e-4);
    }

    /**
     * Logs the user on, starts a NavCloud session with the result and idles the looper so the
     * session is set up before its CloudSynchronizationManager is returned. Tests use that manager
     * both to fill and to check cloud data.
     */
    private CloudSynchronizationManager signIn(String user) throws Exception {
        NavCloudHelper.getInstance(app).startNavCloudSessionCreation(new AuthenticationManager().logon(user, "secret"));
        shadowOf(Looper.getMainLooper()).idle();
        return NavCloudHelper.getInstance(app).getCloudSynchronizationManager();
    }

    /** Presses the map (at that fraction of its width and height) for the time given, then waits for the tap to count. */
    public static void press(ONATTMapView map, Duration hold, float where) {
        View view = map.getMapView();
        // Both events share the down time. The up event's time is read after idling, so the gap
        // equals hold: 1000 ms for a long press, 0 for a tap.
        long down = SystemClock.uptimeMillis();
        // where scales both axes, so on a 512 by 512 view 0.5 touches (256, 256) and 0.1 touches
        // (51.2, 51.2).
        float x = view.getWidth() * where;
        float y = view.getHeight() * where;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(hold);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Clicks each child of the balloon's main and extra action rows whose tag is the given action,
     * then idles the looper. Tags are compared with ==, so the tag must be that same constant
     * object. If no child matches, nothing is clicked and the caller's next assertion fails.
     */
    private void click(GenericPointMarker marker, BalloonAction action) {
        View balloon = marker.getBalloonView(mMain);
        for (int row : new int[] {R.id.ll_balloon_main_actions, R.id.ll_balloon_extra_actions}) {
            ViewGroup actions = (ViewGroup) balloon.findViewById(row);
            for (int i = 0; i < actions.getChildCount(); i++) {
                if (actions.getChildAt(i).getTag() == action) {
                    actions.getChildAt(i).performClick();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks only the most recent dialog Robolectric has seen. Its label must equal the string
     * behind the expected type's messageId, and the dialog must still be showing.
     */
    private void assertDialogSays(SyncCloudDialog.Type type) {
        TextView label = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tt_dialog_label);
        assertEquals(mMain.getString(type.messageId), label.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

}
