/*
 * Runs UnitFormatHelper.getDistanceForUserPreference under Robolectric for each distance unit. The
 * unit is set on the shared UserPreferences instance before every call, and that instance is reset
 * after each test. The expected strings fix the rounding and the points where each setting
 * switches from its small unit to its large one.
 */
package com.obsatro.mydrive.commons;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.obsatro.mydrive.commons.data.UserPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitFormatHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        UserPreferences.resetForTests();
    }

    /**
     * The helper reads the unit from UserPreferences, so the unit must be set before formatting.
     */
    private String format(UserPreferences.DistanceUnit unit, int meters) {
        UserPreferences.getInstance(context).setDistanceUnit(unit);
        return UnitFormatHelper.getDistanceForUserPreference(context, meters);
    }

    @Test
    public void kilometresBands() {
        assertEquals("7 m", format(UserPreferences.DistanceUnit.KILOMETERS, 7));
        assertEquals("130 m", format(UserPreferences.DistanceUnit.KILOMETERS, 123));
        // 950 m stays in metres as "1000 m" instead of turning into a kilometre value, and 10999 m
        // is shown in whole kilometres.
        assertEquals("1000 m", format(UserPreferences.DistanceUnit.KILOMETERS, 950));
        assertEquals("2.3 km", format(UserPreferences.DistanceUnit.KILOMETERS, 2345));
        assertEquals("10 km", format(UserPreferences.DistanceUnit.KILOMETERS, 10999));
    }

    @Test
    public void milesWithYardsBands() {
        assertEquals("110 yd", format(UserPreferences.DistanceUnit.MILES_YARDS, 100));
        assertEquals("900 yd", format(UserPreferences.DistanceUnit.MILES_YARDS, 750));
        // Between 750 m and 780 m the yard display gives way to a half-mile fraction sign.
        assertEquals("\u00BD mi", format(UserPreferences.DistanceUnit.MILES_YARDS, 780));
        assertEquals("12 mi", format(UserPreferences.DistanceUnit.MILES_YARDS, 18000));
    }

    @Test
    public void milesWithFeetBands() {
        assertEquals("330 ft", format(UserPreferences.DistanceUnit.MILES_FEET, 100));
        assertEquals("\u00BE mi", format(UserPreferences.DistanceUnit.MILES_FEET, 915));
        assertEquals("4 mi", format(UserPreferences.DistanceUnit.MILES_FEET, 6096));
        assertEquals("1 mi", format(UserPreferences.DistanceUnit.MILES_FEET, 1600));
    }
}
