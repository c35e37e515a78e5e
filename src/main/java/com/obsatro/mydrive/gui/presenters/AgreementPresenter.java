/*
 * Presents the privacy agreement screen. Accepting stores the agreement flag in preferences and
 * opens the main screen. Back either finishes the screen or steps back, depending on whether login
 * is marked as in progress. That flag is saved to and restored from the instance-state bundle, so
 * it survives activity re-creation.
 */
package com.obsatro.mydrive.gui.presenters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obsatro.mydrive.Preferences;

public class AgreementPresenter implements AgreementContract.UserActions {

    private static final String ARG_AUTHENTICATION_STATE = "Authentication in progress state";

    @NonNull
    private final AgreementContract.ViewActions mViewActions;

    @NonNull
    private final Activity mCallerActivity;

    /**
     * Starts false, and restoreInstanceState is the only method here that writes it.
     */
    private boolean mAuthenticationInProgress;

    public AgreementPresenter(@NonNull final AgreementContract.ViewActions viewActions,
                              @NonNull final Activity callerActivity) {
        mViewActions = viewActions;
        mCallerActivity = callerActivity;
    }

    @Override
    public void resume() {
        // Nothing to do.
    }

    @Override
    public void pause() {
        // Nothing to do.
    }

    @Override
    public Bundle saveInstanceState(@NonNull final Bundle outState) {
        outState.putBoolean(ARG_AUTHENTICATION_STATE, mAuthenticationInProgress);
        return outState;
    }

    @Override
    public void restoreInstanceState(@Nullable final Bundle savedInstanceState) {
        // A null bundle, as on first creation, leaves the flag unchanged; a bundle without the key
        // yields false.
        if (savedInstanceState != null) {
            mAuthenticationInProgress =
                    savedInstanceState.getBoolean(ARG_AUTHENTICATION_STATE, false);
        }
    }

    @Override
    public void backPressed() {
        // While login is in progress, back closes the whole screen instead of stepping back.
        if (mAuthenticationInProgress) {
            mViewActions.finishScreen();
        } else {
            mViewActions.goBack();
        }
    }

    @Override
    public void clickOK() {
        // Acceptance is stored under pref_privacy_agreement_state before navigating.
        storePrivacyAgreementState(true);
        // TODO: by now unconditionally going to main screen
        mViewActions.goToMainScreen();
    }

    @Override
    public void clickMoreInformation() {
        mViewActions.goToLegalInformationDetails();
    }

    protected void goToNextScreen() {
    }

    /**
     * Skips the write, without reporting it, when the activity returns no application context.
     */
    protected void storePrivacyAgreementState(final boolean wasAccepted) {
        final Context applicationContext = mCallerActivity.getApplicationContext();
        if (applicationContext != null) {
            Preferences.storeBooleanPreference(applicationContext, "pref_privacy_agreement_state", wasAccepted);
        }
    }
}
