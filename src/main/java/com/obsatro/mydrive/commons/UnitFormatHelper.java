/*
 * Turns raw route values into display strings: ISO date-time strings become a system-formatted
 * arrival time or an arrival date prefix, and an integer distance in meters becomes a localized
 * distance string in the user's chosen unit. The distance path runs from
 * getDistanceForUserPreference, which reads the unit from UserPreferences, through
 * getDistanceForCustomaryUnit, which picks the miles-and-feet, miles-and-yards or metric
 * formatter. That formatter hands off to one step helper, which rounds the value to a granularity
 * based on its size. Mile values under ten are rounded up to quarter or half miles and rendered
 * through convertResultToFraction with Unicode fraction characters. Each number is inserted into a
 * string resource, so the unit label comes from the app's resources, and the class holds no state.
 */
package com.obsatro.mydrive.commons;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.obsatro.mydrive.commons.data.UserPreferences;

import java.text.DecimalFormat;
import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Helper to manage conversion of unit for given {@link com.obsatro.mydrive.commons.data.
 * UserPreferences.DistanceUnit DistanceUnit}
 */
public final class UnitFormatHelper {

    /**
     * Conversion factors applied to the meter input; each product is truncated with intValue, so
     * 10 m gives 10 yards (10.936 truncated).
     */
    private static final double METER_TO_YARD_RATIO = 1.0936133;
    private static final double METER_TO_FEET_RATIO = 3.2808399;
    /**
     * Miles expressed in the smaller unit; the quarter and half values are the bucket sizes the
     * quarter- and half-mile helpers divide by.
     */
    private static final double ONE_MILE_YARD = 1760;
    private static final double ONE_MILE_FEET = 5280;
    private static final double HALF_MILE_YARD = ONE_MILE_YARD / 2;
    private static final double HALF_MILE_FEET = ONE_MILE_FEET / 2;
    private static final double QUARTER_MILE_YARD = ONE_MILE_YARD / 4;
    private static final double QUARTER_MILE_FEET = ONE_MILE_FEET / 4;
    /**
     * Only used to pick the mile range; the product is truncated, so 4827 m (2.9993 mi) still
     * counts as under 3 miles.
     */
    private static final double METER_TO_MILE_RATIO = 0.000621371192;
    private static final String UNICODE_ONE_HALF = "\u00BD";
    private static final String UNICODE_THREE_QUARTERS = "\u00BE";
    private static final String UNICODE_ONE_QUARTER = "\u00BC";
    /**
     * Keeps at most one decimal and drops a trailing zero, so 1.0 km prints as 1 and 1.5 km as
     * 1.5.
     */
    private static final String DECIMAL_FORMAT = "#.#";
    private static final String DATE_FORMAT = "yyyy MMM dd";

    //Hide default constructor.
    private UnitFormatHelper() {
    }

    /**
     * Provides the estimated time of arrival from the parameters by using the system format for
     * date and time.
     *
     * @param context the application context
     * @param arrivalDateTime the String with the date and time of arrival
     * @return the ETA formatted accordingly to the date and time of the system.
     */
    public static String getEta(Context context, String arrivalDateTime) {
        // dateTimeParser accepts ISO date-time text with optional parts; text it cannot parse
        // makes parseLocalDateTime throw IllegalArgumentException.
        DateTimeFormatter dtf = ISODateTimeFormat.dateTimeParser();
        LocalDateTime arrival = dtf.parseLocalDateTime(arrivalDateTime);

        // getTimeFormat follows the device's 12/24-hour setting, so the same arrival can print as
        // 14:05 or 2:05 PM.
        java.text.DateFormat formatter = DateFormat.getTimeFormat(context);
        return formatter.format(arrival.toDate());
    }

    /**
     * Provides the string for the arrival date only if the arrival is different of the departure.
     *
     * @param departureDateTime the String with the date and time of departure
     * @param arrivalDateTime the String with the date and time of arrival
     * @return the formatted arrival date
     */
    public static String formatArrivalDate(String departureDateTime, String
            arrivalDateTime) {
        DateTimeFormatter dtf = ISODateTimeFormat.dateTimeParser();
        LocalDateTime departure = dtf.parseLocalDateTime(departureDateTime);
        LocalDateTime arrival = dtf.parseLocalDateTime(arrivalDateTime);

        // The dates are compared, with month and year. On the same date the result is an empty
        // string. Otherwise the trailing ", " lets the caller put the time straight after the date.
        if (!arrival.toLocalDate().equals(departure.toLocalDate())) {
            // Android's DateFormat.format returns a CharSequence; concatenating with ", " turns it
            // into a String.
            return DateFormat.format(DATE_FORMAT, arrival.toDate()) + ", ";
        } else {
            return "";
        }
    }

