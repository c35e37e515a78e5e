/*
 * Stand-in for the IDX protocol library (outside code that cannot be had): the user-data calls that
 * come from the other side, as methods (requests to answer) and responses (answers to our requests).
 */
package com.obsatro.idxlibrary;

import com.obsatro.idxlibrary.types.UserData;

public interface IDXUserDataMethods {
    int onMethodGetUserData(int requestId, int[] userDataIds);

    int onResponseGetUserData(int requestId, UserData[] userDatas);

    int onMethodSetUserData(int requestId, UserData[] userDatas);

    int onResponseSetUserData(int requestId);
}
