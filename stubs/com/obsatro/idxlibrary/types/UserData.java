/*
 * Stand-in for the IDX protocol library (outside code that cannot be had): one item of the user's
 * data that the phone and the head unit get and set, told apart by its id.
 */
package com.obsatro.idxlibrary.types;

import com.google.gson.JsonObject;

public abstract class UserData {
    public static final int LAST_KNOWN_CAR_POSITION = 1;
    public static final int DESTINATION = 2;

    private final int mUserDataId;

    UserData(int userDataId) {
        mUserDataId = userDataId;
    }

    public int getUserDataId() {
        return mUserDataId;
    }

    /** The message form: {"id": ..., fields}. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", mUserDataId);
        return json;
    }

    /** Adds the position as "latitude" and "longitude", if there is one. */
    static void putCoordinates(JsonObject json, Coordinates coordinates) {
        if (coordinates != null) {
            json.addProperty("latitude", coordinates.getLatitude());
            json.addProperty("longitude", coordinates.getLongitude());
        }
    }

    /** The position of "latitude" and "longitude", or null when there is none. */
    static Coordinates readCoordinates(JsonObject json) {
        return json.has("latitude") ? new Coordinates(json.get("latitude").getAsDouble(), json.get("longitude").getAsDouble()) : null;
    }

    /** The user data of the message form, or null for an unknown id. */
    public static UserData fromJson(JsonObject json) {
        switch (json.get("id").getAsInt()) {
            case LAST_KNOWN_CAR_POSITION:
                return LastKnownCarPosition.read(json);
            case DESTINATION:
                return Destination.read(json);
            default:
                return null;
        }
    }
}
