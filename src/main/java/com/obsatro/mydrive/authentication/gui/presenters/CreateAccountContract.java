package com.obsatro.mydrive.authentication.gui.presenters;

import android.os.Bundle;

/** This contract is between the create account view (as ViewActions) and the CreateAccountPresenter (as UserActions) */
public interface CreateAccountContract {

    /**
     * Implemented by the create-account view and called by the presenter.
     */
    interface ViewActions {

        void showCreateAccountForm();

        void showCreateAccountProgress();

        void returnResult(String result, String authTokenType, boolean addedNewAccount);

        void setEmailError();

        void clearEmailError();

        void setPasswordError();

        void clearPasswordError();

        /**
         * The reason is one of the LoginContract.ViewActions reason codes, which is what
         * CreateAccountPresenter passes.
         */
        void showUnableToCreateAccount(int reason);

        void disableCreateButton();

        void enableCreateButton();
    }

    /**
     * Implemented by the presenter and called from the view on user input.
     */
    interface UserActions {

        void restoreInstanceState(Bundle state);

        void enterEmail(String email);

        void enterPassword(String pass);

        void validateEmail(String email);

        void validatePassword(String pass);

        void createAccountButtonClicked();

        /**
         * Indicates the create password activity should be closed and the screen should go back to the login activity
         */
        void backPressed();

        Bundle saveInstanceState(Bundle state);

        void resume();

        void pause();

        void setAccountType(String accountType);
    }
}
