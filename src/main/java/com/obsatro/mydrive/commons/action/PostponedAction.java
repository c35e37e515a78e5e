package com.obsatro.mydrive.commons.action;

import java.io.Serializable;

/**
 * An action the user chose for a place before it could run, handed to the map (argument
 * "POSTPONED_ACTION") to run on a selected marker at the place.
 */
public class PostponedAction implements Serializable {
    public enum ActionType {
        SEND_TO_DEVICE, ADD_FAVORITE, CLEAR_DESTINATION
    }

    private final ActionType mActionType;
    private final double mLatitude;
    private final double mLongitude;
    private final String mAddress;

    public PostponedAction(ActionType actionType, double latitude, double longitude, String address) {
        mActionType = actionType;
        mLatitude = latitude;
        mLongitude = longitude;
        mAddress = address;
    }

    public ActionType getActionType() {
        return mActionType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getAddress() {
        return mAddress;
    }
}
