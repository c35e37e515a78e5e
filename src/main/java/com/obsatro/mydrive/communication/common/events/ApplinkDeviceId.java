package com.obsatro.mydrive.communication.common.events;

public class ApplinkDeviceId extends ApplinkBaseEvent {

    private final String mDeviceId;

    /*
     * Constructor for when the Head Unit has real information on its device id.
     */
    public ApplinkDeviceId(String deviceId) {
        super(true);
        mDeviceId = deviceId;
    }

    /*
     * Constructor for when the Head Unit does not have any information on its device id.
     */
    public ApplinkDeviceId() {
        // An unset event carries no id, so getDeviceId() returns null; check isSet() before using
        // it.
        super(false);
        mDeviceId = null;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

}
