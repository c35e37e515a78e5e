/*
 * Exercises the UserPreferences singleton: setters notify subscribers, stored values outlive a
 * reset of the cached instance, and the default distance unit follows the JVM default locale. Each
 * test starts and ends with resetForTests, so the next getInstance builds a fresh instance.
 */
package com.obsatro.mydrive.commons.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is captured when the test object is built, before a test changes the locale, so
     * tearDown can put it back.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @Before
    public void setUp() {
        UserPreferences.resetForTests();
    }

    @After
    public void tearDown() {
        Locale.setDefault(defaultLocale);
        UserPreferences.resetForTests();
    }

    @Test
    public void keepsValuesAcrossNewInstanceAndNotifies() {
        UserPreferences preferences = UserPreferences.getInstance(context);
        List<String> changes = new ArrayList<>();
        preferences.subscribeForChanges(() -> changes.add("changed"));
        preferences.setDistanceUnit(UserPreferences.DistanceUnit.MILES_YARDS);
        preferences.setConnectivityType(UserPreferences.ConnectivityType.WIFI);
        // There is one notification for each of the two setter calls.
        assertEquals(2, changes.size());

        // Dropping the cached instance makes getInstance build a new one, and that new instance
        // must read both stored values back.
        UserPreferences.resetForTests();
        UserPreferences reloaded = UserPreferences.getInstance(context);
        assertEquals(UserPreferences.DistanceUnit.MILES_YARDS, reloaded.getDistanceUnit());
        assertEquals(UserPreferences.ConnectivityType.WIFI, reloaded.getConnectivityType());
        // Once built, the same instance is handed out again on later calls.
        assertSame(reloaded, UserPreferences.getInstance(context));
    }

    @Test
    public void defaultsFollowTheLocale() {
        Locale.setDefault(Locale.US);
        assertEquals(UserPreferences.DistanceUnit.MILES_FEET, UserPreferences.getInstance(context).getDistanceUnit());
        assertEquals(UserPreferences.ConnectivityType.BLUETOOTH, UserPreferences.getInstance(context).getConnectivityType());
        // The cached instance is reset between locales so that each assertion reads the defaults
        // of a newly built instance: US expects MILES_FEET, UK expects MILES_YARDS and GERMANY
        // expects KILOMETERS.
        UserPreferences.resetForTests();
        Locale.setDefault(Locale.UK);
        assertEquals(UserPreferences.DistanceUnit.MILES_YARDS, UserPreferences.getInstance(context).getDistanceUnit());
        UserPreferences.resetForTests();
        Locale.setDefault(Locale.GERMANY);
        assertEquals(UserPreferences.DistanceUnit.KILOMETERS, UserPreferences.getInstance(context).getDistanceUnit());
    }
}
