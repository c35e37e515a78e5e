/*
 * Builds the login screen and sends every user action to a LoginPresenter, which answers through
 * this activity's view methods, such as openCreateAccountWebsite. The listeners read mUserActions
 * only when they fire, so they can be attached before the presenter is created near the end of
 * onCreate. When the intent carries an AccountManager authenticator response, the activity tells
 * it the request is continuing. The create-account and forgot-password pages open in Custom Tabs.
 * Their URIs are built and preloaded at the end of onCreate, and the Custom Tabs service is bound
 * in onStart and unbound in onStop.
 */
package com.obsatro.mydrive.authentication.gui.activities;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.mydrive.authentication.gui.presenters.LoginPresenter;
import com.obsatro.mydrive.customtabs.CustomTabActivityHelper;
import com.obsatro.mydrive.customtabs.CustomTabsFallback;
import com.obsatro.mydrive.customtabs.CustomTabsIntentFactory;
import com.obsatro.mydrive.tomtomservices.R;

import nl.nspyre.commons.ui.EditTextWithErrorBackground;

public class LoginActivity extends LoginActivityBase {

    /**
     * Created in setupCustomTabs from onCreate, so it already exists when onStart, which runs
     * after onCreate, binds the service.
     */
    private CustomTabActivityHelper mCustomTabActivityHelper;
    /**
     * Both URIs are set once in setupCustomTabs and reused every time the matching page is opened.
     */
    private Uri mCreateAccountUri;
    private Uri mForgotPasswordUri;

    /**
     * One listener for the login button, the create button and the forgot-password link, chosen by
     * view id.
     */
    private final View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final int id = view.getId();

