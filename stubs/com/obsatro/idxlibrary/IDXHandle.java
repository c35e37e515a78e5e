/*
 * Stand-in for the IDX protocol library (outside code that cannot be had): one interface of the
 * protocol ("meta", "userData"). It turns outgoing calls into messages for its
 * IIDXJSONStreamListener and takes the incoming messages that IDXJSONStream hands it.
 */
package com.obsatro.idxlibrary;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class IDXHandle {
    private static final AtomicInteger sNextRequestId = new AtomicInteger(1);

    private final String mInterface;
    private final IIDXJSONStreamListener mListener;
    private volatile boolean mClosed;

    IDXHandle(String interfaceName, IIDXJSONStreamListener listener) {
        mInterface = interfaceName;
        mListener = listener;
    }

    /** What IDXJSONStream.register() takes. */
    public IDXHandle getHandle() {
        return this;
    }

    /** Neither sends nor takes messages any more. */
    public void close() {
        mClosed = true;
    }

    /** Sends a new request; returns its id. */
    int request(String name, JsonObject arguments) {
        return send(name, false, sNextRequestId.getAndIncrement(), arguments);
    }

    /** Sends the response to a request; returns its id. */
    int respond(String name, int requestId, JsonObject arguments) {
        return send(name, true, requestId, arguments);
    }

    /** Takes the message if it is for this interface; false if it is another's. */
    boolean receive(JsonObject message) {
        if (mClosed || !mInterface.equals(message.get("interface").getAsString())) {
            return false;
        }
        dispatch(message.get("name").getAsString(), "response".equals(message.get("type").getAsString()),
                message.get("id").getAsInt(), message);
        return true;
    }

    /** Hands an incoming method or response to the methods of this interface. */
    abstract void dispatch(String name, boolean response, int requestId, JsonObject message);

    private int send(String name, boolean response, int requestId, JsonObject message) {
        if (!mClosed) {
            message.addProperty("interface", mInterface);
            message.addProperty("name", name);
            message.addProperty("type", response ? "response" : "method");
            message.addProperty("id", requestId);
            mListener.onJSONMessageReady((message + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return requestId;
    }
}
