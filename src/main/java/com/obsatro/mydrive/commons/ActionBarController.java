package com.obsatro.mydrive.commons;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextWatcher;

/**
 * Implemented by an activity whose action bar is to be managed.
 */
public interface ActionBarController {

    /**
     * Show title text on action bar, hide search button.
     */
    void showTitle();

    /**
     * Set title on action bar.
     *
     * @param title Title text.
     */
    void setTitle(String title);


    /**
     * Show search box on action bar.
     */
    void showSearchBox();


    /**
     * Clear search text.
     */
    void clearSearchBoxText();


    /**
     * Show (visible) or hide (invisible) search box clear button.
     *
     * @param isVisible clear button visibility.
     */
    void showSearchBoxClearButton(boolean isVisible);


    /**
     * Add text change listener on search box.
     *
     * @param textChangeListener Text change listener.
     */
    void addOnSearchQueryChangeListener(TextWatcher textChangeListener);


    /**
     * Remove text change listener on search box.
     *
     * @param textChangeListener Text change listener.
     */
    void removeOnSearchQueryChangeListener(TextWatcher textChangeListener);


    /**
     * Hide action button (visible on My Places).
     * Hide menu button (visible on Home).
     */
    void hideActionButton();


    /**
     * Show menu button (visible on Home).
     * Hide run button, visible after quick search does not have results.
     */
    void showMenuButton();


    /**
     * Show back button, hide menu button and title.
     */
    void showBackButton();

    /**
     * Show or hide view separator on action bar.
     *
     * @param show True for show, otherwise will hide.
     */
    void showSeparator(boolean show);

    /**
     * Request search box edit text focus. Will open a search screen.
     */
    void searchEditTextRequestFocus();

    /**
     * Clear backstack.
     */
    void clearBackStack();

    void popBackStack();

    void popBackStackToMyPlaces();

    void goToHomeScreen();

    /**
     * Variant of goToHomeScreen() that also takes search details in a Bundle.
     */
    void goToHomeScreen(Bundle searchDetails);

    void goToSearchScreen();

    /**
     * Variant of goToSearchScreen() that also takes a Bundle.
     */
    void goToSearchScreen(Bundle bundle);

    /**
     * Search details are passed as a Bundle, the same way as for the home screen variant.
     */
    void showSearchResult(Bundle searchDetails);

    void showContactSearchResult(Bundle searchDetails);

    void exitFromSearchMode();

    void requestAuthentication();

    void hideKeyboard();

    boolean isActivationSkipped();

    void replaceFragment(Fragment fragment);

    void searchEditTextReleaseFocus();
}
