/*
 * Parses a geo: URI string into optional coordinates, a search query and a label, all in the
 * constructor; the accessors only report what it found. The text between the colon and any '?' is
 * read as the position, with anything from the first ';' cut off. Each q= parameter is then split
 * into its text and a parenthesised label. That text becomes the position when it parses as one,
 * and the query otherwise. Positions at 0,0 or beyond ±90 latitude or ±180 longitude are dropped.
 */
package com.obsatro.mydrive;

import com.obsatro.lbs.sdk.util.Coordinates;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a geo: URI: "geo:lat,lon", "geo:lat,lon?q=query", "geo:0,0?q=lat,lon(label)" or
 * "geo:0,0?q=query(label)". The position 0,0 stands for none, as in Android's geo intents.
 */
public class GeoParser {
    public static final Collection<String> SUPPORTED_SCHEMAS = Collections.singletonList("geo");

    /**
     * Two signed decimals separated by a comma, with spaces allowed around each. Exponents and a
     * bare leading dot such as .5 do not match.
     */
    private static final Pattern POSITION = Pattern.compile("\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*,\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*");
    private static final Pattern LABELLED = Pattern.compile("(.*?)\\s*(?:\\((.*)\\))?\\s*");

    private Coordinates mCoordinates;
    private String mQuery;
    private String mLabel;

    GeoParser(String uri) {
        String rest = uri.substring(uri.indexOf(':') + 1);
        int queryStart = rest.indexOf('?');
        readPosition(queryStart < 0 ? rest.split(";")[0] : rest.substring(0, queryStart).split(";")[0]);
        if (queryStart < 0) {
            return;
        }
        for (String parameter : rest.substring(queryStart + 1).split("&")) {
            if (parameter.startsWith("q=")) {
                // '+' becomes a space first, so q=Main+St(Home) yields the text Main St and the
                // label Home.
                Matcher labelled = LABELLED.matcher(parameter.substring(2).replace('+', ' '));
                labelled.matches();
                mLabel = labelled.group(2);
                if (!readPosition(labelled.group(1)) && !labelled.group(1).trim().isEmpty()) {
                    mQuery = labelled.group(1).trim();
                }
            }
        }
    }

    /** Takes the text as the position if it is one other than 0,0. */
    private boolean readPosition(String text) {
        Matcher position = POSITION.matcher(text);
        if (!position.matches()) {
            return false;
        }
        double lat = Double.parseDouble(position.group(1));
        double lon = Double.parseDouble(position.group(2));
        if ((lat == 0 && lon == 0) || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            return false;
        }
        mCoordinates = new Coordinates(lat, lon);
        return true;
    }

    public boolean containsCoordinates() {
        return mCoordinates != null;
    }

    public boolean containsQuery() {
        return mQuery != null;
    }

    public boolean containsLabel() {
        return mLabel != null && !mLabel.trim().isEmpty();
    }

    public Coordinates getCoordinates() {
        return mCoordinates;
    }

    public String getQuery() {
        return mQuery;
    }

    public String getLabel() {
        return mLabel;
    }
}
