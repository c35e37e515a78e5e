/*
 * Keeps one process-wide holder that builds and owns the NavCloud client, forwards session,
 * consent and listener calls to it, and mirrors the login state in default shared preferences.
 * getInstance creates the holder and runs setupNavCloud. That step assembles server URLs, pinned
 * keys, an application id, persistence and device info into a NavCloud, registers the holder on
 * NavCloud's event bus and creates the synchronization manager. Callers then start session
 * creation with an OAuth token. NeedConsent, AuthenticatedSession or communication-exception
 * events come back to the onEventMainThread handlers, which update preferences and notify the
 * current Callback. Most forwarding methods do nothing while mNavCloud is null, for example after
 * navCloudClose.
 */
package com.obsatro.mydrive.ttcloud.navcloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Closer;
import com.obsatro.mydrive.authentication.businessLogic.NavCloudServerAuthenticator;
import com.obsatro.mydrive.authentication.model.AuthenticationCredentials;
import com.obsatro.mydrive.commons.TTLocale;
import com.obsatro.mydrive.commons.TomTomCloudConfig;
import com.obsatro.mydrive.commons.data.UserPreferences;
import com.obsatro.mydrive.tomtomservices.BuildConfig;
import com.obsatro.mydrive.tomtomservices.R;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.navcloud.client.AuthenticatedSession;
import com.obsatro.navcloud.client.ClientConfig;
import com.obsatro.navcloud.client.DeviceInfo;
import com.obsatro.navcloud.client.NavCloudClient;
import com.obsatro.navcloud.client.NavCloudCommunicationException;
import com.obsatro.navcloud.client.NavCloudServer;
import com.obsatro.navcloud.client.PersistenceHandler;
import com.obsatro.navcloud.client.android.NavCloud;
import com.obsatro.navcloud.client.android.NeedConsent;
import com.obsatro.navcloud.client.android.NeedCredentials;
import com.obsatro.navcloud.client.android.SharedPreferencesPersistenceHandler;
import com.obsatro.navcloud.client.android.StubSessionFactory;
import com.obsatro.navcloud.client.domain.Consent;
import com.obsatro.navcloud.client.domain.OAuth;
import com.obsatro.navcloud.client.domain.PrivacyAgreement;
import com.obsatro.navcloud.client.security.NavCloudServerData;
import com.obsatro.mydrive.Preferences;

import de.greenrobot.event.EventBusException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.annotation.Nullable;

import nl.nspyre.commons.logging.Logger;

public final class NavCloudHelper {
    /**
     * Preference key set to true once a NeedConsent event has been handled.
     */
    private static final String PREF_PA_SHOWN = "pref_pa_shown";
    /**
     * Key of the boolean login flag in default shared preferences, written by setIsLoggedIn and
     * read by isLoggedIn.
     */
    public static final String PREF_NC_LOGGED_IN = "pref_navcloud_logged_in";
    /**
     * Username saved when an AuthenticatedSession arrives with a non-empty name; logout does not
     * remove it.
     */
    public static final String PREF_NC_USERNAME = "pref_nc_username";

    /**
     * Volatile so the unsynchronized first check in getInstance sees a reference that was fully
     * assigned inside the lock.
     */
    protected static volatile NavCloudHelper sInstance = null;

    private static final String TAG = NavCloudHelper.class.getCanonicalName();

    private final Context mContext;

    private final SharedPreferences mPrefs;

    /**
     * Null before setup and after navCloudClose or setNavCloud(null); the public forwarding
     * methods check it before use.
     */
    @Nullable
    private NavCloud mNavCloud = null;

    /**
     * Kept after setup so recreateNavCloud can build a fresh NavCloud with the same client,
     * persistence handler and authentication manager.
     */
    private NavCloud.Builder mNavCloudBuilder;

    // Last OAuth token handed over to NavCloud
    @Nullable
    private OAuth mOauthToken;

    /**
     * Set from the most recent NeedConsent event; createSession() reads its tag.
     */
    private PrivacyAgreement mPrivacyAgreement;

    private CloudSynchronizationManager mCloudSynchronizationManager;

    /**
     * May be null; every use checks it first. Each getInstance call replaces it.
     */
    private Callback mCallback;

