package com.obsatro.mydrive.commons.models;

import com.google.common.eventbus.Subscribe;
import com.obsatro.mydrive.commons.events.UserInfo;

/**
 * The user's sign-in state, for the views that follow it: the view hears it when it binds and
 * again on each change, on the UI thread. The state is the last UserInfo on the "ModelEventBus";
 * before any, the user is signed out.
 */
public class UserLoginStateModel extends ViewModel<UserLoginStateModel.Callback> {
    public interface Callback extends ViewModel.Callback {
        void onUserLoginStateChanged(boolean userLoggedIn);
    }

    private Callback mCallback;
    private Boolean mLoggedIn;

    @Override
    protected void onBind(Callback callback) {
        mCallback = callback;
        mLoggedIn = null;
        getModelEventBus().register(this);
        if (mLoggedIn == null) {
            report(false);
        }
        callback.onBound();
    }

    @Override
    protected void onUnbind() {
        getModelEventBus().unregister(this);
    }

    @Subscribe
    public void userStateChanged(UserInfo userInfo) {
        report(userInfo.isLoggedIn());
    }

    private synchronized void report(final boolean loggedIn) {
        if (mLoggedIn == null || mLoggedIn != loggedIn) {
            mLoggedIn = loggedIn;
            final Callback callback = mCallback;
            runOnUiThread(() -> {
                if (isBound()) {
                    callback.onUserLoginStateChanged(loggedIn);
                }
            });
        }
    }
}
