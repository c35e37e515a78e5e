/*
 * Stand-in for the cloud client library (outside code that cannot be had): the cloud's privacy
 * agreement, its version tag and its text.
 */
package com.obsatro.navcloud.client.domain;

public class PrivacyAgreement {
    private final String mTag;
    private final String mBody;

    public PrivacyAgreement(String tag, String body) {
        mTag = tag;
        mBody = body;
    }

    public String getTag() {
        return mTag;
    }

    public String getBody() {
        return mBody;
    }
}
