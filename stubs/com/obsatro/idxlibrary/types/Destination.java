/*
 * Stand-in for the IDX protocol library (outside code that cannot be had): the destination set on
 * one side, with its address and when it was set (milliseconds since the epoch); the coordinates
 * are null when the destination is cleared, the address when it is not known; either is then left
 * out of the message.
 */
package com.obsatro.idxlibrary.types;

import com.google.gson.JsonObject;

public class Destination extends UserData {
    private final Coordinates mCoordinates;
    private final String mAddress;
    private final long mTimeStamp;

    public Destination(Coordinates coordinates, String address, long timeStamp) {
        super(DESTINATION);
        mCoordinates = coordinates;
        mAddress = address;
        mTimeStamp = timeStamp;
    }

    public Coordinates getCoordinates() {
        return mCoordinates;
    }

    public String getAddress() {
        return mAddress;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        putCoordinates(json, mCoordinates);
        if (mAddress != null) {
            json.addProperty("address", mAddress);
        }
        json.addProperty("timeStamp", mTimeStamp);
        return json;
    }

    static Destination read(JsonObject json) {
        return new Destination(readCoordinates(json), json.has("address") && !json.get("address").isJsonNull() ? json.get("address").getAsString() : null,
                json.get("timeStamp").getAsLong());
    }
}
