/*
 * Stand-in for the IDX protocol library (outside code that cannot be had): the "meta" interface,
 * which asks and tells the IDX protocol version.
 */
package com.obsatro.idxlibrary;

import com.google.gson.JsonObject;

public class IDXMeta extends IDXHandle {
    private static final String GET_VERSION = "getVersion";

    private final IDXMetaMethods mMethods;

    public IDXMeta(IDXMetaMethods methods, IIDXJSONStreamListener listener) {
        super("meta", listener);
        mMethods = methods;
    }

    /** Asks the other side for its IDX version; returns the request id. */
    public int getVersion() {
        return request(GET_VERSION, new JsonObject());
    }

    /** Answers the other side's version request. */
    public int onResponseGetVersion(int requestId, int version) {
        JsonObject arguments = new JsonObject();
        arguments.addProperty("version", version);
        return respond(GET_VERSION, requestId, arguments);
    }

    @Override
    void dispatch(String name, boolean response, int requestId, JsonObject message) {
        if (!GET_VERSION.equals(name)) {
            return;
        }
        if (response) {
            mMethods.onResponseGetVersion(requestId, message.get("version").getAsInt());
        } else {
            mMethods.onMethodGetVersion(requestId);
        }
    }
}
