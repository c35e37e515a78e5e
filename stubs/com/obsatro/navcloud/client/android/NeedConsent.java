/*
 * Stand-in for the cloud client library (outside code that cannot be had): posted on the
 * cloud's bus when a signed-in user has yet to consent to the privacy agreement.
 */
package com.obsatro.navcloud.client.android;

import com.obsatro.navcloud.client.domain.PrivacyAgreement;

public class NeedConsent {
    private final PrivacyAgreement mPrivacyAgreement;

    public NeedConsent(PrivacyAgreement privacyAgreement) {
        mPrivacyAgreement = privacyAgreement;
    }

    public PrivacyAgreement getPrivacyAgreement() {
        return mPrivacyAgreement;
    }

    @Override
    public String toString() {
        return "NeedConsent{" + mPrivacyAgreement.getTag() + '}';
    }
}
