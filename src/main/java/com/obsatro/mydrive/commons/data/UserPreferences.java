package com.obsatro.mydrive.commons.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.Lists;
import com.obsatro.mydrive.commons.CommonConstants;

import java.util.List;
import java.util.Locale;

/**
 * Allows for simple access to user preferences represented in a number
 * of primitive types.
 * <p>The preferences are stored in memory and written immediately to shared preferences
 * at each individual preference write action.</p>
 */
public final class UserPreferences {
    // static constants
    private static final int SHARED_PREFS_MODE = Context.MODE_PRIVATE;

    private static final ConnectivityType CONNECTIVITY_AVAILABLE_INITIAL_VALUE = ConnectivityType.BLUETOOTH;

    /**
     * Both enum preferences are stored by ordinal. Reordering or inserting constants in
     * DistanceUnit or ConnectivityType changes what an already stored int means.
     */
    private static final String CONNECTIVITY_AVAILABLE_KEY = "isConnectivityType";
    private static final String DISTANCE_UNIT_KEY = "isDistanceUnit";
    private static final String PRI_COUNTRY_CODE = "PRI";
    private static final String USA_COUNTRY_CODE = "USA";
    private static final String GBR_COUNTRY_CODE = "GBR";
    private static final String PRIVACY_AGREEMENT_INITIAL_VALUE = "";


    // static members
    private static UserPreferences mInstance = null;

    // members
    private final SharedPreferences mPrefs;
    private final List<DataChangedListener> mListeners = Lists.newLinkedList();

    // in-memory variables
    private ConnectivityType mConnectivityType;
    private DistanceUnit mDistanceUnit;
    private String mPrivacyAgreementText;


    /**
     * Loads the stored values into memory once. After that the getters return these fields without
     * reading SharedPreferences.
     */
    private UserPreferences(final Context context) {
        this.mPrefs = context.getSharedPreferences(CommonConstants.USER_SHARED_PREFS_NAME, SHARED_PREFS_MODE);
        this.read();
    }

    /**
     * Set user agreement to privacy preference
     * @param text - Privacy agreement text
     */
    public void setPrivacyAgreement(String text) {
        this.mPrivacyAgreementText = text;
        // Null or empty text only changes the in-memory field. Nothing is persisted and listeners
        // are not notified.
        if (this.mPrivacyAgreementText != null && !this.mPrivacyAgreementText.isEmpty()) {
            this.write();
        }
    }

    /**
     * Clear privacy agreement state
     */
    public void clearPrivacyAgreement() {
        this.mPrivacyAgreementText = null;
        // Removes only this key and does not go through write(), so listeners are not notified.
        this.mPrefs.edit().remove(CommonConstants.PRIVACY_AGREEMENT_KEY).apply();
    }

    public String getPrivacyAgreementText() {
        return this.mPrivacyAgreementText;
    }

    /**
     * Checks if the user has accepted the contract
     */
    public boolean hasPrivacyAgreement() {
        // Null and empty count the same here. After a write with null text, read() puts back the
        // empty default.
        return this.mPrivacyAgreementText != null && !this.mPrivacyAgreementText.isEmpty();
    }

    /**
     * Read preferences from the SharedPreferences instance.
     */
    private void read() {
        // connectivity preference
        this.mConnectivityType = ConnectivityType.values()[this.mPrefs.getInt(CONNECTIVITY_AVAILABLE_KEY, CONNECTIVITY_AVAILABLE_INITIAL_VALUE.ordinal())];

        // unit preference
        this.mDistanceUnit = DistanceUnit.values()[this.mPrefs.getInt(DISTANCE_UNIT_KEY, inferDefaultDistanceUnitByLocale().ordinal())];

        // A missing key gives the empty default, never null.
        this.mPrivacyAgreementText = this.mPrefs.getString(CommonConstants.PRIVACY_AGREEMENT_KEY, PRIVACY_AGREEMENT_INITIAL_VALUE);
    }

    /**
     * Set the available connectivity type.
     * @param type connectivity type.
     */
    public void setConnectivityType(final ConnectivityType type) {
        this.mConnectivityType = type;
        this.write();
    }

    public ConnectivityType getConnectivityType() {
        return this.mConnectivityType;
    }

