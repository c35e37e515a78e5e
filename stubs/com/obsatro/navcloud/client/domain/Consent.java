/*
 * Stand-in for the cloud client library (outside code that cannot be had): the user's consent
 * to the privacy agreement with the given tag, in a locale.
 */
package com.obsatro.navcloud.client.domain;

public class Consent {
    private final String mLocale;
    private final String mTag;

    public Consent(String locale, String tag) {
        mLocale = locale;
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }
}
