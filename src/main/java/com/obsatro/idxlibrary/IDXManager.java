/*
 * Owns one JSON stream plus the user-data and meta handlers, registers both handlers' handles on
 * the stream, and fans their callbacks out to outside listeners. The constructor wires everything
 * together, close undoes it in reverse order, and register and unregister manage the listener sets
 * in between. Internal listener objects receive each callback and pass it unchanged to every
 * registered listener of the matching kind.
 */
package com.obsatro.idxlibrary;

import com.obsatro.idxlibrary.types.UserData;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class IDXManager {

    private IDXUserData mIdxUserData = null;

    private IDXMeta mIdxMeta = null;

    private IDXJSONStream mIdxJsonStream = null;

    /**
     * Copy-on-write sets: dispatch loops iterate a snapshot, so a listener may register or
     * unregister during a callback without a ConcurrentModificationException. Adding the same
     * listener twice keeps one entry.
     */
    private final Set<IDXUserDataMethods> mUserDataListeners = new CopyOnWriteArraySet<>();
    private final Set<IDXMetaMethods> mMetaListeners = new CopyOnWriteArraySet<>();
    private final Set<IDXErrorListener> mErrorListeners = new CopyOnWriteArraySet<>();

    public IDXManager(final IIDXJSONStreamListener jsonStreamListener,
                         final String rootFolder,
                         final String metaDataFolder,
                         final String updateFolder) {
        mIdxJsonStream = new IDXJSONStream(jsonStreamListener);
        // The internal listener fields are declared below the constructor, but as field
        // initializers they are assigned before this body runs, so they are non-null here.
        mIdxUserData = new IDXUserData(mIDXUserDataListener, jsonStreamListener);
        mIdxMeta = new IDXMeta(mIDXMetaListener, jsonStreamListener);

        mIdxJsonStream.register(mIdxUserData.getHandle());
        mIdxJsonStream.register(mIdxMeta.getHandle());
    }

    public void close() {
        // Undoes construction in reverse: handles are unregistered before the stream and handlers
        // close. The listener sets are cleared last, so no outside listener stays referenced.
        mIdxJsonStream.unregister(mIdxMeta.getHandle());
        mIdxJsonStream.unregister(mIdxUserData.getHandle());

        mIdxJsonStream.close();
        mIdxUserData.close();
        mIdxMeta.close();

        mUserDataListeners.clear();
        mMetaListeners.clear();
        mErrorListeners.clear();
    }

    public void register(final IDXUserDataMethods userDataMethods){
        mUserDataListeners.add(userDataMethods);
    }

    public void register(final IDXMetaMethods metaMethods){
        mMetaListeners.add(metaMethods);
    }

    public void register(final IDXErrorListener errorListener){
        mErrorListeners.add(errorListener);
    }

    public void unregister(final IDXUserDataMethods userDataMethods){
        mUserDataListeners.remove(userDataMethods);
    }

    public void unregister(final IDXMetaMethods metaMethods){
        mMetaListeners.remove(metaMethods);
    }

    public void unregister(final IDXErrorListener errorListener){
        mErrorListeners.remove(errorListener);
    }

    /**
     * These return the internal objects themselves, so after close they refer to closed instances.
     */
    public IDXUserData getIDXUserDataInterface() { return mIdxUserData; }
    public IDXMeta getIDXMetaInterface() { return mIdxMeta; }
    public IDXJSONStream getIDXJSONStreamInterface(){ return mIdxJsonStream; }

    /**
     * Passed to IDXUserData in the constructor. Each method forwards its call to every registered
     * user-data listener, discards their return values and returns 0, even when the set is empty.
     */
    private final IDXUserDataMethods mIDXUserDataListener = new IDXUserDataMethods() {
        @Override
        public int onMethodGetUserData(final int requestId,
                                       final int[] userDataIds) {
            for (IDXUserDataMethods listener : mUserDataListeners) {
                listener.onMethodGetUserData(requestId,userDataIds);
            }
            return 0;
        }

        @Override
        public int onResponseGetUserData(final int requestId,
                                         final UserData[] userDatas) {
            for (IDXUserDataMethods listener : mUserDataListeners) {
                listener.onResponseGetUserData(requestId,userDatas);
            }
            return 0;
        }

        @Override
        public int onMethodSetUserData(final int requestId,
                                       final UserData[] userDatas) {
            for (IDXUserDataMethods listener : mUserDataListeners) {
                listener.onMethodSetUserData(requestId,userDatas);
            }
            return 0;
        }

        @Override
        public int onResponseSetUserData(final int requestId) {
            for (IDXUserDataMethods listener : mUserDataListeners) {
                listener.onResponseSetUserData(requestId);
            }
            return 0;
        }
    };

    /**
     * The same fan-out for meta calls: every registered meta listener gets the request id, and the
     * reported version is passed through unchanged.
     */
    private final IDXMetaMethods mIDXMetaListener = new IDXMetaMethods() {
        @Override
        public int onMethodGetVersion(final int requestId) {
            for (IDXMetaMethods listener : mMetaListeners) {
                listener.onMethodGetVersion(requestId);
            }
            return 0;
        }

        @Override
        public int onResponseGetVersion(final int requestId,
                                        final int appIdxApiVersion) {
            for (IDXMetaMethods listener : mMetaListeners) {
                listener.onResponseGetVersion(requestId,appIdxApiVersion);
            }
            return 0;
        }
    };

    /**
     * Forwards the error type and request id to every registered error listener, in the set's
     * iteration order.
     */
    private final IDXErrorListener mIDXErrorListener = new IDXErrorListener() {
        @Override
        public void onError(final int idxErrorType,
                            final int requestId) {
            for (IDXErrorListener listener : mErrorListeners) {
                listener.onError(idxErrorType,requestId);
            }
        }
    };
}
