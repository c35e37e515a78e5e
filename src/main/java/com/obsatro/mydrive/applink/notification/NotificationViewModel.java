/*
 * Turns connection-state events from the model event bus into calls on a Callback, one call per
 * change of state. onBind stores the callback, assumes the not-connected state, registers a
 * private listener object on the bus and reports onBound. onUnbind unregisters that listener and
 * clears the state. Each event is moved to the UI thread, compared there with the last handled
 * state and dispatched by kind.
 */
package com.obsatro.mydrive.applink.notification;

import com.google.common.eventbus.Subscribe;
import com.obsatro.mydrive.commons.events.PndConnectionState;
import com.obsatro.mydrive.commons.models.ViewModel;

import nl.nspyre.commons.logging.Logger;

/**
 * View Model for the notification.
 */
public class NotificationViewModel extends ViewModel<NotificationViewModel.Callback> {
    private ModelInput mModelInput;
    /**
     * Starts as ENABLED_NOT_CONNECTED, so a first not-connected event is dropped, since
     * ApplinkNotification already shows that state when it is created. It changes only when a
     * known state is dispatched.
     */
    private PndConnectionState mCurrentState;
    private Callback mCallback;

    @Override
    protected void onBind(Callback callback) {
        mCallback = callback;
        // A separate object is registered so the bus finds only ModelInput's handler method, and
        // unregister removes exactly that object.
        mModelInput = new ModelInput();
        mCurrentState = new PndConnectionState(PndConnectionState.ConnectionState.ENABLED_NOT_CONNECTED);
        getModelEventBus().register(mModelInput);
        mCallback.onBound();
    }

    @Override
    protected void onUnbind() {
        getModelEventBus().unregister(mModelInput);
        mCurrentState = null;
        mModelInput = null;
    }

    /** Callback interface for user interactions with the view. */
    public interface Callback extends ViewModel.Callback {
        /** Show notification for bluetooth disabled. */
        void displayBluetoothDisabled();

        /** Show notification for PND not connected. */
        void displayNotConnected();

        /**
         * Shows notification for PND connected.
         * @param connectedPndType Type of the connected PND.
         */
        void displayConnected(String connectedPndType);

    }

    /**
     * The bus may call the handler on the posting thread, so all work is moved to the UI thread.
     */
    private class ModelInput {
        @Subscribe
        public void handleNewState(final PndConnectionState state) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.d("New PndConnectionState received: " + state);
                    // isBound drops events queued before an unbind, and the comparison suppresses
                    // repeats, as decided by PndConnectionState.equals. For example, two equal
                    // ENABLED_CONNECTED events in a row produce one displayConnected call.
                    if (isBound() && state != null && !state.equals(mCurrentState)) {
                        switch (state.getState()) {
                            case BT_DISABLED:
                                mCallback.displayBluetoothDisabled();
                                mCurrentState = state;
                                break;
                            case ENABLED_CONNECTED:
                                mCallback.displayConnected(state.getConnectedPndType());
                                mCurrentState = state;
                                break;
                            case ENABLED_NOT_CONNECTED:
                                mCallback.displayNotConnected();
                                mCurrentState = state;
                                break;
                            // Any other state is ignored and leaves mCurrentState unchanged.
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }
}
