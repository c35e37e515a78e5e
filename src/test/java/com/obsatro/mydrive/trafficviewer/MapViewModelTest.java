package com.obsatro.mydrive.trafficviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.trafficviewer.gui.AddFavoriteFragment;
import com.obsatro.mydrive.trafficviewer.gui.SyncCloudDialog;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager.SynchronizationListener.ErrorSource;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.navcloud.client.ActiveRoute;
import com.obsatro.navcloud.client.Favorites;
import com.obsatro.navcloud.client.NavCloudCommunicationException;
import com.obsatro.navcloud.client.iam.AuthenticationManager;

import de.greenrobot.event.EventBus;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapViewModelTest {
    private static final Coordinates PLACE = new Coordinates(52.37502, 4.8839);

    private NavCloudHelper mHelper;
    private final RecordingMapCallback mCallback = new RecordingMapCallback();

    @Before
    public void signIn() throws Exception {
        mHelper = NavCloudHelper.getInstance(RuntimeEnvironment.getApplication());
        mHelper.startNavCloudSessionCreation(new AuthenticationManager().logon("ann@example.com", "secret"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSentDestinationReachesTheCloudAndShowsSuccessOnce_aCloudErrorShowsFail() {
        MapViewModel model = new MapViewModel(RuntimeEnvironment.getApplication());
        model.bind(mCallback);
        Activity activity = Robolectric.setupActivity(Activity.class);

        model.sendDestination(PLACE, "Prinsengracht 267, Amsterdam");
        assertEquals(Optional.of(PLACE), mCallback.mDestination);
        assertEquals("Prinsengracht 267, Amsterdam", mCallback.mDestinationName);
        assertEquals(52375020, cloudBus().getStickyEvent(ActiveRoute.class).getRouteData().getDestination().getLatitudeE6());
        SyncCloudDialog.create(activity, SyncCloudDialog.Type.SUCCESS).show();
        assertDialogShows(activity.getString(SyncCloudDialog.Type.SUCCESS.messageId));
        SyncCloudDialog.create(activity, SyncCloudDialog.Type.FAIL).show();
        assertDialogShows(activity.getString(SyncCloudDialog.Type.SUCCESS.messageId));

        SyncCloudDialog.readyForDialog();
        cloudBus().post(new NavCloudCommunicationException("The cloud is out of reach"));
        assertEquals(ErrorSource.CLOUD, mCallback.mErrorSource);
        SyncCloudDialog.create(activity, SyncCloudDialog.Type.FAIL).show();
        assertDialogShows(activity.getString(SyncCloudDialog.Type.FAIL.messageId));
    }

    @Test
    public void favouritesChangedOnTheMapReachTheCloudAndComeBack_untilUnbound() {
        MapViewModel model = new MapViewModel(RuntimeEnvironment.getApplication());
        model.bind(mCallback);

        FavoriteWrapper home = model.sendNewHomeLocationToCloud(PLACE, "Prinsengracht 267, Amsterdam");
        assertEquals(Collections.singleton(home), mCallback.mFavorites);
        assertTrue(home.isHome() && model.isHomeLocationPresent() && !model.isWorkLocationPresent());
        assertTrue(cloudBus().getStickyEvent(Favorites.class).getFavorites().get(0).isHome());

        model.removeFavorite(home);
        assertTrue(mCallback.mFavorites.isEmpty());
        assertTrue(cloudBus().getStickyEvent(Favorites.class).getFavorites().isEmpty());

        model.unbind();
        model.sendNewWorkLocationToCloud(PLACE, null);
        assertTrue(mCallback.mFavorites.isEmpty());
    }

    @Test
    public void aFavouriteNamedWhileTheMapIsAwayReachesTheCloud_thenTheMapComesBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.replaceFragment(AddFavoriteFragment.newInstance(AddFavoriteFragment.FlowType.ADD_FAVORITE_FROM_MAP,
                AddFavoriteFragment.FavoriteType.REGULAR, "Prinsengracht 267, Amsterdam", PLACE, new Bundle()));
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(com.obsatro.mydrive.R.id.et_add_favorite_name)).setText("Pub");
        activity.findViewById(com.obsatro.mydrive.R.id.btn_add_favorite_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Pub", cloudBus().getStickyEvent(Favorites.class).getFavorites().get(0).getName());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(mHelper.getCloudSynchronizationManager().getFavorites().isEmpty());
    }

    private EventBus cloudBus() {
        return mHelper.getNavCloud().getEventBus();
    }

    private static void assertDialogShows(String text) {
        TextView label = (TextView) ShadowDialog.getLatestDialog().findViewById(com.obsatro.mydrive.R.id.tt_dialog_label);
        assertEquals(text, label.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
