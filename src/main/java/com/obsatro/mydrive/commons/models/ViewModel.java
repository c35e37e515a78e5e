package com.obsatro.mydrive.commons.models;

import android.os.Handler;
import android.os.Looper;

import com.obsatro.mydrive.commons.EventBusNames;

import nl.nspyre.commons.eventbus.StickyEventBus;
import nl.nspyre.commons.eventbus.StickyEventBusRegistry;

/**
 * Base of the view models: a view binds its callback while it is shown and unbinds it after.
 * The model reads the app's data from the "ModelEventBus" and hands results to the view on the
 * UI thread.
 *
 * @param <C> the view's callback
 */
public abstract class ViewModel<C extends ViewModel.Callback> {
    /** What every view of a model hears. */
    public interface Callback {
        /** The model is bound and has given the view its first state. */
        void onBound();
    }

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mBound;

    public void bind(C callback) {
        mBound = true;
        onBind(callback);
    }

    public void unbind() {
        if (mBound) {
            mBound = false;
            onUnbind();
        }
    }

    protected boolean isBound() {
        return mBound;
    }

    protected StickyEventBus getModelEventBus() {
        return StickyEventBusRegistry.get(EventBusNames.MODEL);
    }

    /** Runs the task on the UI thread: at once when called there, else posted to it. */
    protected void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mUiHandler.post(task);
        }
    }

    protected abstract void onBind(C callback);

    protected void onUnbind() {
    }
}
