package com.obsatro.mydrive.trafficviewer.gui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.obsatro.mydrive.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Waits for the online search (its pause, then the stand-in server's answer) and reads its pages;
 * finds MainActivity's map.
 */
public final class SearchTestSupport {
    private SearchTestSupport() {
    }

    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The list of the search screen's page (0: addresses, 1: places), once the pager made it. */
    public static ListView page(Fragment searchScreen, int position) {
        return searchScreen.getChildFragmentManager().getFragments().size() <= position ? null : (ListView) searchScreen
                .getChildFragmentManager().getFragments().get(position).getView().findViewById(R.id.lv_search_results);
    }

    /** The map of MainActivity's home screen. */
    public static ONATTMapView map(FragmentActivity main) {
        return ((MapFragmentBase) main.getSupportFragmentManager().findFragmentByTag(MapFragmentBase.class.getName())).mMapView;
    }
}
