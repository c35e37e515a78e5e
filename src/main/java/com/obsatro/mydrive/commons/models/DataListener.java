package com.obsatro.mydrive.commons.models;

import com.obsatro.mydrive.commons.EventBusNames;

import nl.nspyre.commons.eventbus.StickyEventBus;
import nl.nspyre.commons.eventbus.StickyEventBusRegistry;

/**
 * Helper class which handles common logic for the data listeners which use the model's {@link StickyEventBus}.
 * The listeners needs to override {@link DataListener#onPrepare(DataListener.PreparedCallback)}
 * and to prepare all of its variables. After that it needs to call {@link DataListener.PreparedCallback#prepared()}
 * from {@link DataListener.PreparedCallback}
 * When the model data listener needs to be released, the {@link #shutdown()} method needs to be called.
 */
public abstract class DataListener {
    /**
     * Callback which needs to be called by the listeners once they are prepared; it registers the listener on the event bus
     */
    protected interface PreparedCallback {
        void prepared();
    }

    /**
     * Looked up by the fixed name ModelEventBus, the same name for every DataListener subclass.
     */
    private final StickyEventBus mEventBus = StickyEventBusRegistry.get(EventBusNames.MODEL);
    /**
     * Volatile so that a value set in prepared() or shutdown() on one thread is seen by
     * isPrepared() on another.
     */
    private volatile boolean isPrepared = false;

    /**
     * If any code from the listener wishes to get notifications when the prepared state has been achieved, then
     * it can set the execution task to this variable.
     */
    protected Runnable dataModelCallbackPreparedCalledTask;

    /**
     * Checks if the listener is ready
     * @return Prepared state
     */
    protected boolean isPrepared() {
        return this.isPrepared;
    }

    /**
     * Listener needs to implement onPrepare(PreparedCallback preparedCallback)
     * callback.prepared() need to be called when all of the processing in the prepare is ready.
     */
    private final PreparedCallback mDataModelCallback = new PreparedCallback() {
        @Override
        public void prepared() {
            // Registration comes before the task and before isPrepared becomes true. The listener
            // is already on the bus while the task runs, yet isPrepared() still returns false
            // during it.
            mEventBus.register(DataListener.this);
            if (dataModelCallbackPreparedCalledTask != null) {
                dataModelCallbackPreparedCalledTask.run();
            }
            isPrepared = true;
        }
    };

    /**
     * Make the listener ready. The implementation of the derived listener needs to override #onPrepare(PreparedCallback preparedCallback)
     */
    public void prepare() {
        // Until onPrepare calls the callback, the listener stays off the bus and isPrepared()
        // stays false. Calling prepare() again after shutdown() registers it anew once prepared()
        // fires.
        this.onPrepare(mDataModelCallback);
    }

    /**
     * Shutdown and release the listener
     */
    public final void shutdown() {
        // Unregisters before onShutdown, so the listener leaves the bus before its observers are
        // released.
        mEventBus.unregister(this);
        this.onShutdown();
        // Reset the prepared state
        this.isPrepared = false;
    }

    /**
     * Get the model's event bus.
     * @return event bus
     */
    protected StickyEventBus getEventBus() {
        return this.mEventBus;
    }

    /**
     * Implement this method when the listener needs to prepare its variables and observers.
     * When the preparation is finished then it needs to call
     * {@link PreparedCallback#prepared()} at the end of the processing, which will set the prepared state to true.
     * <pre>
     * {@code
     *
     * protected void onPrepare(DataListener.PreparedCallback callback) {
     *     // initialization
     *     connectionStateObserver = connectionStateModel.addConnectionStateChangeListener(new ConnectionStateObserver() {
     *         @Override
     *         public void connectionStateChanged(ConnectionStateImpl newConnectionState) {
     *             // The parameter check is needed because a prepare call might be overwritten before the first one is finished preparation
     *             if (connectionState == null) {
     *               // initial assignment
     *               connectionState = newConnectionState;
     *               // initial connection state is received
     *               callback.prepared();
     *             } else {
     *               connectionState = newConnectionState;
     *               getEventBus().post(connectionState);
     *           }
     *        }
     *     });
     * }
     * }
     * </pre>
     *
     * @param callback callback to be notified when the preparation is finished
     */
    protected abstract void onPrepare(final PreparedCallback callback);

    /**
     * Override method with the logic needed for the shutdown of the derived listener
     * Normally the shutdown method needs to call the methods which will stop the set(s) of
     * observers that derived listener has attached to the particular models.
     * <pre>
     * {@code
     *
     * private ConnectionObserver mConnectionObserver;
     * ...
     * @Override
     * protected void onShutdown() {
     *     // We need to shut down the observers which are used by this listener
     *     mConnectionModel.removeConnectionChangeListener(mConnectionObserver);
     *     mConnectionObserver = null;
     * }
     * }
     * </pre>
     */
    protected abstract void onShutdown();
}
