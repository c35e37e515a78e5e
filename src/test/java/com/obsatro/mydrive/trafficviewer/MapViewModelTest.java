/*
 * Tests MapViewModel against a signed-in cloud session, recording callback calls in
 * RecordingMapCallback. Home, work and favourite changes made through the model must update the
 * cloud's sticky Favorites event and reach the bound callback, and stop reaching it after unbind.
 * Posting user info on the model bus must trigger the not-logged-in callback for the logged-out
 * state and not for the logged-in one.
 */
package com.obsatro.mydrive.trafficviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.common.base.Optional;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.events.UserInfo;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.navcloud.client.Favorites;
import com.obsatro.navcloud.client.iam.AuthenticationManager;

import de.greenrobot.event.EventBus;

import java.util.Collections;

import nl.nspyre.commons.eventbus.StickyEventBus;
import nl.nspyre.commons.eventbus.StickyEventBusRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapViewModelTest {
    private static final Coordinates PLACE = new Coordinates(52.37502, 4.8839);

    private NavCloudHelper mHelper;
    /**
     * Holds the favourites last reported and how often not-logged-in was reported.
     */
    private final RecordingMapCallback mCallback = new RecordingMapCallback();

    @Before
    public void signIn() throws Exception {
        mHelper = NavCloudHelper.getInstance(RuntimeEnvironment.getApplication());
        // Idles so the session exists before any model is created.
        mHelper.startNavCloudSessionCreation(new AuthenticationManager().logon("ann@example.com", "secret"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void favouritesChangedOnTheMapReachTheCloudAndComeBack_untilUnbound() {
        MapViewModel model = new MapViewModel(RuntimeEnvironment.getApplication());
        model.bind(mCallback);

        // The returned wrapper must be the single favourite reported and flagged as home, with
        // work still absent.
        FavoriteWrapper home = model.sendNewHomeLocationToCloud(PLACE, "Prinsengracht 267, Amsterdam");
        assertEquals(Collections.singleton(home), mCallback.mFavorites);
        assertTrue(home.isHome() && model.isHomeLocationPresent() && !model.isWorkLocationPresent());
        // The cloud's sticky Favorites event holds the same home, so the change went through the
        // cloud.
        assertTrue(cloudBus().getStickyEvent(Favorites.class).getFavorites().get(0).isHome());

        model.removeFavorite(home);
        assertTrue(mCallback.mFavorites.isEmpty());
        assertTrue(cloudBus().getStickyEvent(Favorites.class).getFavorites().isEmpty());

        model.unbind();
        // After unbind the callback keeps the empty set it last got, even though a work location
        // is sent.
        model.sendNewWorkLocationToCloud(PLACE, null);
        assertTrue(mCallback.mFavorites.isEmpty());
    }

    @Test
    public void onlyASignedOutUserIsToldSo() {
        MapViewModel model = new MapViewModel(RuntimeEnvironment.getApplication());
        model.bind(mCallback);
        StickyEventBus modelBus = StickyEventBusRegistry.get("ModelEventBus");

        // Posts on the model bus reach the callback via the main looper, hence the idle before
        // each count check.
        modelBus.post(new UserInfo(UserInfo.LoggedInState.LOGGED_IN, Optional.of("ann@example.com")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mCallback.mNotLoggedInCount);
        modelBus.post(new UserInfo(UserInfo.LoggedInState.LOGGED_OUT, Optional.<String>absent()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mCallback.mNotLoggedInCount);
        // Unbinding stops this callback from receiving later posts on the shared model bus.
        model.unbind();
    }

    /**
     * The cloud's event bus, where the sticky Favorites event is kept.
     */
    private EventBus cloudBus() {
        return mHelper.getNavCloud().getEventBus();
    }
}
