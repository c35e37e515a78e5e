/*
 * Stand-in for the cloud client library (outside code that cannot be had). The cloud is kept
 * in-process: its state lives in the PersistenceHandler the app hands over, and it reports on its
 * own greenrobot bus as the client library does. Session: with no open session it posts
 * NeedCredentials (sticky); startSessionCreation with a token from iam.AuthenticationManager asks
 * NeedConsent unless the user has consented to the current privacy agreement; createSession with
 * that consent opens the session and posts AuthenticatedSession (sticky); logout closes it.
 */
package com.obsatro.navcloud.client.android;

import android.content.Context;

import com.obsatro.navcloud.client.AuthenticatedSession;
import com.obsatro.navcloud.client.DeviceInfo;
import com.obsatro.navcloud.client.NavCloudClient;
import com.obsatro.navcloud.client.PersistenceHandler;
import com.obsatro.navcloud.client.domain.Consent;
import com.obsatro.navcloud.client.domain.OAuth;
import com.obsatro.navcloud.client.domain.PrivacyAgreement;
import com.obsatro.navcloud.client.iam.AuthenticationManager;

import de.greenrobot.event.EventBus;

public class NavCloud {
    private static final String SESSION_USER = "session.user";
    private static final String CONSENT = "consent.";
    private static final String PRIVACY_AGREEMENT_TAG = "pa-1";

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

    private NavCloud(Builder builder) {
        mPersistence = builder.mPersistenceHandler;
        mDeviceInfo = builder.mDeviceInfo;
        String user = mPersistence.load(SESSION_USER);
        if (user != null) {
            mEventBus.postSticky(new AuthenticatedSession(user));
        } else {
            mEventBus.postSticky(new NeedCredentials());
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
        mPersistence.remove(SESSION_USER);
        mEventBus.removeStickyEvent(AuthenticatedSession.class);
        mEventBus.postSticky(new NeedCredentials());
    }

    public void close() {
        mEventBus.removeAllStickyEvents();
    }

    private void openSession() {
        String user = mPendingToken.getUsername();
        mPendingToken = null;
        mPersistence.store(SESSION_USER, user);
        mEventBus.removeStickyEvent(NeedCredentials.class);
        mEventBus.postSticky(new AuthenticatedSession(user));
    }
}