    /**
     * Any unit other than the two mile units, metric included, falls to the metric formatter; a
     * null unit makes the enum switch throw NullPointerException.
     */
    static String getDistanceForCustomaryUnit(Resources resources, int
            distanceInMeters, UserPreferences.DistanceUnit distanceUnit) {
        switch (distanceUnit) {
            case MILES_FEET:
                return formatDistanceMilesFeet(resources, distanceInMeters);
            case MILES_YARDS:
                return formatDistanceMilesYards(resources, distanceInMeters);
            default:
                return formatMetricDistance(resources, distanceInMeters);
        }
    }

    /**
     * Provides the formatted distance for the given context and distanceInMeters by using the user
     * preferences for distance unit.
     *
     * @param context the application context to retrieve the resources
     * @param distanceInMeters the distance in meters
     *
     * @return the formatted distance
     */
    public static String getDistanceForUserPreference(Context context,
            int distanceInMeters) {
        Resources resources = context.getResources();
        // The unit is read from the preferences on each call, so a changed setting shows in the
        // next formatted value.
        UserPreferences.DistanceUnit distanceUnit = UserPreferences.getInstance(context)
                .getDistanceUnit();
        return getDistanceForCustomaryUnit(resources, distanceInMeters, distanceUnit);
    }

    /**
     * Feet and miles are both derived from the same meter value; feet drives the small ranges and
     * the truncated mile count picks quarter-, half- or whole-mile rounding. For 2000 m: 6561 ft
     * and 1 mi, so the quarter-mile helper runs and yields 1¼.
     */
    private static String formatDistanceMilesFeet(Resources resources, int distanceInMeters) {
        int distanceInFeet = Double.valueOf(distanceInMeters * METER_TO_FEET_RATIO).intValue();

        int distanceInMiles = Double.valueOf(distanceInMeters * METER_TO_MILE_RATIO).intValue();
        // Under 30 ft the exact truncated feet are shown; from 30 to 999 ft values are rounded up
        // to tens or hundreds.
        if (distanceInFeet < 30) {
            return calculateLessThanTenFeetSteps(resources, distanceInFeet);
        } else if (distanceInFeet < 500) {
            return calculateTenFeetSteps(resources, distanceInFeet);
        } else if (distanceInFeet < 1000) {
            return calculateHundredFeetSteps(resources, distanceInFeet);
        } else if (distanceInMiles < 3) {
            return calculateQuarterMileFeetSteps(resources, distanceInFeet);
        } else if (distanceInMiles < 10) {
            return calculateHalfMileFeetSteps(resources, distanceInFeet);
        } else {
            return calculateOneMileFeetSteps(resources, distanceInFeet);
        }
    }

    /**
     * Same structure as the feet variant with lower yard thresholds: under 10 yd exact, under 500
     * rounded up to 10, under 850 rounded up to 100 (812 yd shows 900), then mile rounding by the
     * truncated mile count.
     */
    private static String formatDistanceMilesYards(Resources resources, int distanceInMeters) {
        int distanceInYards = Double.valueOf(distanceInMeters * METER_TO_YARD_RATIO).intValue();
        int distanceInMiles = Double.valueOf(distanceInMeters * METER_TO_MILE_RATIO).intValue();
        if (distanceInYards < 10) {
            return calculateLessThanTenYardSteps(resources, distanceInYards);
        } else if (distanceInYards < 500) {
            return calculateTenYardSteps(resources, distanceInYards);
        } else if (distanceInYards < 850) {
            return calculateHundredYardSteps(resources, distanceInYards);
        } else if (distanceInMiles < 3) {
            return calculateQuarterMileYardSteps(resources, distanceInYards);
        } else if (distanceInMiles < 10) {
            return calculateHalfMileYardSteps(resources, distanceInYards);
        } else {
            return calculateOneMileYardSteps(resources, distanceInYards);
        }
    }

