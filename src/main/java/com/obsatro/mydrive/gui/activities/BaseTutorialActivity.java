/*
 * Builds a swipeable tutorial screen from the title and pages that a subclass returns. onCreate
 * inflates the tutorial layout, sets the action bar title, and wires a ViewPager whose adapter
 * creates one TutorialFragment per TutorialPage, with a drawable page indicator bound to it. While
 * resumed, the activity is registered on the MODEL sticky event bus. Back and the action bar icon
 * both finish the screen with no transition.
 */
package com.obsatro.mydrive.gui.activities;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.mydrive.commons.EventBusNames;
import com.obsatro.mydrive.gui.fragments.TutorialFragment;
import com.viewpagerindicator.DrawablePageIndicator;

import nl.nspyre.commons.eventbus.StickyEventBusRegistry;
import nl.nspyre.commons.logging.Log;
import nl.nspyre.commons.logging.Logger;

@Log(tag = "BaseTutorialScreen")
public abstract class BaseTutorialActivity extends AppCompatActivityWithActionBar implements View.OnClickListener {

    /**
     * Both callbacks are empty, so binding with this connection causes no reaction on connect or
     * disconnect.
     */
    protected final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }
    };

    protected abstract TutorialPage[] getTutorialPages();

    protected abstract int getTitleStringResourceId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_layout);
        // Called from onCreate, before a subclass's own onCreate body runs, so overrides must not
        // rely on fields that the subclass sets there.
        initActionBar(getResources().getString(getTitleStringResourceId()));
        initViewPager();
    }

    private void initViewPager() {
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        final TutorialPage[] pages = getTutorialPages();
        // The pages array is fetched once and kept by the adapter, so its length fixes the page
        // count.
        pager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager(), pages));

        final DrawablePageIndicator indicator = (DrawablePageIndicator) findViewById(R.id.indicator);
        indicator.setDrawables(R.drawable.pageindicator_active, R.drawable.pageindicator_inactive);
        // The adapter is set before the indicator is attached, so the indicator is bound to a
        // pager that already has its pages.
        indicator.setViewPager(pager);
    }

    @Override
    public void onBackPressed() {
        finish();
        // Passing 0 for both animations suppresses the exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StickyEventBusRegistry.get(EventBusNames.MODEL).register(this);
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, mirroring the registration after super.onResume.
        StickyEventBusRegistry.get(EventBusNames.MODEL).unregister(this);
        super.onPause();
    }

    @Override
    public void onClick(final View clickedView) {
        // Only the action bar icon is handled; any other clicked view just logs a warning.
        if (clickedView.getId() == R.id.iv_actionbar_icon) {
            onBackPressed();
        } else {
            Logger.w("Received click event for a view without a clickhandler.");
        }

    }

    public static class TutorialPagerAdapter extends FragmentPagerAdapter {
        private final TutorialPage[] tutorialPages;

        public TutorialPagerAdapter(FragmentManager fm, TutorialPage[] pages) {
            super(fm);
            tutorialPages = pages;
        }

        @Override
        public int getCount() {
            return tutorialPages.length;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment for the position exists in the
            // manager yet.
            return TutorialFragment.newInstance(tutorialPages[position]);
        }
    }

    public static class TutorialPage {
        public final int imageResourceId;
        public final int titleResourceId;
        public final int bodyResourceId;
        public final int layoutResourceId;

        /**
         * The argument order is layout, image, title, body, which differs from the field order, so
         * callers pass the layout first.
         */
        public TutorialPage(int layoutRes, int imageRes, int titleRes, int bodyRes) {
            imageResourceId = imageRes;
            titleResourceId = titleRes;
            bodyResourceId = bodyRes;
            layoutResourceId = layoutRes;
        }
    }

}
