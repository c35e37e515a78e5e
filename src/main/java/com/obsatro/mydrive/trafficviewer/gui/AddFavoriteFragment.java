/*
 * Carries its inputs in the fragment's arguments: newInstance packs the favourite's type, address,
 * coordinates and the map's back-stack state into them, and save reads them back. onCreateView
 * shows the address and wires the save button. The cloud model made in onCreate is bound in
 * onResume and unbound in onPause. Saving hands the favourite to the model's synchronization
 * manager, hides the keyboard and returns to the home screen with the state it was given.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.models.ViewModel;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.navcloud.models.ViewModelWithCloudSynchronization;

/**
 * Names a place and saves it as a favourite (or as home or work) in the cloud, then goes back to
 * the map, handing it the state it is to show again. While shown, it keeps the cloud's favourites
 * in step, so the favourite saved reaches the cloud.
 */
public class AddFavoriteFragment extends Fragment {
    /** Where adding the favourite started. */
    public enum FlowType {
        ADD_FAVORITE_FROM_MAP, ADD_FAVORITE_FROM_MY_PLACES
    }

    /**
     * Its names must match those of CloudSynchronizationManager.FavoriteType, because save maps
     * one to the other by name, and valueOf throws on a name the other type lacks.
     */
    public enum FavoriteType {
        REGULAR, HOME, WORK
    }

    /**
     * Keys of the argument bundle that newInstance fills and save reads back.
     */
    private static final String ARG_TYPE = "favorite_type";
    private static final String ARG_ADDRESS = "favorite_address";
    private static final String ARG_COORDINATES = "favorite_coordinates";
    private static final String ARG_BACK_STACK_STATE = "back_stack_state";

    private ViewModelWithCloudSynchronization<ViewModel.Callback> mCloudModel;
    private EditText mName;

    /**
     * The back-stack state may be null; save then hands the home screen an empty bundle instead.
     */
    public static AddFavoriteFragment newInstance(FlowType flowType, FavoriteType favoriteType, String address,
                                                  Coordinates coordinates, @Nullable Bundle backStackState) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, favoriteType);
        args.putString(ARG_ADDRESS, address);
        args.putSerializable(ARG_COORDINATES, coordinates);
        args.putBundle(ARG_BACK_STACK_STATE, backStackState);
        AddFavoriteFragment fragment = new AddFavoriteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new model is made on each create, with the current activity.
        mCloudModel = new ViewModelWithCloudSynchronization<ViewModel.Callback>(getActivity()) {
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_favorite_fragment, container, false);
        ((TextView) rootView.findViewById(R.id.tv_add_favorite_address)).setText(getArguments().getString(ARG_ADDRESS));
        mName = (EditText) rootView.findViewById(R.id.et_add_favorite_name);
        rootView.findViewById(R.id.btn_add_favorite_save).setOnClickListener(v -> save());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ActionBarController) getActivity()).setTitle(getString(R.string.tt_mobile_add_favorite_title));
        // The callback does nothing, as the model is bound here only to keep the favourites in
        // step while the screen shows.
        mCloudModel.bind(() -> {
        });
    }

    @Override
    public void onPause() {
        // Unbound before the fragment pauses, so it stays bound only while the screen is resumed.
        mCloudModel.unbind();
        super.onPause();
    }

    private void save() {
        Bundle args = getArguments();
        // Trimming turns a name of only spaces, such as "   ", into an empty string, which is then
        // sent as null rather than as a blank name.
        String name = mName.getText().toString().trim();
        // The type goes across by name; for example HOME becomes "HOME", then
        // CloudSynchronizationManager.FavoriteType.HOME.
        mCloudModel.getSynchronizationManager().addFavorite(
                CloudSynchronizationManager.FavoriteType.valueOf(((FavoriteType) args.getSerializable(ARG_TYPE)).name()),
                (Coordinates) args.getSerializable(ARG_COORDINATES), args.getString(ARG_ADDRESS),
                TextUtils.isEmpty(name) ? null : name);
        ActionBarController controller = (ActionBarController) getActivity();
        // The keyboard opened for the name field is hidden before the screen is left.
        controller.hideKeyboard();
        Bundle backStackState = args.getBundle(ARG_BACK_STACK_STATE);
        // The map gets back the state it handed in, or an empty bundle when none was given.
        controller.goToHomeScreen(backStackState != null ? backStackState : new Bundle());
    }
}