    /**
     * Metric needs no separate mile count: under 10 m exact, then rounding up to 10 or 100 m, one
     * decimal of km below 10 km, whole km above.
     */
    private static String formatMetricDistance(Resources resources, int distanceInMeters) {
        if (distanceInMeters < 10) {
            return calculateLessThanTenMeterSteps(resources, distanceInMeters);
        } else if (distanceInMeters < 500) {
            return calculateTenMeterSteps(resources, distanceInMeters);
        } else if (distanceInMeters < 1000) {
            return calculateHundredMeterSteps(resources, distanceInMeters);
        } else if (distanceInMeters < 10000) {
            return calculateTenKmSteps(resources, distanceInMeters);
        } else {
            return calculateAboveTenKmSteps(resources, distanceInMeters);
        }
    }

    private static String calculateLessThanTenFeetSteps(Resources resources, int distanceInFeet) {
        return resources.getString(R.string.tt_mobile_unit_feet,
                String.format(Locale.getDefault(), "%d", distanceInFeet));
    }

    /**
     * Example: 123 ft gives ceil(12.3) = 13, shown as 130 ft.
     */
    private static String calculateTenFeetSteps(Resources resources, int distanceInFeet) {
        //to round >= 1 to 10, < 1 to 0
        return resources.getString(R.string.tt_mobile_unit_feet,
                String.format(Locale.getDefault(), "%d", Double.valueOf((Math
                        .ceil(distanceInFeet / 10d)) * 10).intValue()));
    }

    /**
     * Example: 612 ft gives ceil(6.12) = 7, shown as 700 ft; only 500 to 999 ft reach here, so
     * results run from 500 to 1000.
     */
    private static String calculateHundredFeetSteps(Resources resources, int distanceInFeet) {
        //to round >= 1 to 100, < 1 to 0
        return resources.getString(R.string.tt_mobile_unit_feet,
                String.format(Locale.getDefault(), "%d", Double.valueOf((Math
                        .ceil(distanceInFeet / 100d)) * 100).intValue()));
    }

    private static String calculateQuarterMileFeetSteps(Resources resources, int
            distanceInFeet) {
        // Rounds up to the next quarter mile: 6000 ft / 1320 = 4.55, ceil gives 5 quarters,
        // divided by 4 gives 1.25 miles.
        Double miles = (Math.ceil(distanceInFeet / QUARTER_MILE_FEET)) / 4;
        return convertResultToFraction(resources, miles);
    }

    private static String calculateHalfMileFeetSteps(Resources resources, int
            distanceInFeet) {
        // Rounds up to the next half mile: 19685 ft / 2640 = 7.46, ceil gives 8 halves, so 4.0
        // miles, which convertResultToFraction prints as a whole number.
        Double miles = (Math.ceil(distanceInFeet / HALF_MILE_FEET)) / 2;
        return convertResultToFraction(resources, miles);
    }

    private static String calculateOneMileFeetSteps(Resources resources, int
            distanceInFeet) {
        // Ten miles and more are rounded up to whole miles: 65616 ft / 5280 = 12.43 gives 13.
        int miles = Double.valueOf(Math.ceil(distanceInFeet / ONE_MILE_FEET)).intValue();
        return resources.getString(R.string.tt_mobile_unit_mile,
                String.format(Locale.getDefault(), "%d", miles));
    }

    private static String calculateLessThanTenYardSteps(Resources resources, int distanceInYards) {
        return resources.getString(R.string.tt_mobile_unit_yard,
                String.format(Locale.getDefault(), "%d", distanceInYards));
    }

    /**
     * Example: 47 yd gives ceil(4.7) = 5, shown as 50 yd.
     */
    private static String calculateTenYardSteps(Resources resources, int distanceInYards) {
        //to round >= 1 to 10, < 1 to 0
        return resources.getString(R.string.tt_mobile_unit_yard,
                String.format(Locale.getDefault(), "%d",
                        Double.valueOf((Math
                                .ceil(distanceInYards / 10d)) * 10).intValue()));
    }

    private static String calculateHundredYardSteps(Resources resources, int
            distanceInYards) {
        //to round >= 1 to 100, < 1 to 0
        return resources.getString(R.string.tt_mobile_unit_yard,
                String.format(Locale.getDefault(), "%d",
                        Double.valueOf((Math
                                .ceil(distanceInYards / 100d)) * 100).intValue()));
    }

