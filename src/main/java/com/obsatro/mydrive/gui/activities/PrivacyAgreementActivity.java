/*
 * Hosts the privacy consent flow: a toolbar with a custom title view, and a content frame that
 * swaps between ConsentFragment and MyInformationAndPrivacyFragment. Lifecycle, saved state, back
 * presses and the OK action are handed to an AgreementPresenter through the UserActions interface.
 * The presenter drives the screen back through the ViewActions callbacks implemented here. Most
 * ActionBarController callbacks have empty bodies. The toolbar's navigation icon, shown by
 * showBackButton, returns to the consent fragment and hides itself again.
 */
package com.obsatro.mydrive.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.gui.fragments.about.ConsentFragment;
import com.obsatro.mydrive.gui.fragments.about.MyInformationAndPrivacyFragment;
import com.obsatro.mydrive.gui.presenters.AgreementContract;
import com.obsatro.mydrive.gui.presenters.AgreementPresenter;

public class PrivacyAgreementActivity extends AppCompatActivity implements
        AgreementContract.ViewActions, ActionBarController {

    private static final String TAG = "PrivacyAgreementActivity";

    private AgreementContract.UserActions mUserActions;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_agreement);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A fresh ConsentFragment replaces the detail page and adds a new back-stack entry.
        // Clearing the icon hides the back arrow until showBackButton is called again.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new ConsentFragment());
                toolbar.setNavigationIcon(null);
            }
        });
        View customView = LayoutInflater.from(this)
                .inflate(R.layout.custom_actionbar_layout, toolbar, false);
        // INVISIBLE rather than GONE, so the icon still takes its space and the title keeps its
        // position.
        customView.findViewById(R.id.iv_actionbar_icon).setVisibility(View.INVISIBLE);
        TextView actionBarTitle = (TextView) customView.findViewById(R.id.tv_actionbar_title);
        actionBarTitle.setText(getResources().getText(R.string.tt_my_information_and_privacy));
        toolbar.addView(customView);
        // Every replaceFragment call, this first one included, pushes a back-stack entry.
        // super.onBackPressed in finishScreen pops such an entry before it would finish the
        // activity.
        replaceFragment(new ConsentFragment());
        mUserActions = new AgreementPresenter(this, this);
        // On a fresh start the presenter receives a null bundle here.
        mUserActions.restoreInstanceState(savedInstanceState);
    }

    public void passScreen() {
        // Public so the OK action can be routed from outside the activity to the presenter.
        mUserActions.clickOK();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUserActions.resume();
    }

    @Override
    protected void onPause() {
        mUserActions.pause();
        super.onPause();
    }

    /**
     * This and the empty-bodied callbacks below have no effect here. Only showBackButton, goBack,
     * finishScreen, goToMainScreen, goToLegalInformationDetails, replaceFragment and
     * isActivationSkipped act.
     */
    @Override
    public void showAuthenticationInProgress() {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Whatever bundle the presenter returns is what the framework saves, so the presenter
        // decides whether outState itself is passed on.
        final Bundle bundle = mUserActions.saveInstanceState(outState);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onBackPressed() {
        // The presenter chooses the outcome: goBack finishes outright, while finishScreen runs the
        // default back handling.
        mUserActions.backPressed();
    }


    @Override
    public void showSearchResult(Bundle bundle) {

    }

    @Override
    public void exitFromSearchMode() {

    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public void showSearchBox() {

    }

    @Override
    public void showBackButton() {
        toolbar.setNavigationIcon(R.drawable.btn_back);
    }

    @Override
    public void hideActionButton() {

    }

    @Override
    public void showTitle() {

    }

    @Override
    public void showSeparator(boolean state) {

    }

    @Override
    public void showSearchBoxClearButton(boolean state) {

    }

    @Override
    public void clearSearchBoxText() {

    }

    @Override
    public void clearBackStack() {

    }

    @Override
    public void popBackStack() {

    }

    @Override
    public void popBackStackToMyPlaces() {

    }

    @Override
    public void hideKeyboard() {
    }

    @Override
    public void goToSearchScreen() {

    }

    @Override
    public void goToSearchScreen(Bundle bundle) {

    }

    @Override
    public void goToHomeScreen() {

    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void finishScreen() {
        super.onBackPressed();
    }

    @Override
    public void goToHomeScreen(Bundle bundle) {

    }

    @Override
    public void showContactSearchResult(Bundle bundle) {

    }

    @Override
    public void addOnSearchQueryChangeListener(TextWatcher textWatcher) {

    }

    @Override
    public void removeOnSearchQueryChangeListener(TextWatcher textWatcher) {

    }

    @Override
    public void requestAuthentication() {

    }

    @Override
    public void goToMainScreen() {
        // MainActivity is started before this activity finishes. Both steps suppress transitions,
        // so the switch is not animated.
        customStartActivity(MainActivity.class);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void goToLegalInformationDetails() {
        replaceFragment(new MyInformationAndPrivacyFragment());
    }

    private void customStartActivity(final Class<? extends Activity> activityClass) {
        final Intent intent = new Intent(this, activityClass);
        // setFlags replaces any existing flags, leaving only FLAG_ACTIVITY_NO_ANIMATION.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    public void searchEditTextRequestFocus() {
    }

    @Override
    public void searchEditTextReleaseFocus() {
    }

    @Override
    public void replaceFragment(Fragment fragment) {
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Every fragment is given the same tag, so the tag cannot tell the consent page from the
        // detail page.
        fragmentTransaction.replace(R.id.content_frame, fragment, "MyInformationAndPrivacyFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void showMenuButton() {
    }

    @Override
    public boolean isActivationSkipped() {
        return false;
    }

}
