/*
 * Asks the user for fine-location permission, but only once location services are switched on.
 * requestPermissionFromUser does its checks through a replaceable LocationManagerWrapper, while
 * hasRuntimePermission calls LocationManagerImpl directly. The inherited onRequestPermissionResult
 * handles the answer: it matches request code 345 and asks the view for the settings dialog on
 * denial.
 */
package com.obsatro.mydrive.trafficviewer.presenters;

import android.Manifest;
import android.content.Context;
import android.support.annotation.NonNull;

import com.obsatro.mydrive.managers.LocationManagerImpl;

public class LocationPermissionPresenter extends RuntimePermissionPresenter implements RuntimePermissionContract.Presenter, RuntimePermissionContract.PermissionResultHandler {

    private static final int LOCATION_PERMISSION_REQUEST_CODE = 345;

    /**
     * By default each check delegates to the matching static LocationManagerImpl method.
     */
    private LocationManagerWrapper mLocationManagerWrapper = new LocationManagerWrapper() {
        @Override
        public boolean isLocationServiceEnabled(Context context) {
            return LocationManagerImpl.isLocationServiceEnabled(context);
        }

        @Override
        public boolean isLocationPermissionEnabled(Context context) {
            return LocationManagerImpl.isLocationPermissionEnabled(context);
        }
    };

    @NonNull
    private final Context mContext;
    @NonNull
    private final LocationPermissionContract.ViewActions mViewActions;

    public LocationPermissionPresenter(@NonNull Context context, @NonNull LocationPermissionContract.ViewActions viewActions) {
        mContext = context;
        mViewActions = viewActions;
    }

    /**
     * A null argument is ignored, so the field always holds a non-null wrapper.
     */
    public void setLocationManagerWrapper(LocationManagerWrapper locationManagerWrapper) {
        if (locationManagerWrapper != null) {
            mLocationManagerWrapper = locationManagerWrapper;
        }
    }


    /**
     * Replaces the base check. With services off, only the services dialog is shown and no
     * permission is requested. With services on and the permission missing, the request dialog
     * gets ACCESS_FINE_LOCATION and code 345. With both on, nothing happens.
     */
    @Override
    public void requestPermissionFromUser() {
        if (!mLocationManagerWrapper.isLocationServiceEnabled(mContext)) {
            mViewActions.showLocationServicesDialog();
        } else if (!mLocationManagerWrapper.isLocationPermissionEnabled(mContext)) {
            mViewActions.showPermissionRequestDialog(getPermissionManifestEntry(), getPermissionRequestCode());
        }
    }

    @Override
    protected String[] getPermissionManifestEntry() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    @Override
    protected int getPermissionRequestCode() {
        return LOCATION_PERMISSION_REQUEST_CODE;
    }

    @Override
    protected RuntimePermissionContract.ViewActions getView() {
        return mViewActions;
    }

    @Override
    @NonNull
    protected Context getContext() {
        return mContext;
    }

    /**
     * Calls LocationManagerImpl.isLocationEnabled rather than the wrapper, so a wrapper set
     * through setLocationManagerWrapper does not change this result.
     */
    @Override
    public boolean hasRuntimePermission() {
        return LocationManagerImpl.isLocationEnabled(mContext);
    }

    public interface LocationManagerWrapper {
        boolean isLocationServiceEnabled(Context context);

        boolean isLocationPermissionEnabled(Context context);
    }
}
