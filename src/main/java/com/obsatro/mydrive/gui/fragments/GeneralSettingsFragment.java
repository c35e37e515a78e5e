/*
 * Shows the distance-unit choice as a radio group: the button matching the stored unit is checked
 * when the view is created, and each later change is written straight back to UserPreferences. The
 * host activity must implement ActionBarController, which is cast in onAttach and used to set the
 * screen title.
 */
package com.obsatro.mydrive.gui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.data.UserPreferences;

public class GeneralSettingsFragment extends Fragment {

    private UserPreferences userPreferences;
    private ActionBarController mActionBarController;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mActionBarController = (ActionBarController) activity;
            } catch (ClassCastException e) {
                // Rethrown with the host named, so the failure says which activity lacks the
                // interface.
                throw new ClassCastException(activity + " must implement ActionBarController");
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View fragmentView = inflater.inflate(R.layout.general_settings_layout, container, false);
        mActionBarController.setTitle(getString(R.string.tt_mobile_menu_general_settings));
        // Kept in a field because the listener below reads it on every change.
        userPreferences = UserPreferences.getInstance(getActivity());

        RadioGroup radioGroupDistanceUnits = (RadioGroup) fragmentView.findViewById(R.id.tt_settings_rg_distance_units);

        // If none of the three checks is true, the group is left with no button checked.
        if (userPreferences.isDistanceUnitKilometers()) {
            radioGroupDistanceUnits.check(R.id.tt_settings_rb_kilometers);
        } else if (userPreferences.isDistanceUnitMilesYards()) {
            radioGroupDistanceUnits.check(R.id.tt_settings_rb_miles_yards);
        } else if (userPreferences.isDistanceUnitMilesFeet()) {
            radioGroupDistanceUnits.check(R.id.tt_settings_rb_miles_feet);
        }

        // The listener is attached after the initial check, so restoring the stored unit does not
        // write it back.
        radioGroupDistanceUnits.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            switch (checkedId) {
                case R.id.tt_settings_rb_miles_feet:
                    userPreferences.setDistanceUnit(UserPreferences.DistanceUnit.MILES_FEET);
                    break;
                case R.id.tt_settings_rb_miles_yards:
                    userPreferences.setDistanceUnit(UserPreferences.DistanceUnit.MILES_YARDS);
                    break;
                // Any other id, the kilometers button included, stores KILOMETERS.
                default:
                    userPreferences.setDistanceUnit(UserPreferences.DistanceUnit.KILOMETERS);
                    break;
            }
        });

        return fragmentView;
    }
}
