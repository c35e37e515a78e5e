package com.obsatro.mydrive.authentication.gui.presenters;

import android.os.Bundle;

/** This contract is between the login view (as ViewActions) and the LoginPresenter (as UserActions) */
public interface LoginContract {

    /** Implemented by the View to actually make things happen. Called by the Presenter. */
    interface ViewActions {

        void showLoginEntry();

        void showLoggingIn();

        void openCreateAccountWebsite();

        void openForgotPasswordWebsite();

        /** Return the information retrieved through the authentication process */
        void setAuthenticatorResult(String accountName,
                                    String accountPassword,
                                    String accountType,
                                    String authTokenType,
                                    String authToken);

        void setEmailError();

        void clearEmailError();

        void disableLoginButton();

        void enableLoginButton();

        void disableCreateAccountButton();

        void enableCreateAccountButton();

        /**
         * The presenter decides the hidePassword value.
         */
        void setPasswordError(boolean hidePassword);

        void clearPasswordError();

        void showUnableToLogin(int reason);

        void dismiss();

        /**
         * These reason codes go to showUnableToLogin, and CreateAccountPresenter also passes them
         * to showUnableToCreateAccount. The values 1 to 7 are distinct, so a new code needs an
         * unused number.
         */
        int REASON_NO_INTERNET = 1;

        int INVALID_EMAIL_OR_PASSWORD = 2;

        int TOMTOM_SERVER_ERROR = 3;

        int GENERIC_ERROR = 4;

        int DUPLICATED_EMAIL_ERROR = 5;

        int INVALID_EMAIL_FORMAT_ERROR = 6;

        int TOMTOM_UPDATE_ERROR = 7;
    }

    /** Implemented by the Presenter and called from the View as a result of user interaction. */
    interface UserActions {

        void restoreInstanceState(Bundle savedInstanceState);

        void setAccountType(String accountType);

        void setAuthTokenType(String authTokenType);

        void enterEmail(String email);

        /**
         * LoginPresenter passes externalInput as true when restoring saved state. LoginActivity
         * passes false from the keyboard action.
         */
        void enterPassword(String pass, boolean externalInput);

        void validateEmail(String email);

        void validatePassword(String pass);

        void loginButtonClicked();

        void createAccountButtonClicked();

        void forgotPasswordClicked();

        /**
         * LoginPresenter answers this by requesting a login for the account just created.
         */
        void createdAccountReceived();

        Bundle saveInstanceState(Bundle out);

        void resume();

        void pause();
    }
}
