package com.obsatro.mydrive.gui.fragments.about;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.customtabs.CustomTabActivityHelper;
import com.obsatro.mydrive.customtabs.CustomTabsFallback;
import com.obsatro.mydrive.customtabs.CustomTabsIntentFactory;

public class AboutThisAppFragmentBase extends Fragment implements AboutThisAppViewModel.Callback {

    private Uri mCopyrightUri;
    protected AboutThisAppViewModel mViewModel;
    protected TextView mVersionText;

    private ActionBarController mActionBarController;
    /**
     * Created in setupCustomTabs during onCreateView; onStart, onStop and both link rows
     * dereference it, so they rely on onCreateView having run before them, which the fragment
     * lifecycle provides.
     */
    private CustomTabActivityHelper mCustomTabActivityHelper;

    /**
     * Fails at attach time with a clearer message when the host does not implement
     * ActionBarController, rather than later at the first title update.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mActionBarController = (ActionBarController) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement ActionBarController");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // A new view model is made for each view, so a view rebuilt after a back-stack return
        // starts again from the short version.
        mViewModel = new AboutThisAppViewModel(getActivity());

        View fragmentView = inflater.inflate(R.layout.fragment_about,
                container, false);

        mVersionText = (TextView) fragmentView.findViewById(R.id.tv_about_version);
        // Binding posts onBound and the short version to the UI thread, and setAppVersion writes
        // to mVersionText, so that field must be assigned before this call.
        mViewModel.bind(this);

        mVersionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping replaces the short versionName with the longer build string that the
                // view model computed in its constructor.
                mViewModel.setFullAppVersion();
            }
        });
        setupTermsAndConditionsButton(fragmentView);
        setupMyInformationAndPrivacyButton(fragmentView);
        setupOpenSourceSoftwareButton(fragmentView);
        setupCopyrightButton(fragmentView);


        ((ActionBarController) getActivity()).setTitle(getResources().getString(R.string.tt_mobile_menu_about));
        mActionBarController.setTitle(getResources().getString(R.string.tt_mobile_title_about_screen));
        setupCustomTabs();

        return fragmentView;
    }

    private void setupCustomTabs() {
        mCustomTabActivityHelper = new CustomTabActivityHelper();
        Uri tscsUri = Uri.parse(getString(R.string.tt_mobile_tscs_page_url,
                getString(R.string.tt_mobile_language_locale)));
        // Both pages are announced to the helper up front with no extra bundle or alternative
        // URLs; the terms URI is not kept, because the static opener below builds it again from
        // the same resources.
        mCustomTabActivityHelper.mayLaunchUrl(tscsUri, null, null);

        mCopyrightUri = Uri.parse(getString(R.string.tt_mobile_copyright_page_url,
                getString(R.string.tt_mobile_language_locale)));
        mCustomTabActivityHelper.mayLaunchUrl(mCopyrightUri, null, null);
    }

    @Override
    public void onDestroyView() {
        // The view model is unbound and dropped along with the view; the next onCreateView builds
        // a new one.
        mViewModel.unbind();
        mViewModel = null;
        super.onDestroyView();
    }

    @Override
    public void onBound() {

    }

    @Override
    public void setAppVersion(String appVersion) {
        // The format resource wraps whichever string the view model last sent, short versionName
        // or full build string, in the same text view.
        mVersionText.setText(getString(R.string.tt_mobile_version, appVersion));
    }

    private void setupTermsAndConditionsButton(View fragmentView) {
        View nissanTSCS = fragmentView.findViewById(R.id.incl_nissan_tscs);
        nissanTSCS.setVisibility(View.VISIBLE);
        TextView textView = (TextView) nissanTSCS.findViewById(R.id.tv_item);
        textView.setText(R.string.tt_mobile_nissan_connect_tscs);

        nissanTSCS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTermsAndConditionsWebsite(getActivity(), mCustomTabActivityHelper);
            }
        });
    }

    /**
     * Static and given its own helper, so it can be called without an instance of this fragment;
     * the URI comes from the same locale-filled resource as the prefetch in setupCustomTabs, so
     * the two stay in step.
     */
    public static void openTermsAndConditionsWebsite(Activity activity, CustomTabActivityHelper customTabActivityHelper) {
        Uri tscsUri = Uri.parse(activity.getString(R.string.tt_mobile_tscs_page_url,
                activity.getString(R.string.tt_mobile_language_locale)));
        CustomTabsIntent customTabsIntent = CustomTabsIntentFactory.
                createCustomTabsIntentBuilder(customTabActivityHelper.getSession(), activity).build();
        CustomTabActivityHelper.openCustomTab(activity, customTabsIntent,
                tscsUri,
                new CustomTabsFallback());
    }

    private void setupMyInformationAndPrivacyButton(View fragmentView) {
        View viewInfoAndPrivacy = fragmentView.findViewById(R.id.incl_info_privacy);
        viewInfoAndPrivacy.setVisibility(View.VISIBLE);
        TextView tv = (TextView) viewInfoAndPrivacy.findViewById(R.id.tv_item);
        tv.setText(R.string.tt_my_information_and_privacy_button);

        viewInfoAndPrivacy.setOnClickListener((v) -> {
            // Replacing content_frame and adding to the back stack lets Back return to this About
            // screen; the pushed fragment sets its own title and back button.
            getFragmentManager().
                    beginTransaction().
                    replace(R.id.content_frame, new MyInformationAndPrivacyFragment()).
                    addToBackStack(null).
                    commit();
        });
    }

    private void setupOpenSourceSoftwareButton(View fragmentView) {
        View ossInclude = fragmentView.findViewById(R.id.incl_about_oss);
        ossInclude.setVisibility(View.VISIBLE);
        TextView tv = (TextView) ossInclude.findViewById(R.id.tv_item);
        tv.setText(R.string.tt_mobile_opensource);

        ossInclude.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().
                        beginTransaction().
                        replace(R.id.content_frame, new OpenSourceSoftwareFragment()).
                        addToBackStack(null).
                        commit();
            }
        });
    }

    private void setupCopyrightButton(View fragmentView) {
        View copyright = fragmentView.findViewById(R.id.incl_copyright);
        copyright.setVisibility(View.VISIBLE);
        TextView tv = (TextView) copyright.findViewById(R.id.tv_item);
        tv.setText(R.string.tt_mobile_title_about);

        copyright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCopyrightWebsite();
            }
        });
    }

    /**
     * Uses the URI cached in setupCustomTabs, unlike the terms opener, which parses its URL again
     * on each tap.
     */
    private void openCopyrightWebsite() {
        CustomTabsIntent customTabsIntent = CustomTabsIntentFactory.
                createCustomTabsIntentBuilder(mCustomTabActivityHelper.getSession(), getActivity()).build();
        CustomTabActivityHelper.openCustomTab(getActivity(), customTabsIntent,
                mCopyrightUri,
                new CustomTabsFallback());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service connection is held only between start and stop; the intents built on row
        // taps take their session from this helper.
        mCustomTabActivityHelper.bindCustomTabsService(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        mCustomTabActivityHelper.unbindCustomTabsService(getActivity());
    }
}
