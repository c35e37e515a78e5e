package com.obsatro.mydrive.commons.events;

import com.google.common.base.Optional;

/**
 * Whether the user is signed in to the account service, and as whom; posted on the "ModelEventBus".
 */
public class UserInfo {
    public enum LoggedInState {
        LOGGED_IN, LOGGED_OUT
    }

    private final LoggedInState mState;
    private final Optional<String> mEmailAddress;

    public UserInfo(LoggedInState state, Optional<String> emailAddress) {
        mState = state;
        mEmailAddress = emailAddress;
    }

    public boolean isLoggedIn() {
        return mState == LoggedInState.LOGGED_IN;
    }
}
