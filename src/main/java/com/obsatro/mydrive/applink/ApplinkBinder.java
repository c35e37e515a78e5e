package com.obsatro.mydrive.applink;

import android.os.Binder;

/**
 * What a client that binds ApplinkService gets: it hears through its listener when the applink
 * fails, so that it can restart the service.
 */
public class ApplinkBinder extends Binder {
    /** Told of an applink failure, on the thread where it happened. */
    public interface ApplinkFailedListener {
        void applinkFailed(Throwable cause);
    }

    private volatile ApplinkFailedListener mListener;

    /** Sets the bound client's listener; null removes it. */
    public void setApplinkFailedListener(ApplinkFailedListener listener) {
        mListener = listener;
    }

    public void applinkFailed(Throwable cause) {
        ApplinkFailedListener listener = mListener;
        if (listener != null) {
            listener.applinkFailed(cause);
        }
    }
}
