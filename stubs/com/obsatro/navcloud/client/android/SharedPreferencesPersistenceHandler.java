/*
 * Stand-in for the cloud client library (outside code that cannot be had): keeps the client's
 * data in the SharedPreferences it is given, under keys of its own.
 */
package com.obsatro.navcloud.client.android;

import android.content.SharedPreferences;

import com.obsatro.navcloud.client.PersistenceHandler;

public class SharedPreferencesPersistenceHandler implements PersistenceHandler {
    private static final String PREFIX = "navcloud.";
    private final SharedPreferences mPreferences;

    public SharedPreferencesPersistenceHandler(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    @Override
    public void store(String key, String value) {
        mPreferences.edit().putString(PREFIX + key, value).apply();
    }

    @Override
    public String load(String key) {
        return mPreferences.getString(PREFIX + key, null);
    }

    @Override
    public void remove(String key) {
        mPreferences.edit().remove(PREFIX + key).apply();
    }
}