    private static String calculateQuarterMileYardSteps(Resources resources, int
            distanceInYards) {
        // Same quarter-mile rounding with 440 yd buckets: 2187 yd / 440 = 4.97, ceil 5, so 1.25
        // miles.
        Double miles = (Math.ceil(distanceInYards / QUARTER_MILE_YARD)) / 4;
        return convertResultToFraction(resources, miles);
    }

    private static String calculateHalfMileYardSteps(Resources resources,
            int distanceInYards) {
        // Half-mile rounding with 880 yd buckets: 7000 yd / 880 = 7.95, ceil 8, so 4.0 miles.
        Double miles = (Math.ceil(distanceInYards / HALF_MILE_YARD)) / 2;
        return convertResultToFraction(resources, miles);
    }

    private static String convertResultToFraction(Resources resources, Double miles) {
        // miles < ceil(miles) holds only when miles has a fractional part, so 2.0 prints as the
        // integer 2 while 2.5 goes to convertToFractions.
        return miles != 0 && !(miles < Math.ceil(miles)) ?
                resources.getString(R.string.tt_mobile_unit_mile,
                        String.format(Locale.getDefault(), "%d", miles.intValue())) :
                resources.
                        getString(R.string
                                .tt_mobile_unit_mile, convertToFractions(miles));
    }

    private static String calculateOneMileYardSteps(Resources resources, int
            distanceInYards) {
        // Whole-mile rounding up: 21872 yd / 1760 = 12.43 gives 13.
        int miles = Double.valueOf(Math.ceil(distanceInYards / ONE_MILE_YARD)).intValue();
        return resources.getString(R.string.tt_mobile_unit_mile,
                String.format(Locale.getDefault(), "%d", miles));
    }

    private static String calculateLessThanTenMeterSteps(Resources resources, int
            distanceInMeters) {
        return resources.getString(R.string.tt_mobile_unit_meter,
                String.format(Locale.getDefault(), "%d", distanceInMeters));
    }

    private static String calculateTenMeterSteps(Resources resources, int distanceInMeters) {
        //to round >= 1 to 10, < 1 to 0
        return resources.getString(R.string.tt_mobile_unit_meter,
                String.format(Locale.getDefault(), "%d",
                        Double.valueOf((Math
                                .ceil(distanceInMeters / 10d)) * 10).intValue()));
    }

    private static String calculateHundredMeterSteps(Resources resources, int
            distanceInMeters) {
        //to round >= 1 to 100, < 1 to 0
        return resources.getString(R.string.tt_mobile_unit_meter,
                String.format(Locale.getDefault(), "%d",
                        Double.valueOf((Math
                                .ceil(distanceInMeters / 100d)) * 100).intValue()));
    }

    private static String calculateTenKmSteps(Resources resources, int distanceInMeters) {
        // Float division keeps the fraction: 1500 m becomes 1.5 km and prints as 1.5, while 9999 m
        // becomes 9.999 and prints as 10.
        float distanceInKm = distanceInMeters / 1000f;
        DecimalFormat df = new DecimalFormat(DECIMAL_FORMAT);
        return resources.getString(R.string.tt_mobile_unit_kilometer, df.format(distanceInKm));
    }

    private static String calculateAboveTenKmSteps(Resources resources, int
            distanceInMeters) {
        // Integer division truncates, so 10999 m shows as 10 km.
        int distanceInKm = distanceInMeters / 1000;
        return resources.getString(R.string.tt_mobile_unit_kilometer,
                String.format(Locale.getDefault(), "%d", distanceInKm));
    }

    private static String convertToFractions(Double mile) {
        // Builds text such as 1¼ from the whole part followed by one fraction character.
        return getWholeUnit(mile) + getFraction(mile);
    }

    private static String getFraction(Double mile) {
        String fraction;
        // For the non-whole quarter and half values passed in, the remainder is 0.25, 0.5 or 0.75,
        // and each branch maps one of them to its character.
        Double diff = mile - mile.intValue();
        if (diff < 0.5) {
            fraction = UNICODE_ONE_QUARTER;
        } else if (diff > 0.5) {
            fraction = UNICODE_THREE_QUARTERS;
        } else {
            fraction = UNICODE_ONE_HALF;
        }
        return fraction;
    }

    private static String getWholeUnit(Double mile) {
        // Values below 1 show only the fraction character, so 0.75 prints as ¾ rather than 0¾.
        return mile > 1 ? String.valueOf(mile.intValue()) : "";
    }

}
