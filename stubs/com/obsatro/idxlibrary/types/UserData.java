/*
 * Stand-in for the IDX protocol library (outside code that cannot be had): one item of the user's
 * data that the phone and the head unit get and set, told apart by its id.
 */
package com.obsatro.idxlibrary.types;

import com.google.gson.JsonObject;

public abstract class UserData {
    public static final int LAST_KNOWN_CAR_POSITION = 1;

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

    /** The user data of the message form, or null for an unknown id. */
    public static UserData fromJson(JsonObject json) {
        return json.get("id").getAsInt() == LAST_KNOWN_CAR_POSITION ? LastKnownCarPosition.read(json) : null;
    }
}
