/*
 * Stand-in for the IDX protocol library (outside code that cannot be had): the "userData" interface,
 * which gets and sets the user's data (such as the last known car position) on the other side.
 */
package com.obsatro.idxlibrary;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obsatro.idxlibrary.types.UserData;

import java.util.ArrayList;
import java.util.List;

public class IDXUserData extends IDXHandle {
    private static final String GET = "get";
    private static final String SET = "set";

    private final IDXUserDataMethods mMethods;

    public IDXUserData(IDXUserDataMethods methods, IIDXJSONStreamListener listener) {
        super("userData", listener);
        mMethods = methods;
    }

    public int onResponseGetUserData(int requestId, UserData[] userDatas) {
        return respond(GET, requestId, toJson(userDatas));
    }

    /** Sets the user data on the other side; returns the request id. */
    public int setUserData(UserData[] userDatas) {
        return request(SET, toJson(userDatas));
    }

    public int onResponseSetUserData(int requestId) {
        return respond(SET, requestId, new JsonObject());
    }

    @Override
    void dispatch(String name, boolean response, int requestId, JsonObject message) {
        if (GET.equals(name) && !response) {
            JsonArray ids = message.getAsJsonArray("ids");
            int[] userDataIds = new int[ids.size()];
            for (int i = 0; i < userDataIds.length; i++) {
                userDataIds[i] = ids.get(i).getAsInt();
            }
            mMethods.onMethodGetUserData(requestId, userDataIds);
        } else if (GET.equals(name)) {
            mMethods.onResponseGetUserData(requestId, fromJson(message));
        } else if (SET.equals(name) && !response) {
            mMethods.onMethodSetUserData(requestId, fromJson(message));
        } else if (SET.equals(name)) {
            mMethods.onResponseSetUserData(requestId);
        }
    }

    private static JsonObject toJson(UserData[] userDatas) {
        JsonArray array = new JsonArray();
        for (UserData userData : userDatas) {
            array.add(userData.toJson());
        }
        JsonObject arguments = new JsonObject();
        arguments.add("userData", array);
        return arguments;
    }

    /** The user data of the message; those of unknown ids are left out. */
    private static UserData[] fromJson(JsonObject message) {
        List<UserData> userDatas = new ArrayList<>();
        for (JsonElement element : message.getAsJsonArray("userData")) {
            UserData userData = UserData.fromJson(element.getAsJsonObject());
            if (userData != null) {
                userDatas.add(userData);
            }
        }
        return userDatas.toArray(new UserData[0]);
    }
}
