/*
 * Drives MainActivity's navigation drawer under Robolectric and checks the screens its entries
 * lead to: general settings, the about page with its sub-pages and links, the tutorial activities
 * and the map-server error fragment. Each test opens an entry through openDrawerEntry, which finds
 * the row by its visible title, clicks it and drains the main looper so fragment commits and
 * recorded intents can be seen. All tests share one activity built in setUp after user preferences
 * are reset. The helpers shown and idle read the content frame and flush posted work after each
 * click or back press.
 */
package com.obsatro.mydrive.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.CommonConstants;
import com.obsatro.mydrive.commons.UnitFormatHelper;
import com.obsatro.mydrive.commons.data.UserPreferences;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.gui.fragments.about.AboutThisAppFragmentBase;
import com.obsatro.mydrive.gui.fragments.about.AboutThisAppViewModel;
import com.obsatro.mydrive.gui.fragments.about.MyInformationAndPrivacyFragment;
import com.obsatro.mydrive.gui.fragments.about.OpenSourceSoftwareFragment;
import com.obsatro.mydrive.gui.fragments.error.ProblemConnectingToMapServerFragment;
import com.obsatro.mydrive.trafficviewer.gui.MapFragmentBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    /**
     * Built fresh before each test; every helper reads its drawer, content frame and recorded
     * intents.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // The reset runs before the activity is built, so preference values left by another test
        // do not reach the new activity's first layout.
        UserPreferences.resetForTests();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void generalSettingsStoresTheChosenDistanceUnitAndDistancesFollowIt() {
        // The unit is stored before the settings screen opens, so the radio group must show the
        // stored value when it is created rather than a default.
        UserPreferences.getInstance(activity).setDistanceUnit(UserPreferences.DistanceUnit.MILES_YARDS);
        openDrawerEntry(R.string.tt_mobile_menu_general_settings);
        RadioGroup units = (RadioGroup) activity.findViewById(R.id.tt_settings_rg_distance_units);
        assertEquals(R.id.tt_settings_rb_miles_yards, units.getCheckedRadioButtonId());

        // The click both stores the new unit and changes formatting: 100 metres is about 328 feet,
        // and the expected text shows it rendered as "330 ft".
        activity.findViewById(R.id.tt_settings_rb_miles_feet).performClick();
        assertEquals("330 ft", UnitFormatHelper.getDistanceForUserPreference(activity, 100));
        // Reading the unit after a reset shows the choice was written where a new instance reads
        // it, not only held in the old one.
        UserPreferences.resetForTests();
        assertTrue(UserPreferences.getInstance(activity).isDistanceUnitMilesFeet());
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsPages() {
        openDrawerEntry(R.string.tt_mobile_menu_about);
        TextView version = (TextView) activity.findViewById(R.id.tv_about_version);
        assertEquals("Version 1.5.0", version.getText().toString());
        // A click on the version line switches it from the short version to the full build string.
        version.performClick();
        assertEquals("Version 1.5.527-23b7acc8-aivi-Production-NC-Production", version.getText().toString());

        // getNextStartedActivity takes recorded intents one at a time, so each read after a click
        // returns the intent that click started.
        activity.findViewById(R.id.incl_nissan_tscs).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://localhost:18080/legal/en-gb/terms.html", page.getDataString());
        activity.findViewById(R.id.incl_copyright).performClick();
        assertEquals("http://localhost:18080/legal/en-gb/copyright.html",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Sub-pages replace the about fragment in the content frame and back pops them. idle()
        // follows each step because the fragment transactions commit on the main looper.
        activity.findViewById(R.id.incl_about_oss).performClick();
        idle();
        assertTrue(shown() instanceof OpenSourceSoftwareFragment);
        activity.onBackPressed();
        idle();
        activity.findViewById(R.id.incl_info_privacy).performClick();
        idle();
        assertTrue(shown() instanceof MyInformationAndPrivacyFragment);
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof AboutThisAppFragmentBase);
    }

    @Test
    public void aboutOpensItsPagesInACustomTabOfABrowserThatOffersThem() {
        // A browser that resolves http VIEW intents and also exposes a custom-tabs service is
        // registered, so the about screen finds a browser that supports custom tabs.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);
        ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.TabsService");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(tabs);
        Intent connection = new Intent("android.support.customtabs.action.CustomTabsService").setPackage(tabs.getPackageName());
        shadowOf(activity.getPackageManager()).addIntentFilterForService(tabs, new IntentFilter(connection.getAction()));
        // Binding to the custom-tabs action returns this Binder, so the connection completes and
        // the link opens in the browser's package with a session extra.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(connection, tabs, new Binder());
        openDrawerEntry(R.string.tt_mobile_menu_about);

        activity.findViewById(R.id.incl_copyright).performClick();
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.browser", tab.getPackage());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals("http://localhost:18080/legal/en-gb/copyright.html", tab.getDataString());
    }

    /**
     * The back-end segment of the full version comes from the stored "csl" URL. With this URL the
     * fourth segment reads Solaris, whereas the about test without it shows Production.
     */
    @Test
    public void theFullVersionNamesASolarisBackEndFromTheStoredPurchaseData() {
        activity.getSharedPreferences(CommonConstants.IAP_SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("csl", "https://iap.SOLARIS.example/").commit();
        // One-element array, because the anonymous callback can only capture effectively final
        // locals and still has to hand the version back.
        String[] shown = new String[1];
        AboutThisAppViewModel model = new AboutThisAppViewModel(activity);
        model.bind(new AboutThisAppViewModel.Callback() {
            @Override
            public void setAppVersion(String version) {
                shown[0] = version;
            }

            @Override
            public void onBound() {
            }
        });
        // No looper idle happens before the assertion, so the version reaches the callback
        // synchronously.
        model.setFullAppVersion();
        assertEquals("1.5.527-23b7acc8-aivi-Solaris-NC-Production", shown[0]);
    }

    @Test
    public void theTutorialsOpenFromTheDrawerWithTheirPagesAndCloseWithNoAnimation() {
        // The how-to tutorial has 4 pages. Robolectric only records startActivity, so
        // startFromDrawer builds the tutorial in its own controller.
        ActivityController<? extends Activity> howTo = startFromDrawer(R.string.tt_mobile_title_howto_connect, 4);
        // The map's binding to IdxService, and the tutorial's to ApplinkService
        assertEquals(2, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        // The action-bar icon finishes the tutorial with no exit animation resource.
        howTo.get().findViewById(R.id.iv_actionbar_icon).performClick();
        assertTrue(howTo.get().isFinishing());
        assertEquals(0, shadowOf(howTo.get()).getPendingTransitionExitAnimationResourceId());
        // After pause and stop exactly one of the two connections has been unbound.
        howTo.pause().stop();
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());

        // The about tutorial has 3 pages and closes by back press, also without an exit animation.
        ActivityController<? extends Activity> aboutGo = startFromDrawer(R.string.tt_mobile_title_about_tutorial, 3);
        aboutGo.get().onBackPressed();
        assertTrue(aboutGo.get().isFinishing());
        assertEquals(0, shadowOf(aboutGo.get()).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void theMapServerErrorIsDismissedByCancelAndByItsActionAfterADataChargeWarningOnMobile() {
        // Cancel returns to the map before any network type is set.
        showMapServerError().findViewById(R.id.error_btn_action_cancel).performClick();
        idle();
        assertTrue(shown() instanceof MapFragmentBase);

        // On Wi-Fi the action button goes straight back to the map.
        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        showMapServerError().findViewById(R.id.error_btn_action).performClick();
        idle();
        assertTrue(shown() instanceof MapFragmentBase);

        // On mobile data the action button first shows an alert. The error fragment stays until
        // its positive button is pressed.
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
        showMapServerError().findViewById(R.id.error_btn_action).performClick();
        idle();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertTrue(shown() instanceof ProblemConnectingToMapServerFragment);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shown() instanceof MapFragmentBase);
    }

    /**
     * Each call puts a new error fragment in the content frame and returns its view after idling,
     * so every case starts from the error screen whatever the previous step left.
     */
    private View showMapServerError() {
        activity.replaceFragment(new ProblemConnectingToMapServerFragment());
        idle();
        return shown().getView();
    }

    /**
     * Makes the ConnectivityManager report a connected network of the given type, such as
     * TYPE_WIFI or TYPE_MOBILE, as the active one.
     */
    private void setActiveNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * For drawer entries that start a separate activity. It builds that activity from the recorded
     * intent and checks the common tutorial layout: the title matches the drawer text, the pager
     * has the given page count, and a page title and an indicator exist. The controller is
     * returned so the caller can drive its lifecycle.
     */
    private ActivityController<? extends Activity> startFromDrawer(int titleRes, int pages) {
        openDrawerEntry(titleRes);
        Intent started = shadowOf(activity).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) classOf(started);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, started).setup();
        idle();
        Activity tutorial = controller.get();
        assertEquals(activity.getString(titleRes),
                ((TextView) tutorial.findViewById(R.id.tv_actionbar_title)).getText().toString());
        assertEquals(pages, ((ViewPager) tutorial.findViewById(R.id.pager)).getAdapter().getCount());
        assertNotNull(tutorial.findViewById(R.id.tt_tutorial_page_title));
        assertNotNull(tutorial.findViewById(R.id.indicator));
        return controller;
    }

    /**
     * Resolves the intent's explicit component to a class. A missing class fails the test as an
     * AssertionError instead of a checked exception.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Rows are matched by the adapter item's toString against the localized title, and the first
     * match is clicked. A title with no row fails the test.
     */
    private void openDrawerEntry(int titleRes) {
        ListView drawer = (ListView) activity.findViewById(R.id.lv_drawer);
        for (int position = 0; position < drawer.getAdapter().getCount(); position++) {
            if (drawer.getAdapter().getItem(position).toString().equals(activity.getString(titleRes))) {
                // getView builds a row view to pass to the click, and the id given is the
                // position.
                drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + activity.getString(titleRes));
    }

    /**
     * The fragment now in the main content frame, or null if none.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Runs every task queued on the paused main looper, including fragment commits and posted
     * work.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