    /**
     * Holds the application context rather than the one passed in, so the long-lived singleton
     * does not keep an activity alive.
     */
    private NavCloudHelper(Context context, Callback callback) {
        mContext = context.getApplicationContext();
        mCallback = callback;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Double-checked creation: the check repeats inside the lock because another thread may have
     * finished setup between the first check and taking the lock. A holder whose NavCloud or sync
     * manager is null is discarded and a new one is built and set up. Otherwise only the callback
     * is swapped, so passing null clears it.
     */
    private static NavCloudHelper getInstance(Context context, Callback callback) {
        if (shouldBeInitialized()) {
            synchronized (NavCloudHelper.class) {
                if (shouldBeInitialized()) {
                    sInstance = new NavCloudHelper(context, callback);
                    sInstance.setupNavCloud();
                }
            }
        } else {
            sInstance.mCallback = callback;
        }
        return sInstance;
    }

    /**
     * Reads the current callback under the lock and passes it back in, so getting the instance
     * this way keeps the existing callback instead of clearing it; on first creation the callback
     * is null.
     */
    public static NavCloudHelper getInstance(Context context) {
        Callback callback = null;
        synchronized (NavCloudHelper.class) {
            if (sInstance != null) {
                callback = sInstance.mCallback;
            }
        }
        return getInstance(context, callback);
    }

    public static NavCloudHelper getRealInstance(Context context) {
        Logger.d(TAG + ".getRealInstance(context): called");
        return getInstance(context);
    }

    /**
     * Locale string sent with each session creation request and also used as the consent locale.
     */
    private static String getNavCloudSelector() {
        return TTLocale.getInstance().getNCLocale();
    }

    private static boolean shouldBeInitialized() {
        return (sInstance == null) || (sInstance.mNavCloud == null) ||
                (sInstance.mCloudSynchronizationManager == null);
    }

    @Nullable
    public OAuth getOauthToken() {
        return mOauthToken;
    }

    /**
     * A null token is ignored and the previous one stays. The token identifier is also persisted
     * under the "NavCloud" key through Preferences' simple-encryption storage.
     */
    public void setOauthToken(OAuth token) {
        if (token != null) {
            mOauthToken = token;
            String tokenID = token.getToken().getIdentifier();
            Preferences.storeStringPreferenceSimpleEncryption(mContext, "NavCloud", tokenID);
        }
    }

    /**
     * Acts only when NavCloud exists; otherwise the stored login flag is left as it was. The sync
     * manager hears about the logout before the flag is cleared.
     */
    public void logout() {
        if (mNavCloud != null) {
            mNavCloud.logout();
            if (mCloudSynchronizationManager != null) {
                mCloudSynchronizationManager.onLogout();
            }
            setIsLoggedIn(false);
        }
    }

    /**
     * Throws an IOException instead of skipping quietly, unlike the OAuth overload, so the caller
     * learns that the token arrived before setup finished.
     */
    public void startNavCloudSessionCreation(AuthenticationCredentials credentialsWithToken) throws IOException, ClassNotFoundException {
        if (mNavCloud == null) {
            // make sure that mNavCloud is not null
            Logger.e("NavCloud is not initialized on time to process NavCloud received authentication token");
            throw new IOException("NavCloud is not initialized on time to process NavCloud received authentication token");
        }
        startNavCloudSessionCreation(credentialsWithToken, mNavCloud);
    }

    /**
     * Records the token even when NavCloud is null, so getOauthToken returns it either way.
     */
    public void startNavCloudSessionCreation(OAuth oAuthtoken) {
        Logger.d("NC Nav Cloud Session Creation triggered with oAuthtoken");
        mOauthToken = oAuthtoken;
        String selector = getNavCloudSelector();
        // Nothing starts while NavCloud is not set up, for example after navCloudClose. Java
        // assertions are off unless enabled at runtime, so the token check usually does nothing.
        assert mOauthToken != null;
        if (mNavCloud != null) {
            mNavCloud.startSessionCreation(mOauthToken, selector);
        }
    }

    @Nullable
    public NavCloud getNavCloud() {
        return mNavCloud;
    }

    /**
     * Passing null makes shouldBeInitialized true, so the next getInstance call builds a new
     * holder.
     */
    public void setNavCloud(@Nullable NavCloud navCloud) {
        mNavCloud = navCloud;
    }

    /**
     * Registration errors from the event bus, such as registering an object that is already
     * registered, are swallowed.
     */
    public void registerStickyListener(Object listener) {
        if (mNavCloud != null) {
            try {
                mNavCloud.getEventBus().registerSticky(listener);
            } catch (EventBusException e) {
                // ignored
            }
        }
    }

    public void unregister(Object listener) {
        if (mNavCloud != null) {
            mNavCloud.getEventBus().unregister(listener);
        }
    }

    public void createSession(Consent consent) {
        Logger.d("createSession");
        if (mNavCloud != null) {
            mNavCloud.createSession(consent);
        }
    }

    public void navCloudPrivacyAgreementRejected(PrivacyAgreement privacyAgreement) {
        Logger.d("navCloudPrivacyAgreementRejected");
        if (mNavCloud != null) {
            mNavCloud.privacyAgreementRejected(privacyAgreement);
        }
    }

    /**
     * De-initializes NavCloud.
     */
    public void navCloudClose() {
        // Clearing the field makes shouldBeInitialized true, so the next getInstance call creates
        // a new holder and a new NavCloud.
        if (mNavCloud != null) {
            mNavCloud.close();
            mNavCloud = null;
        }
    }

    public void setIsLoggedIn(boolean isLoggedIn) {
        Logger.d("setIsLoggedIn: isLoggedIn: " + isLoggedIn);
        if (mPrefs != null) {
            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so isLoggedIn sees the new value immediately.
            mPrefs.edit().putBoolean(PREF_NC_LOGGED_IN, isLoggedIn).apply();
        }
    }

    public boolean isLoggedIn() {
        boolean isLoggedIn = mPrefs.getBoolean(PREF_NC_LOGGED_IN, false);
        Logger.d("isLoggedIn?: " + isLoggedIn);
        return isLoggedIn;
    }

    public CloudSynchronizationManager getCloudSynchronizationManager() {
        return mCloudSynchronizationManager;
    }

    // UI handling callbacks - start

    @SuppressWarnings("unused")
    public void onEventMainThread(NeedCredentials needCredentials) {
        Logger.d("onEventMainThread: needCredentials: " + needCredentials);
        // Not a task of this handler
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(NeedConsent needConsent) {
        // Consent is given automatically: the agreement is kept, createSession() sends a Consent
        // with its tag, and the agreement body is saved to user preferences. The login flag is
        // cleared first, so isLoggedIn reports false until an AuthenticatedSession event arrives.
        Logger.d("onEventMainThread needConsent: " + needConsent);
        setIsLoggedIn(false);

        PrivacyAgreement privacyAgreement = needConsent.getPrivacyAgreement();
        // Must come before createSession(), which reads mPrivacyAgreement's tag.
        setPrivacyAgreement(privacyAgreement);
        createSession();
        UserPreferences preferences = UserPreferences.getInstance(mContext);
        preferences.setPrivacyAgreement(privacyAgreement.getBody());
        if (mPrefs != null) {
            mPrefs.edit().putBoolean(PREF_PA_SHOWN, true).apply();
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(AuthenticatedSession authenticatedSession) {
        // Sets the login flag and username, notifies the callback, then sends a local
        // "NAV_CLOUD_SESSION" broadcast that stays within this app process.
        Logger.d("onEventMainThread: NavCloud session successfully authenticated." + authenticatedSession);
        setIsLoggedInAs(authenticatedSession.getUsername());
        if (mCallback != null) {
            mCallback.onNavCloudConsentAccepted();
        }

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                new Intent("NAV_CLOUD_SESSION"));
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(NavCloudCommunicationException exception) {
        // Every communication exception is reported as a connection error;
        // onNavCloudLoginFailedInvalidCredentials is not called anywhere in this class.
        Logger.d("onEventMainThread: exception: " + exception);
        if (mCallback != null) {
            mCallback.onNavCloudLoginFailedConnectionError();
        }
    }
// UI handling callbacks - end

    private void setPrivacyAgreement(PrivacyAgreement privacyAgreement) {
        mPrivacyAgreement = privacyAgreement;
    }

    private void createSession() {
        // mPrivacyAgreement must be set first, or getTag() throws a NullPointerException.
        Consent consent = new Consent(TTLocale.getInstance().getNCLocale(), mPrivacyAgreement.getTag());
        Logger.d("createSession");
        if (mNavCloud != null) {
            mNavCloud.createSession(consent);
        }
    }

    private void setIsLoggedInAs(String username) {
        // A blank name is only logged; the login flag and the stored username stay as they were.
        if (TextUtils.isEmpty(username)) {
            Logger.e("Got blank user name as logged in one");
        } else {
            setIsLoggedIn(true);
            // Store the name of the logged in user
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            prefs.edit().putString(PREF_NC_USERNAME, username).apply();
        }
    }

    /**
     * Called only from getInstance inside the lock, after sInstance has been assigned, which the
     * sticky registration below relies on. Does nothing when NavCloud already exists.
     */
    private void setupNavCloud() {
        Logger.d("setupNavCloud");
        if (mNavCloud == null) {
            String navcloudApplicationId = mContext.getString(R.string.tt_navcloud_application_id);
            PersistenceHandler persistenceHandler = new SharedPreferencesPersistenceHandler(PreferenceManager.getDefaultSharedPreferences(mContext));
            NavCloudClient navCloudClient;
            URL navcloudServerUrl = null;
            String serverAddress = mContext.getString(R.string.navcloud_server_url);
            try {
                navcloudServerUrl = new URL(serverAddress);
            } catch (MalformedURLException e ) {
                // The URL stays null and setup goes on, so createNavCloudServer receives null for
                // this address.
                Logger.e("setupNavCloud: couldn't create URL instance for navcloud server url " + serverAddress);
            }
            URL navcloudStreamingUrl = null;
            String streamingAddress = mContext.getString(R.string.navcloud_streaming_url);
            try {
                navcloudStreamingUrl = new URL(streamingAddress);
            } catch (MalformedURLException e ) {
                Logger.e("setupNavCloud: couldn't create URL instance for navcloud streaming url " + streamingAddress);
            }
            // Copies the set of pinned public keys into an array sized exactly to the set.
            X509EncodedKeySpec[] pinnedAuthorities = NavCloudServerData.DEFAULT_NAVCLOUD_PINS.toArray(new X509EncodedKeySpec[NavCloudServerData.DEFAULT_NAVCLOUD_PINS.size()]);
            final NavCloudServer navCloudServer = NavCloudServer.createNavCloudServer(navcloudServerUrl,
                    navcloudStreamingUrl,
                    pinnedAuthorities);
            // A plain client config with only the application id, unlike the secure config with a
            // loaded certificate in setupNavCloudRealBackend.
            navCloudClient = navCloudServer.createClient(ClientConfig.plain(navcloudApplicationId));

            mNavCloudBuilder = new NavCloud.Builder(mContext, navCloudClient, persistenceHandler);
            mNavCloudBuilder.setAuthenticationManager(NavCloudServerAuthenticator.getAuthenticationManager());
            DeviceInfo deviceInfo = new DeviceInfo(mContext.getString(R.string.aivi_headunit_id),
                    mContext.getString(R.string.aivi_headunit_name));
            mNavCloudBuilder.setDeviceInfo(deviceInfo);

            mNavCloud = mNavCloudBuilder.build();
            // Registers this helper so its onEventMainThread handlers receive NavCloud events;
            // sticky registration also delivers the latest already-posted event of each type right
            // away.
            sInstance.registerStickyListener(sInstance);
            stubSessionFactoryForEspresso();

            // Created last; until this assignment shouldBeInitialized still reports true.
            mCloudSynchronizationManager = new CloudSynchronizationManager(mContext.getApplicationContext());
        }
    }

    @SuppressWarnings("unused")
    private void setupNavCloudRealBackend() throws RuntimeException {
        Logger.d(TAG + ".setupNavCloudRealBackend(): called");
        if (mNavCloud == null) {
            Logger.d(TAG + ".setupNavCloudRealBackend(): called");

            try {
                ImmutableSet<X509EncodedKeySpec> pins = NavCloudServerData.DEFAULT_NAVCLOUD_PINS;

                Logger.d(TAG + ".createNavCloudServer(): called for Production");

                final NavCloudServer navCloudServer = NavCloudServer.createNavCloudServer(
                        TomTomCloudConfig.TT_CLOUD_CFG_PROD_NC_SERVER_URL,
                        TomTomCloudConfig.TT_CLOUD_CFG_PROD_NC_STREAMING_URL,
                        pins.toArray(new X509EncodedKeySpec[pins.size()]));
                String navcloudApplicationId = mContext.getString(R.string.tt_navcloud_application_id);
                NavCloudClient navCloudClient = navCloudServer.createClient(
                        ClientConfig.secure(navcloudApplicationId, loadCertificate()));
                PersistenceHandler persistenceHandler = new SharedPreferencesPersistenceHandler(
                        PreferenceManager.getDefaultSharedPreferences(mContext));


                Preconditions.checkNotNull(navCloudClient, "NavCloudClient is null");
                Preconditions.checkNotNull(persistenceHandler, "NavCloud persistence handler is null");

                mNavCloudBuilder = new NavCloud.Builder(mContext, navCloudClient, persistenceHandler);
                mNavCloudBuilder.setAuthenticationManager(NavCloudServerAuthenticator.getAuthenticationManager());

                mNavCloud = mNavCloudBuilder.build();
                sInstance.registerStickyListener(sInstance);
                stubSessionFactoryForEspresso();

                mCloudSynchronizationManager = new CloudSynchronizationManager(mContext.getApplicationContext());
            } catch (CertificateException e) {
                Logger.e("Invalid NavCloud certificate: " + e.getMessage());
            } catch (IOException e) {
                Logger.e("Cannot load NavCloud certificate: " + e.getMessage());
            }
        }
    }

    @SuppressWarnings("unused")
    private void recreateNavCloud() {
        // Replaces mNavCloud with a new build from the saved builder and registers the helper on
        // the new event bus; does nothing until setupNavCloud has created the builder.
        if (mNavCloudBuilder != null) {
            if (mNavCloud != null) {
                mNavCloud = null;
            }
            mNavCloud = mNavCloudBuilder.build();
            sInstance.registerStickyListener(sInstance);
            stubSessionFactoryForEspresso();
        }
    }

    private void stubSessionFactoryForEspresso() {
        Logger.d(TAG + ".stubSessionFactoryForEspresso(): build Type = " + BuildConfig.BUILD_TYPE);
        // BUILD_TYPE is "release" here, so the stub is never applied in this build.
        if (BuildConfig.BUILD_TYPE.equals("espresso")) {
            StubSessionFactory.stub(mNavCloud);
        }
    }

    private Certificate loadCertificate() throws CertificateException, IOException {
        Logger.d("loadCertificate");
        // The factory is created outside the try, so an unknown certificate type throws
        // CertificateException without touching the resource stream.
        CertificateFactory cf = CertificateFactory.getInstance("X509");

        // Closer closes the registered resource stream in finally whether parsing succeeds or
        // fails. rethrow passes IOException, runtime exceptions and errors through unchanged and
        // wraps other checked exceptions, such as CertificateException, in a RuntimeException.
        Closer closer = Closer.create();
        try {
            InputStream certificateStream = closer.register(mContext.getResources().openRawResource(
                    R.raw.tomtom_ona_prod));
            return cf.generateCertificate(certificateStream);
        } catch (Throwable e) {
            throw closer.rethrow(e);
        } finally {
            closer.close();
        }
    }

    /**
     * Shared by the public overload after its null check; keeps the token from the credentials so
     * getOauthToken returns it, then starts session creation with the current locale selector.
     */
    private void startNavCloudSessionCreation(@NonNull AuthenticationCredentials credentialsWithToken,
                                              @NonNull NavCloud navCloud) throws IOException, ClassNotFoundException {
        Logger.d("NC login->startNavCloudSessionCreation with credentials");
        OAuth oAuthCredentials = credentialsWithToken.getNavCloudOauthToken();
        mOauthToken = oAuthCredentials;
        String selector = getNavCloudSelector();
        navCloud.startSessionCreation(oAuthCredentials, selector);
    }

    /**
     * Callback, to be applied for caller activities.
     */
    public interface Callback {
        /**
         * Called after an AuthenticatedSession event, before the local broadcast.
         */
        void onNavCloudConsentAccepted();

        void onNavCloudLoginFailedInvalidCredentials();

        /**
         * Called for each NavCloudCommunicationException event the helper receives.
         */
        void onNavCloudLoginFailedConnectionError();
    }
}
