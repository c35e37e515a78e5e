/*
 * Stand-in for the cloud client library (outside code that cannot be had). The cloud is kept
 * in-process: its state lives in the PersistenceHandler the app hands over, and it reports on its
 * own greenrobot bus as the client library does. Session: with no open session it posts
 * NeedCredentials (sticky); startSessionCreation with a token from iam.AuthenticationManager asks
 * NeedConsent unless the user has consented to the current privacy agreement; createSession with
 * that consent opens the session and posts AuthenticatedSession (sticky); logout closes it.
 * The cloud's data: each user's favourites and active route (the destination) are kept through
 * the PersistenceHandler. While a session is open the cloud takes the Favorites and ActiveRoute
 * the app posts on the bus, and it serves the user's own as sticky events when the session opens;
 * without a session its active route is an empty one. While a session is open it posts a
 * NavCloudSession (sticky), which keeps the positions of the user's devices: the app tells this
 * device's by posting CurrentDeviceCoordinates.
 */
package com.obsatro.navcloud.client.android;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.obsatro.navcloud.client.ActiveRoute;
import com.obsatro.navcloud.client.AuthenticatedSession;
import com.obsatro.navcloud.client.Favorites;
import com.obsatro.navcloud.client.DeviceInfo;
import com.obsatro.navcloud.client.NavCloudClient;
import com.obsatro.navcloud.client.NavCloudSession;
import com.obsatro.navcloud.client.PersistenceHandler;
import com.obsatro.navcloud.client.domain.Consent;
import com.obsatro.navcloud.client.domain.Favorite;
import com.obsatro.navcloud.client.domain.OAuth;
import com.obsatro.navcloud.client.domain.PrivacyAgreement;
import com.obsatro.navcloud.client.domain.Route;
import com.obsatro.navcloud.client.iam.AuthenticationManager;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.Date;

public class NavCloud {
    private static final String SESSION_USER = "session.user";
    private static final String CONSENT = "consent.";
    private static final String PRIVACY_AGREEMENT_TAG = "pa-1";
    private static final String FAVORITES = "favorites.";
    private static final String ACTIVE_ROUTE = "route.";
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
            .create();

    public static class Builder {
        private final Context mContext;
        private final NavCloudClient mClient;
        private final PersistenceHandler mPersistenceHandler;
        private AuthenticationManager mAuthenticationManager;
        private DeviceInfo mDeviceInfo;

        public Builder(Context context, NavCloudClient client, PersistenceHandler persistenceHandler) {
            mContext = context;
            mClient = client;
            mPersistenceHandler = persistenceHandler;
        }

        public Builder setAuthenticationManager(AuthenticationManager authenticationManager) {
            mAuthenticationManager = authenticationManager;
            return this;
        }

        public Builder setDeviceInfo(DeviceInfo deviceInfo) {
            mDeviceInfo = deviceInfo;
            return this;
        }

        public NavCloud build() {
            return new NavCloud(this);
        }
    }

    private final EventBus mEventBus = new EventBus();
    private final PersistenceHandler mPersistence;
    private final DeviceInfo mDeviceInfo;
    private OAuth mPendingToken;
    private PrivacyAgreement mPrivacyAgreement;
    private String mUser;

    private NavCloud(Builder builder) {
        mPersistence = builder.mPersistenceHandler;
        mDeviceInfo = builder.mDeviceInfo;
        mEventBus.register(this);
        mUser = mPersistence.load(SESSION_USER);
        publishUserData();
        if (mUser != null) {
            mEventBus.postSticky(new NavCloudSession(mPersistence, mUser));
            mEventBus.postSticky(new AuthenticatedSession(mUser));
        } else {
            mEventBus.postSticky(new NeedCredentials());
        }
    }

    /** The app's new list of favourites, kept for the session's user. */
    public void onEvent(Favorites favorites) {
        if (mUser != null) {
            mPersistence.store(FAVORITES + mUser, GSON.toJson(favorites.getFavorites()));
        }
    }

    /** A new active route (also as the ActiveRouteWrapper the app sends to the car), kept for the session's user. */
    public void onEvent(ActiveRoute activeRoute) {
        if (mUser != null) {
            mPersistence.store(ACTIVE_ROUTE + mUser, GSON.toJson(new ActiveRoute(activeRoute.getRouteData(),
                    activeRoute.getTimeStamp())));
            if (mEventBus.getStickyEvent(ActiveRoute.class) != activeRoute) {
                mEventBus.postSticky(new ActiveRoute(activeRoute.getRouteData(), activeRoute.getTimeStamp()));
            }
        }
    }

    /** This device's position, kept for the session's user. */
    public void onEvent(CurrentDeviceCoordinates coordinates) {
        NavCloudSession session = mEventBus.getStickyEvent(NavCloudSession.class);
        if (session != null) {
            session.setDeviceCoordinates(mDeviceInfo, coordinates.getCoordinates());
        }
    }

    public EventBus getEventBus() {
        return mEventBus;
    }

    /** Opens a session for the token's user; the selector is the locale of the agreement asked. */
    public void startSessionCreation(OAuth token, String selector) {
        mPendingToken = token;
        mPrivacyAgreement = new PrivacyAgreement(PRIVACY_AGREEMENT_TAG, "The navigation cloud keeps your"
                + " places, your destination and your devices' positions to share them between your"
                + " phone and your car (" + selector + ").");
        if (PRIVACY_AGREEMENT_TAG.equals(mPersistence.load(CONSENT + token.getUsername()))) {
            openSession();
        } else {
            mEventBus.post(new NeedConsent(mPrivacyAgreement));
        }
    }

    public void createSession(Consent consent) {
        if (mPendingToken == null) {
            return;
        }
        if (PRIVACY_AGREEMENT_TAG.equals(consent.getTag())) {
            mPersistence.store(CONSENT + mPendingToken.getUsername(), consent.getTag());
            openSession();
        } else {
            mEventBus.post(new NeedConsent(mPrivacyAgreement));
        }
    }

    public void privacyAgreementRejected(PrivacyAgreement privacyAgreement) {
        mPendingToken = null;
    }

    public void logout() {
        mPendingToken = null;
        mUser = null;
        mPersistence.remove(SESSION_USER);
        mEventBus.removeStickyEvent(AuthenticatedSession.class);
        mEventBus.removeStickyEvent(NavCloudSession.class);
        mEventBus.removeStickyEvent(Favorites.class);
        publishUserData();
        mEventBus.postSticky(new NeedCredentials());
    }

    public void close() {
        mEventBus.removeAllStickyEvents();
    }

    private void openSession() {
        mUser = mPendingToken.getUsername();
        mPendingToken = null;
        mPersistence.store(SESSION_USER, mUser);
        publishUserData();
        mEventBus.removeStickyEvent(NeedCredentials.class);
        mEventBus.postSticky(new NavCloudSession(mPersistence, mUser));
        mEventBus.postSticky(new AuthenticatedSession(mUser));
    }

    /** Serves the session user's favourites and active route; without a session an empty route. */
    private void publishUserData() {
        String favorites = mUser == null ? null : mPersistence.load(FAVORITES + mUser);
        if (favorites != null) {
            mEventBus.postSticky(new Favorites(Arrays.asList(GSON.fromJson(favorites, Favorite[].class))));
        }
        String activeRoute = mUser == null ? null : mPersistence.load(ACTIVE_ROUTE + mUser);
        mEventBus.postSticky(activeRoute != null ? GSON.fromJson(activeRoute, ActiveRoute.class)
                : new ActiveRoute(new Route(), new Date(0)));
    }
}
