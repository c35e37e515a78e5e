/*
 * Runs the splash activity under Robolectric with different launch intents and checks the intent
 * it starts next. runSplash sets up the activity, gives it window focus and advances the main
 * looper two seconds. It then asserts that the splash is finishing and that it started an intent
 * carrying only the no-animation flag. The tests read that forwarded intent: a plain launch leads
 * to the privacy agreement, geo: URIs become a centre, search text or a fault flag, notification
 * extras are copied, and an intent delivered to a running splash replaces the one it was built
 * with.
 */
package com.obsatro.mydrive.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /** Starts the splash with the intent, lets its fade end and returns the intent it started. */
    public static Intent runSplash(Intent intent) {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        splash.onWindowFocusChanged(true);
        // idleFor runs every main-looper task due within two seconds, so delayed work started
        // after focus has run before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Because getFlags is compared for equality, FLAG_ACTIVITY_NO_ANIMATION must be the only
        // flag set; any other flag on the forwarded intent fails every test.
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, next.getFlags());
        return next;
    }

    @Test
    public void firstRunOpensThePrivacyAgreement() {
        // An empty intent has no action, data or extras, the case the test treats as a first run.
        Intent next = runSplash(new Intent());
        assertEquals(PrivacyAgreementActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void geoUrisForwardTheCentreTheSearchOrTheirFault() {
        // A q= value shaped lat,lon(label) gives a centre and a label and no search text, e.g.
        // 52.3731 and 4.8922 with the bracketed text as label; the 0,0 before the query is not
        // taken as the centre.
        Bundle labelled = runSplash(geo("geo:0,0?q=52.3731,4.8922(Dam square)")).getExtras();
        assertTrue(labelled.getBoolean("import_location_flow"));
        assertEquals(52.3731, labelled.getDouble("center_location_lat"), 1e-9);
        assertEquals(4.8922, labelled.getDouble("center_location_lon"), 1e-9);
        assertEquals("Dam square", labelled.getString("center_location_label"));
        assertFalse(labelled.containsKey("search"));

        // Without q= the coordinates in the URI itself become the centre, here -33.85; the z=
        // value is not checked.
        assertEquals(-33.85, runSplash(geo("geo:-33.85,151.2?z=12")).getDoubleExtra("center_location_lat", 0), 1e-9);

        // A q= value that is not coordinates is forwarded as search text with its plus signs
        // decoded to spaces, and no centre is set.
        Bundle query = runSplash(geo("geo:0,0?q=Main+Street+1")).getExtras();
        assertEquals("Main Street 1", query.getString("search"));
        assertFalse(query.containsKey("center_location_lat"));

        // With only 0,0 and no query, the fault flag is set and neither a centre nor a search text
        // is forwarded.
        Bundle wrong = runSplash(geo("geo:0,0")).getExtras();
        assertTrue(wrong.getBoolean("wrong_center_location"));
        assertFalse(wrong.containsKey("center_location_lat") || wrong.containsKey("search"));
    }

    @Test
    public void aNotificationLaunchCopiesItsExtras() {
        // An ACTION_SEND intent with a StartFromNotification extra passes its extras on unchanged,
        // and the location-import flag is not added.
        Intent notification = new Intent(Intent.ACTION_SEND).putExtra("StartFromNotification", "MapUpdate")
                .putExtra("error_code", 3);
        Bundle extras = runSplash(notification).getExtras();
        assertEquals("MapUpdate", extras.getString("StartFromNotification"));
        assertEquals(3, extras.getInt("error_code"));
        assertFalse(extras.containsKey("import_location_flow"));
    }

    @Test
    public void aNewIntentToTheRunningSplashIsTheOneForwarded() {
        // setup() starts the splash with the first geo intent; newIntent delivers a second one
        // before focus, and the forwarded search must come from the second.
        ActivityController<SplashScreenActivity> splash =
                Robolectric.buildActivity(SplashScreenActivity.class, geo("geo:0,0?q=Old+road")).setup();
        splash.newIntent(geo("geo:0,0?q=New+road")).windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("New road", shadowOf(splash.get()).getNextStartedActivity().getStringExtra("search"));
    }

    /**
     * Wraps a geo: URI string in an ACTION_VIEW intent, the form the splash reads locations from.
     */
    private static Intent geo(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }
}
