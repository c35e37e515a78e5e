/*
 * Declares the agreement screen's two sides: UserActions carries lifecycle and click events from
 * the view to the presenter, and ViewActions lets the presenter navigate or show login progress.
 */
package com.obsatro.mydrive.gui.presenters;

import android.os.Bundle;

public interface AgreementContract {
    interface UserActions {
        void resume();
        void pause();
        Bundle saveInstanceState(final Bundle outState);
        void restoreInstanceState(final Bundle savedInstanceState);
        void backPressed();
        void clickOK();
        void clickMoreInformation();
    }

    interface ViewActions {
        void finishScreen();
        void goBack();
        void goToMainScreen();
        void goToLegalInformationDetails();
        void showAuthenticationInProgress();
    }
}
