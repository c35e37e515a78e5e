/*
 * Stand-in for the IDX protocol library (outside code that cannot be had): takes each JSON message
 * that the library makes for the other side (see IDXJSONStream for the format).
 */
package com.obsatro.idxlibrary;

public interface IIDXJSONStreamListener {
    void onJSONMessageReady(byte[] message);
}
