/*
 * Stand-in for the IDX protocol library (outside code that cannot be had): the stream that takes
 * the bytes received from the other side, cuts them into messages and hands each to the registered
 * interface (IDXMeta, IDXUserData), which calls its methods. The interfaces send their own messages
 * through their IIDXJSONStreamListener.
 *
 * The message format is this stand-in's own. Each message is one JSON object in UTF-8, ended by a
 * newline: {"interface":"meta"|"userData","name":<call>,"type":"method"|"response","id":<request id>,
 * ...arguments}. A response carries the id of its method. The calls and their arguments:
 *   meta.getVersion     method: none;                  response: "version": int
 *   userData.get        method: "ids": [int];          response: "userData": [user data]
 *   userData.set        method: "userData": [user data]; response: none
 * A user data is {"id": int, ...fields}; id 1 (UserData.LAST_KNOWN_CAR_POSITION) has "latitude" and
 * "longitude" in degrees; id 2 (UserData.DESTINATION) has "latitude" and "longitude" (none when it is
 * cleared), "address" and "timeStamp" (ms since the epoch). Lines that are no JSON object, and
 * messages no interface takes, are dropped.
 */
package com.obsatro.idxlibrary;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IDXJSONStream {
    private final List<IDXHandle> mHandles = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();

    /** The stream itself sends nothing; its interfaces send through their own listener. */
    public IDXJSONStream(IIDXJSONStreamListener listener) {
    }

    public void register(IDXHandle handle) {
        mHandles.add(handle);
    }

    public void unregister(IDXHandle handle) {
        mHandles.remove(handle);
    }

    /**
     * Takes the first length bytes of the buffer, whatever its position, and hands on each message
     * they complete; the rest waits for the next write.
     */
    public synchronized void write(ByteBuffer buffer, int length) {
        for (int i = 0; i < length; i++) {
            byte b = buffer.get(i);
            if (b == '\n') {
                String line = new String(mPending.toByteArray(), StandardCharsets.UTF_8);
                mPending.reset();
                deliver(line);
            } else {
                mPending.write(b);
            }
        }
    }

    /** Drops a message that has begun but not ended. */
    public synchronized void reset() {
        mPending.reset();
    }

    public void close() {
        mHandles.clear();
        reset();
    }

    private void deliver(String line) {
        JsonObject message;
        try {
            message = JsonParser.parseString(line).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            return;
        }
        for (IDXHandle handle : mHandles) {
            if (handle.receive(message)) {
                return;
            }
        }
    }
}