    public boolean isBluetoothEnabled() {
        return this.mConnectivityType == ConnectivityType.BLUETOOTH;
    }

    public boolean isWifiEnabled() {
        return this.mConnectivityType == ConnectivityType.WIFI;
    }

    /**
     * Saves the preferred distance unit to the SharedPreferences.
     * @param unit a DistanceUnit.
     */
    public void setDistanceUnit(final DistanceUnit unit) {
        this.mDistanceUnit = unit;
        write();
    }

    /**
     * By default, miles should be returned for USA and Puerto Rico, miles_yards for UK and km for rest of the world.
     * In case a value is already set, it will not be overwritten.
     */
    private static DistanceUnit inferDefaultDistanceUnitByLocale() {
        // Example: a default locale of en_US gives USA and MILES_FEET, en_GB gives GBR and
        // MILES_YARDS, and de_DE falls through to KILOMETERS.
        final String iso3Country = Locale.getDefault().getISO3Country();
        switch (iso3Country) {
            case USA_COUNTRY_CODE:
            case PRI_COUNTRY_CODE:
                return DistanceUnit.MILES_FEET;
            case GBR_COUNTRY_CODE:
                return DistanceUnit.MILES_YARDS;
            default:
                return DistanceUnit.KILOMETERS;
        }
    }

    /**
     * @return A DistanceUnit indicating the chosen system for displaying distance units (DistanceUnit).
     */
    public DistanceUnit getDistanceUnit() {
        return this.mDistanceUnit;
    }

    public boolean isDistanceUnitKilometers() {
        return this.mDistanceUnit == DistanceUnit.KILOMETERS;
    }

    public boolean isDistanceUnitMilesYards() {
        return this.mDistanceUnit == DistanceUnit.MILES_YARDS;
    }

    public boolean isDistanceUnitMilesFeet() {
        return this.mDistanceUnit == DistanceUnit.MILES_FEET;
    }

    /**
     * Writes all preferences to the shared preferences object, in one request.
     */
    private synchronized void write() {
        // put all values in the preferences object
        final SharedPreferences.Editor editor = this.mPrefs.edit()
                .clear();
        // A stored ordinal outside the current enum range makes read() throw
        // ArrayIndexOutOfBoundsException.
        editor.putInt(CONNECTIVITY_AVAILABLE_KEY, this.mConnectivityType.ordinal());
        editor.putInt(DISTANCE_UNIT_KEY, this.mDistanceUnit.ordinal());
        // A null text removes the key in this edit, the same as not writing it.
        editor.putString(CommonConstants.PRIVACY_AGREEMENT_KEY, this.mPrivacyAgreementText);
        editor.apply();

        // Listeners run before read(). They see the values just assigned, such as a null text that
        // read() will turn into an empty string.
        for (final DataChangedListener listener : this.mListeners) {
            listener.dataChanged();
        }

        // apply() updates the in-memory SharedPreferences map at once, so this reload sees the
        // values just written.
        this.read();
    }

    /**
     * Get the preference manager instance.
     * @param context To open a connection with the SharedPreferences api.
     * @return A UserPreferences instance.
     */
    public static synchronized UserPreferences getInstance(final Context context) {
        // The context is used only on the first call. Later calls return the existing instance,
        // whatever context they pass.
        if (mInstance == null) {
            mInstance = new UserPreferences(context);
        }
        return mInstance;
    }

    /**
     * Resets the singleton instance.
     * This method will cause the next call to #getInstance to retrieve a new instance.
     */
    public static synchronized void resetForTests() {
        // References already handed out keep the old instance. Only later getInstance calls build
        // a new one, which re-reads storage.
        mInstance = null;
    }

    public synchronized void subscribeForChanges(final DataChangedListener listener) {
        this.mListeners.add(listener);
    }

    public synchronized void unsubscribeFromChanges(final DataChangedListener listener) {
        this.mListeners.remove(listener);
    }

    // <editor-fold> - Enums representing possible values for each preference.

    /**
     * Enum representing the possible distance units used by the app.
     */
    public enum DistanceUnit {
        KILOMETERS, MILES_YARDS, MILES_FEET
    }

    public enum ConnectivityType {
        BLUETOOTH, WIFI, OFF
    }
    // </editor-fold>

    public interface DataChangedListener {
        void dataChanged();
    }

}
