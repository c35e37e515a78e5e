/*
 * An immutable event for the link state: one of three states, plus a head-unit type that may be
 * null. It is compared by value, so two states built separately with the same parts are equal and
 * hash alike.
 */
package com.obsatro.mydrive.commons.events;

/**
 * The state of the link to the car's head unit ("PND"), posted on the "ModelEventBus".
 */
public class PndConnectionState {
    public enum ConnectionState {
        BT_DISABLED, ENABLED_NOT_CONNECTED, ENABLED_CONNECTED
    }

    private final ConnectionState mState;
    private final String mConnectedPndType;

    public PndConnectionState(ConnectionState state) {
        // Leaves the type null, which is how PndConnectionStateProducer builds every state it
        // posts.
        this(state, null);
    }

    public PndConnectionState(ConnectionState state, String connectedPndType) {
        mState = state;
        mConnectedPndType = connectedPndType;
    }

    public ConnectionState getState() {
        return mState;
    }

    /** The kind of head unit connected, or null while none is. */
    public String getConnectedPndType() {
        return mConnectedPndType;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PndConnectionState)) {
            return false;
        }
        PndConnectionState that = (PndConnectionState) other;
        // Two null types count as equal; a non-null type is compared with equals.
        return mState == that.mState
                && (mConnectedPndType == null ? that.mConnectedPndType == null : mConnectedPndType.equals(that.mConnectedPndType));
    }

    @Override
    public int hashCode() {
        // Hashes as 31 times the state's hash plus the type's hash, where a null type adds 0, so
        // equal states get equal hashes.
        return 31 * mState.hashCode() + (mConnectedPndType == null ? 0 : mConnectedPndType.hashCode());
    }

    @Override
    public String toString() {
        // Adds the type only when it is set: state ENABLED_CONNECTED with type T prints
        // PndConnectionState{ENABLED_CONNECTED, T}, and BT_DISABLED alone prints
        // PndConnectionState{BT_DISABLED}.
        return "PndConnectionState{" + mState + (mConnectedPndType == null ? "" : ", " + mConnectedPndType) + '}';
    }
}
