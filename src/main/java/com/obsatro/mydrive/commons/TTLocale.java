/*
 * Keeps one process-wide language and country pair, starting as en and US, and formats it in two
 * hyphenated forms.
 */
package com.obsatro.mydrive.commons;

import java.util.Locale;

public class TTLocale {

    private static final String SEPARATOR = "-";
    private static final String TT_SUFFIX = "tt";
    private String mLanguage;
    private String mCountry;
    private static TTLocale sTTLocale;

    /**
     * Created lazily without synchronization, and setLocale changes this shared instance for every
     * later caller.
     */
    public static TTLocale getInstance() {
        if (sTTLocale == null) {
            sTTLocale = new TTLocale("en", "US");
        }

        return sTTLocale;
    }

    private TTLocale(String language, String country) {
        this.mCountry = country;
        this.mLanguage = language;
    }

    public void setLocale(Locale locale) {
        this.mCountry = locale.getCountry();
        this.mLanguage = locale.getLanguage();
    }

    /**
     * With the default values, this gives en-US-tt, while getNCLocale gives en-US.
     */
    public String getTTLocale() {
        return this.mLanguage + SEPARATOR + this.mCountry + SEPARATOR + TT_SUFFIX;
    }

    public String getNCLocale() {
        return this.mLanguage + SEPARATOR + this.mCountry;
    }
}
