/*
 * Covers the privacy agreement screen. Learn more swaps the consent fragment for the privacy page
 * with a toolbar back arrow, and the arrow returns to consent. Agreeing stores the flag, starts
 * MainActivity and makes later splash runs skip the screen.
 */
package com.obsatro.mydrive.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.obsatro.mydrive.Preferences;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.gui.fragments.about.ConsentFragment;
import com.obsatro.mydrive.gui.fragments.about.MyInformationAndPrivacyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyAgreementActivityTest {

    @Test
    public void learnMoreShowsThePrivacyPageAndTheArrowReturns() {
        PrivacyAgreementActivity activity = Robolectric.buildActivity(PrivacyAgreementActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        activity.findViewById(R.id.btn_learn_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownFragment(activity) instanceof MyInformationAndPrivacyFragment);
        // The navigation icon appears only while the privacy page is shown and is null again on
        // the consent page.
        assertNotNull(toolbar.getNavigationIcon());

        clickNavigation(toolbar);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownFragment(activity) instanceof ConsentFragment);
        assertNull(toolbar.getNavigationIcon());
    }

    @Test
    public void agreeStoresTheAgreementAndOpensTheMainScreen_andTheNextStartSkipsIt() {
        PrivacyAgreementActivity activity = Robolectric.buildActivity(PrivacyAgreementActivity.class).setup().get();
        // No idle follows the click, so storing the flag, starting MainActivity and finishing
        // happen during it.
        activity.findViewById(R.id.btn_privacy_agreement_agree).performClick();

        assertTrue(Preferences.getBooleanPreference(activity, "pref_privacy_agreement_state", false));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // A fresh splash run resolves straight to MainActivity now that the agreement is stored.
        assertEquals(MainActivity.class.getName(),
                SplashScreenActivityTest.runSplash(new android.content.Intent()).getComponent().getClassName());
    }

    private static Fragment shownFragment(PrivacyAgreementActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The navigation button is taken to be the ImageButton child without a content description.
     * The first such child is clicked, and if there is none the test fails.
     */
    private static void clickNavigation(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child.getContentDescription() == null && child instanceof android.widget.ImageButton) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("No navigation button");
    }
}
