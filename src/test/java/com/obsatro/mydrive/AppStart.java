/*
 * Drives the app from its splash screen to whatever screen the splash opens next, and records that
 * screen; it asserts nothing. It starts StandInServer, may store the privacy agreement as
 * accepted, and builds a launch intent from system properties. It then moves the main looper on in
 * 100 ms steps until the splash has started another activity. That activity is built from the
 * started intent, its visible texts are printed by walking the view tree, and its decor view is
 * drawn twice into a bitmap that is written out as a PNG.
 */
package com.obsatro.mydrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.mydrive.gui.activities.SplashScreenActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: plays the host's part only. It launches the splash with the intent given
 * by -Dstart.uri (a geo: URI) or -Dstart.notification (a notification's "StartFromNotification"),
 * as a returning user with -Dstart.agreed=true, lets it run to the next screen, prints that
 * screen's texts and saves its picture as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        standin.server.StandInServer.start();
        // Boolean.getBoolean reads a system property and is true only for the text "true" in any
        // case; without the flag the preference is left unset.
        if (Boolean.getBoolean("start.agreed")) {
            Preferences.storeBooleanPreference(RuntimeEnvironment.getApplication(), "pref_privacy_agreement_state", true);
        }
        String uri = System.getProperty("start.uri", "");
        // An empty or absent start.uri gives a plain ACTION_MAIN launch; otherwise the URI is
        // parsed into an ACTION_VIEW intent, as a link opened from elsewhere would arrive.
        Intent launch = uri.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The notification extra can go on either kind of intent, and its value is passed on as
        // the string given.
        if (System.getProperty("start.notification") != null) {
            launch.putExtra("StartFromNotification", System.getProperty("start.notification"));
        }
        // setup() takes the splash through create, start and resume, and windowFocusChanged(true)
        // then reports its window as focused, as a device does once the window is shown.
        Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().windowFocusChanged(true);
        Intent next = null;
        // At most 100 rounds of 100 ms of looper time, about 10 s in all; if the splash starts
        // nothing, next is still null when the loop ends.
        for (int i = 0; i < 100 && next == null; i++) {
            // idleFor moves the looper clock forward, so messages posted with a delay come due
            // without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The class named in the started intent's component is loaded by reflection, so whichever
        // screen the splash chose can be built, and it gets the same intent with its extras.
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View decor = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(decor);
        // The bitmap takes the decor's laid-out size, which follows the screen qualifier on the
        // class; ARGB_8888 keeps transparency in the PNG.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // The first drawing has the map ask the server for its tiles; the second shows them.
        decor.draw(new Canvas(picture));
        // Unlike the polling above, this sleeps in real time, 20 rounds of 100 ms or about 2 s, so
        // work on other threads has time to finish before the looper runs what it posted.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        decor.draw(new Canvas(picture));
        // The path is relative to the working directory, so the target directory must already
        // exist; the quality of 100 does not matter for PNG, which is lossless.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    /**
     * Walks the tree depth first and prints each shown, non-empty TextView in layout order,
     * indented by two spaces; buttons and edit fields are printed too, being TextView subclasses.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
