/*
 * Shows the consent screen inside PrivacyAgreementActivity, with two buttons sharing one click
 * listener. One button swaps in MyInformationAndPrivacyFragment through the activity, and the
 * other tells the activity to move past the screen. The host is stored in onAttach and cast to
 * PrivacyAgreementActivity only when a button is clicked.
 */
package com.obsatro.mydrive.gui.fragments.about;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.gui.activities.PrivacyAgreementActivity;

import nl.nspyre.commons.logging.Logger;

public class ConsentFragment extends Fragment {

    private Activity activityContext;

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches on view id so that one listener serves both buttons; any other id is
            // logged and ignored.
            switch (v.getId()) {
                case R.id.btn_learn_more:
                    ((PrivacyAgreementActivity) activityContext).replaceFragment(new MyInformationAndPrivacyFragment());
                    break;
                case R.id.btn_privacy_agreement_agree:
                    ((PrivacyAgreementActivity) activityContext).passScreen();
                    break;
                default:
                    Logger.d("Received click event from unknown view -> ignoring");
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Any Activity is accepted here, but clicks later cast it to PrivacyAgreementActivity,
            // so a different host would only fail on the first button press.
            activityContext = (Activity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement ActionBarController");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {


        View fragmentView = inflater.inflate(R.layout.consent_fragment, container, false);
        activityContext.setTitle(getResources().getString(R.string.tt_my_information_and_privacy));
        Button learnMoreButton = (Button) fragmentView.findViewById(R.id.btn_learn_more);
        learnMoreButton.setOnClickListener(mClickListener);
        Button okButton = (Button) fragmentView.findViewById(R.id.btn_privacy_agreement_agree);
        okButton.setOnClickListener(mClickListener);

        return fragmentView;
    }
}
