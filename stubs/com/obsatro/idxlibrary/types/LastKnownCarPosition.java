/*
 * Stand-in for the IDX protocol library (outside code that cannot be had): where the car was last
 * parked; the coordinates are null when the head unit has no position.
 */
package com.obsatro.idxlibrary.types;

import com.google.gson.JsonObject;

public class LastKnownCarPosition extends UserData {
    private final Coordinates mCoordinates;

    public LastKnownCarPosition(Coordinates coordinates) {
        super(LAST_KNOWN_CAR_POSITION);
        mCoordinates = coordinates;
    }

    public Coordinates getCoordinates() {
        return mCoordinates;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        putCoordinates(json, mCoordinates);
        return json;
    }

    static LastKnownCarPosition read(JsonObject json) {
        return new LastKnownCarPosition(readCoordinates(json));
    }
}
