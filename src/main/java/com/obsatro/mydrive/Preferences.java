/*
 * Static helpers over the default SharedPreferences, each working on the key it is given. Only the
 * string helper changes the value before storing it.
 */
package com.obsatro.mydrive;

import android.content.Context;
import android.preference.PreferenceManager;

import com.obsatro.mydrive.authentication.MyDriveEncryption;

/**
 * The app's settings in its default SharedPreferences.
 */
public final class Preferences {
    private Preferences() {
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void storeBooleanPreference(Context context, String key, boolean value) {
        // apply writes to disk asynchronously. getBooleanPreference sees the new value at once
        // from memory, but the disk write may lag.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    /** Stores the value encrypted with the app's own key (see MyDriveEncryption). */
    public static void storeStringPreferenceSimpleEncryption(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, MyDriveEncryption.getEncryptedPassword(context, value)).apply();
    }
}
