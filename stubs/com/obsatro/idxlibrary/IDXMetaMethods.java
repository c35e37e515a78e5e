/*
 * Stand-in for the IDX protocol library (outside code that cannot be had): the meta calls that come
 * from the other side, as methods (requests to answer) and responses (answers to our requests).
 */
package com.obsatro.idxlibrary;

public interface IDXMetaMethods {
    int onMethodGetVersion(int requestId);

    int onResponseGetVersion(int requestId, int appIdxApiVersion);
}
