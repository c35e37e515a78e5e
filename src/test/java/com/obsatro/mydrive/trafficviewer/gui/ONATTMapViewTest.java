/*
 * Builds an ONATTMapView by hand on a bare Activity, bound to a MapViewModel with a
 * RecordingMapCallback, and lays it out at 512 by 512. The single test adds a selected and an
 * imported marker with balloons and checks the selected balloon's looked-up address and both
 * action rows. It then checks which balloons closeAllBalloons removes, and that adding a new
 * selected marker replaces the old one.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import static com.obsatro.mydrive.applink.ApplinkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.RecordingMapCallback;
import com.obsatro.mydrive.trafficviewer.map.balloon.BalloonAction;
import com.obsatro.mydrive.trafficviewer.map.markers.GenericPointMarker;
import com.obsatro.mydrive.trafficviewer.map.markers.MarkerType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ONATTMapViewTest {
    private static final Coordinates PRINSENGRACHT_267 = new Coordinates(52.37502, 4.8839);

    private Activity mActivity;
    private MapViewModel mViewModel;
    private ONATTMapView mMap;

    @Before
    public void setUp() {
        StandInServer.start();
        mActivity = Robolectric.setupActivity(Activity.class);
        mViewModel = new MapViewModel(mActivity);
        mViewModel.bind(new RecordingMapCallback());
        mMap = new ONATTMapView(mActivity, mViewModel, null);
        // Exact 512 px specs and a layout at (0, 0, 512, 512) give the map a real size; without
        // them its width and height stay 0.
        mMap.measure(View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY));
        mMap.layout(0, 0, 512, 512);
    }

    @Test
    public void aSelectedPointShowsItsAddressAndTheActionsOfItsKind_closingKeepsAnImportedBalloon_aNewSelectionReplacesIt()
            throws Exception {
        // The selected marker gets no address, only a loading indicator and an open context menu,
        // so its balloon must fill the address in later. The imported marker gets its addresses up
        // front.
        GenericPointMarker selected = new GenericPointMarker(PRINSENGRACHT_267, mViewModel, null, MarkerType.SELECTED, null);
        selected.setShowLoadingIndicator(true);
        selected.showContextMenu();
        mMap.addGenericMarker(selected, true);
        GenericPointMarker imported = new GenericPointMarker(new Coordinates(52.37886, 4.90049), mViewModel, null,
                MarkerType.IMPORTED, null);
        imported.setAddresses("Stationsplein 15", "Stationsplein 15, Amsterdam");
        imported.showContextMenu();
        mMap.addGenericMarker(imported);

        // Index 1 is treated as the selected marker's balloon: its address is awaited and its
        // actions checked below.
        View balloon = mMap.getChildAt(1);
        // Polls because the address appears after the balloon is already on screen.
        await(() -> "Prinsengracht 267".equals(((TextView) balloon.findViewById(R.id.tv_balloon_address)).getText()));
        assertEquals(Arrays.asList(BalloonAction.PLAN_ROUTE, BalloonAction.SEND_TO_DEVICE),
                actions(balloon.findViewById(R.id.ll_balloon_main_actions)));
        assertEquals(Arrays.asList(BalloonAction.SHARE_DESTINATION, BalloonAction.SET_HOME, BalloonAction.SET_WORK,
                BalloonAction.ADD_FAVORITE, BalloonAction.SET_AS_ROUTE_START),
                actions(balloon.findViewById(R.id.ll_balloon_extra_actions)));
        assertEquals(selected, mMap.getMarker(PRINSENGRACHT_267, MarkerType.SELECTED).get());

        // After the first close two children remain, and the second is tagged with the imported
        // marker, so its balloon stays open. Only after stopKeepingBalloonOpen does a second close
        // leave a single child.
        mMap.closeAllBalloons();
        assertEquals(2, mMap.getChildCount());
        assertEquals(imported, mMap.getChildAt(1).getTag());
        imported.stopKeepingBalloonOpen();
        mMap.closeAllBalloons();
        assertEquals(1, mMap.getChildCount());

        // A second SELECTED marker at another point replaces the first: lookup by type returns the
        // new one, and lookup at the old coordinates finds nothing.
        GenericPointMarker next = new GenericPointMarker(new Coordinates(52.36, 4.9), mViewModel, null,
                MarkerType.SELECTED, null);
        mMap.addGenericMarker(next, true);
        assertEquals(next, mMap.getMarker(MarkerType.SELECTED).get());
        assertFalse(mMap.getMarker(PRINSENGRACHT_267, MarkerType.SELECTED).isPresent());
    }

    /**
     * Collects each child's tag in view order, so the assertions check both which actions a row
     * holds and their order. A tag that is not a BalloonAction throws ClassCastException.
     */
    private static List<BalloonAction> actions(View row) {
        List<BalloonAction> actions = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            actions.add((BalloonAction) ((ViewGroup) row).getChildAt(i).getTag());
        }
        return actions;
    }
}
