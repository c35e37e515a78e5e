/*
 * Routes a launch to the next screen: startNextActivity opens the privacy agreement screen until
 * the agreement preference is true, otherwise the main screen, and finishes this activity without
 * a transition. The started intent carries map extras parsed from an incoming geo or map link,
 * plus all extras of an intent that came from a notification. mGeoIntentConsumed lets the link's
 * extras go out once per incoming intent; it is saved with instance state and reset by
 * onNewIntent. Static idling listeners, registered from outside, are counted in onResume and
 * onPause, and when geo extras are added.
 */
package com.obsatro.mydrive.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.obsatro.commons.IdlingResourceListener;
import com.obsatro.mydrive.GeoParser;
import com.obsatro.mydrive.GeoParserFactory;
import com.obsatro.mydrive.Preferences;
import com.obsatro.mydrive.commons.Constants;
import com.obsatro.mydrive.commons.Defrobnication;
import com.obsatro.mydrive.gui.model.MyDriveAuthenticatorController;
import com.obsatro.mydrive.trafficviewer.gui.DefaultCenterLocation;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import nl.nspyre.commons.logging.Log;
import nl.nspyre.commons.logging.Logger;

@Log(tag = "SplashScreenActivity")
public class SplashScreenActivityBase extends Activity {

    /**
     * Static, so one registration applies to every instance of this activity; both start absent
     * and are set only through the register methods below.
     */
    private static Optional<IdlingResourceListener> sGeoIntentIdlingResourceListener = Optional.absent();
    private static Optional<IdlingResourceListener> sSplashScreenIdlingResourceListener = Optional.absent();
    private static final String STATE_GEO_INTENT_CONSUMED = "geo_intent_consumed";
    private Disposable mSubscription = new CompositeDisposable();
    /**
     * True once the current intent's geo extras have been forwarded; false for a fresh activity
     * and again after onNewIntent.
     */
    private boolean mGeoIntentConsumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means a fresh start, so the flag keeps its false default; after recreation
        // the saved value stops the same link from being imported a second time.
        if (savedInstanceState != null) {
            mGeoIntentConsumed = savedInstanceState.getBoolean(STATE_GEO_INTENT_CONSUMED);
        }

        // Runs on every creation, including recreation after a configuration change.
        DefaultCenterLocation.INSTANCE.initCenterLocation(getApplicationContext(), Defrobnication.getGeocodeKey());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent must return the new intent, because getGeoIntentData and
        // addNotificationIntentExtras read it when the next screen is started.
        setIntent(intent);
        Logger.d("onNewIntent");
        // A new intent may carry a new link, so its geo extras must be forwarded again.
        mGeoIntentConsumed = false;
    }

    @Override
    protected void onResume() {
        // Incremented before super.onResume and decremented in onPause, so the listener counts
        // this screen as busy while it is resumed.
        if (sSplashScreenIdlingResourceListener.isPresent()) {
            sSplashScreenIdlingResourceListener.get().increment();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSubscription != null) {
            mSubscription.dispose();
        }
        if (sSplashScreenIdlingResourceListener.isPresent()) {
            sSplashScreenIdlingResourceListener.get().decrement();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the authentication controller's request caches each time this activity is
        // destroyed.
        MyDriveAuthenticatorController.invalidateRequestAuthenticationCaches();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean(STATE_GEO_INTENT_CONSUMED, mGeoIntentConsumed);
    }

    protected void startNextActivity() {
        Logger.d("startNextActivity()");
        // A missing preference reads as false, so a first launch goes to the agreement screen.
        if (!isPrivacyAgreementApproved()) {
            startActivity(PrivacyAgreementActivity.class);
        } else {
            startActivity(MainActivity.class);
        }
    }

    private void startActivity(final Class<?> nextScreenClass) {
        Intent nextScreenIntent = new Intent(this, nextScreenClass);
        nextScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Geo extras go in before the notification extras; putExtras replaces keys that already
        // exist, so a notification extra with the same key wins.
        addGeoIntentExtras(nextScreenIntent);
        addNotificationIntentExtras(nextScreenIntent);
        startActivity(nextScreenIntent);
        // Finishing takes the splash screen off the back stack, so pressing back on the next
        // screen does not return here.
        finish();

        // remove activity transition animation
        overridePendingTransition(0, 0);
    }

    private boolean isPrivacyAgreementApproved() {
        return Preferences.getBooleanPreference(getApplicationContext(),
            "pref_privacy_agreement_state", false);
    }

    public static void registersGeoIntentIdleResourceListener(final IdlingResourceListener idlingResourceListener) {
        // Passing null unregisters, because fromNullable turns null into absent.
        sGeoIntentIdlingResourceListener = Optional.fromNullable(idlingResourceListener);
    }

    public static void registersSplashScreenIdleResourceListener(final IdlingResourceListener idlingResourceListener) {
        sSplashScreenIdlingResourceListener = Optional.fromNullable(idlingResourceListener);
    }

    private String getGeoIntentData() {
        String geoString = null;
        final Intent intent = getIntent();

        // Returns null when there is no intent, no scheme, or a scheme not in
        // GeoParser.SUPPORTED_SCHEMAS; otherwise the whole data string with percent escapes
        // decoded, e.g. %20 becomes a space.
        if (intent != null && intent.getScheme() != null) {

            final String scheme = intent.getScheme();

            if (GeoParser.SUPPORTED_SCHEMAS.contains(scheme)) {
                geoString = Uri.decode(intent.getDataString());
            }
        }
        return geoString;
    }

    private void addGeoIntentExtras(final Intent goToMapFromSplashScreenIntent) {
        final String geoOrMapUrl = getGeoIntentData();

        //check if geo intent was consumed, do not insert extras. Otherwise user is redirected
        //to import location each time after return from intent flow
        if (geoOrMapUrl != null && !mGeoIntentConsumed) {

            mGeoIntentConsumed = true;

            Logger.i("Intent contains geo data " + geoOrMapUrl);

            goToMapFromSplashScreenIntent.putExtra("import_location_flow", true);

            // Example: a result with a query but no coordinates yields import_location_flow and
            // search, plus the label if present; with neither coordinates nor query the label is
            // never checked and only wrong_center_location is added.
            final GeoParser result = GeoParserFactory.create(geoOrMapUrl);

            if (result.containsCoordinates() || result.containsQuery()) {

                if (result.containsCoordinates()) {
                    goToMapFromSplashScreenIntent.putExtra("center_location_lat", result.getCoordinates().getLat());
                    goToMapFromSplashScreenIntent.putExtra("center_location_lon", result.getCoordinates().getLon());
                }

                if (result.containsQuery()) {
                    goToMapFromSplashScreenIntent.putExtra("search", result.getQuery());
                }

                if (result.containsLabel()) {
                    goToMapFromSplashScreenIntent.putExtra("center_location_label", result.getLabel());
                }
            } else {
                goToMapFromSplashScreenIntent.putExtra("wrong_center_location", true);
            }

            // Decremented only on this path, when a link's extras are actually added.
            if (sGeoIntentIdlingResourceListener.isPresent()) {
                sGeoIntentIdlingResourceListener.get().decrement();
            }
        }
    }

    private void addNotificationIntentExtras(final Intent goToMapFromSplashScreenIntent) {
        // Only the presence of the key is tested; when it is present, every extra of the incoming
        // intent is copied, not just the notification marker.
        if (getIntent().hasExtra(Constants.STARTED_FROM_NOTIFICATION)) {
            goToMapFromSplashScreenIntent.putExtras(getIntent().getExtras());
        }
    }
}
