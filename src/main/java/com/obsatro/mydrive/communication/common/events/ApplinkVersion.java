package com.obsatro.mydrive.communication.common.events;

public class ApplinkVersion extends ApplinkBaseEvent {

    private final byte mMajorVersion;

    private final byte mMinorVersion;

    /*
     * Constructor for when the Head Unit has real information on its version.
     */
    public ApplinkVersion(byte majorVersion, byte minorVersion) {
        super(true);
        mMajorVersion = majorVersion;
        mMinorVersion = minorVersion;
    }

    /*
     * Constructor for when the Head Unit does not have any information on its version.
     */
    public ApplinkVersion() {
        // An unset event reports version 0.0, which is indistinguishable from a real 0.0 unless
        // isSet() is checked.
        super(false);
        mMajorVersion = 0;
        mMinorVersion = 0;
    }

    public byte getMajorVersion() {
        return mMajorVersion;
    }

    public byte getMinorVersion() {
        return mMinorVersion;
    }

}
