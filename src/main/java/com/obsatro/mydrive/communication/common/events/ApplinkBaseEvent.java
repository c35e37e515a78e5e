/*
 * Holds one immutable flag, set at construction, telling whether an event carries real head-unit
 * data.
 */
package com.obsatro.mydrive.communication.common.events;

public class ApplinkBaseEvent {

    private final boolean mIsSet;

    public ApplinkBaseEvent(boolean isSet) {
        mIsSet = isSet;
    }

    public boolean isSet() {
        return mIsSet;
    }
}