            if (id == R.id.btn_login_login) {
                mUserActions.loginButtonClicked();
            } else if (id == R.id.btn_login_create) {
                mUserActions.createAccountButtonClicked();
            } else if (id == R.id.tv_forgot_password) {
                mUserActions.forgotPasswordClicked();
            } else {
                // A view with an unlisted id is only logged and triggers no presenter action.
                Log.d("", "Unknown view " + view + " in onClick");
            }
        }
    };

    private final TextWatcher mEmailTextWatcher = new TextWatcher() {
        public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(final CharSequence s, int start, int before, int count) {
        }

        // Sends the whole field text to the presenter after each edit, so validation runs as the
        // user types.
        public void afterTextChanged(final Editable s) {
            mUserActions.validateEmail(s.toString());
        }
    };

    private final TextWatcher mPasswordTextWatcher = new TextWatcher() {
        public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(final CharSequence s, int start, int before, int count) {
        }

        // Re-validates the full password text after each change, the same way as the email
        // watcher.
        public void afterTextChanged(final Editable s) {
            mUserActions.validatePassword(s.toString());
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The bar is inflated with attachToRoot false and added explicitly at the end of this
        // block, after its title and back icon are set.
        View customActionBar = LayoutInflater.from(this).inflate(R.layout.custom_actionbar_layout, toolbar, false);
        TextView customActionBarText = (TextView) customActionBar.findViewById(R.id.tv_actionbar_title);
        customActionBarText.setText(getResources().getText(R.string.tt_mobile_login_title));
        ImageView customActionBarBackArrow = (ImageView) customActionBar.findViewById(R.id.iv_actionbar_icon);
        customActionBarBackArrow.setImageDrawable(getResources().getDrawable(R.drawable.btn_back));
        customActionBarBackArrow.setOnClickListener(view -> {
            if (view.getId() == R.id.iv_actionbar_icon) {
                finish();
            }
        });
        toolbar.addView(customActionBar);

        mEmailField = (EditTextWithErrorBackground) findViewById(R.id.et_login_email);
        mEmailField.setOnFocusChangeListener(mOnFocusChange);
        mEmailField.addTextChangedListener(mEmailTextWatcher);

        mPasswordField = (EditTextWithErrorBackground) findViewById(R.id.et_login_password);
        mPasswordField.setOnFocusChangeListener(mOnFocusChange);
        mPasswordField.addTextChangedListener(mPasswordTextWatcher);
        // Any editor action, whatever its actionId, counts as a submit.
        mPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pushes the current password into the presenter before the login click. Without
                // this, loginButtonClicked could validate a stale value. The false flag marks it
                // as typed by the user, unlike the true passed when state is restored.
                mUserActions.enterPassword(mPasswordField.getText().toString(), false);
                hideKeyboard();

                mUserActions.loginButtonClicked();
                // Returning true consumes the action, so the keyboard's default handling does not
                // also run.
                return true;
            }
        });

        final TextView forgotPassword = (TextView) findViewById(R.id.tv_forgot_password);

        forgotPassword.setOnClickListener(mOnClick);

        mLoginButton = (Button) findViewById(R.id.btn_login_login);
        mLoginButton.setOnClickListener(mOnClick);

        mCreateAccountButton = (Button) findViewById(R.id.btn_login_create);
        mCreateAccountButton.setOnClickListener(mOnClick);

        mLoginEntryGroup = findViewById(R.id.vg_logging);
        mLoginProgressGroup = findViewById(R.id.vg_login_login_in_progress_group);
        mLoginProgress = findViewById(R.id.iv_login_login_in_progress);

        // The extra is null when the activity was not started through the AccountManager, and then
        // onRequestContinued is skipped.
        mAccountAuthenticatorResponse =
                (AccountAuthenticatorResponse) getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mAccountAuthenticatorResponse != null) {
            mAccountAuthenticatorResponse.onRequestContinued();
        }

        final View main = findViewById(R.id.fl_login);

        // A tap on the background container is passed to handleFocus.
        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                handleFocus();
            }
        });

        mInputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mUserActions = new LoginPresenter(this, this);
        // Runs before saved state is restored, so a non-empty account type from the bundle is set
        // after anything this step sets.
        getAccountFromIntent();
        mUserActions.restoreInstanceState(savedInstanceState);
        // Must stay in onCreate, because onStart and onStop use the helper this call creates.
        setupCustomTabs();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mCustomTabActivityHelper.bindCustomTabsService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCustomTabActivityHelper.unbindCustomTabsService(this);
    }

    @Override
    public void openCreateAccountWebsite() {
        // The tab is built with the helper's current session, so it can use the service bound in
        // onStart.
        CustomTabsIntent customTabsIntent = CustomTabsIntentFactory.createCustomTabsIntentBuilder(
                mCustomTabActivityHelper.getSession(),
                this).build();
        // CustomTabsFallback is passed for when no Custom Tabs provider can open the URI.
        CustomTabActivityHelper.openCustomTab(this, customTabsIntent, mCreateAccountUri,
                new CustomTabsFallback());
    }

    @Override
    public void openForgotPasswordWebsite() {
        CustomTabsIntent customTabsIntent = CustomTabsIntentFactory.createCustomTabsIntentBuilder(
                mCustomTabActivityHelper.getSession(),
                this).build();
        CustomTabActivityHelper.openCustomTab(this, customTabsIntent, mForgotPasswordUri,
                new CustomTabsFallback());
    }

    /**
     * Enables customTabs preloading facility.
     */
    private void setupCustomTabs() {
        mCustomTabActivityHelper = new CustomTabActivityHelper();
        // The locale string resource is passed as the format argument of the URL resource, so the
        // page matches the app language.
        mCreateAccountUri = Uri.parse(getString(R.string.tt_create_account_url,
                getString(R.string.tt_mobile_language_locale)));
        // Hints the URL for preloading with no extras or alternatives, before the user taps.
        mCustomTabActivityHelper.mayLaunchUrl(mCreateAccountUri, null, null);
        mForgotPasswordUri = Uri.parse(getString(R.string.tt_mobile_forgot_password_link,
                getString(R.string.tt_mobile_language_locale)));
        mCustomTabActivityHelper.mayLaunchUrl(mForgotPasswordUri, null, null);
    }
}
