/*
 * Stand-in for the IDX protocol library (outside code that cannot be had): hears of failed requests.
 */
package com.obsatro.idxlibrary;

public interface IDXErrorListener {
    void onError(int idxErrorType, int requestId);
}
