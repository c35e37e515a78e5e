package com.obsatro.mydrive.commons.models;

/**
 * The user's sign-in state, for the views that follow it.
 */
public class UserLoginStateModel extends ViewModel<UserLoginStateModel.Callback> {
    public interface Callback extends ViewModel.Callback {
        void onUserLoginStateChanged(boolean userLoggedIn);
    }

    @Override
    protected void onBind(Callback callback) {
        callback.onBound();
    }
}
