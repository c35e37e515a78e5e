/*
 * Extends the generic runtime-permission contract for location, adding only a view callback that
 * shows a location-services dialog.
 */
package com.obsatro.mydrive.trafficviewer.presenters;

public interface LocationPermissionContract {

    interface ViewActions extends RuntimePermissionContract.ViewActions {
        void showLocationServicesDialog();
    }

    interface Presenter extends RuntimePermissionContract.Presenter{
    }

    interface PermissionResultHandler extends RuntimePermissionContract.PermissionResultHandler {
    }
}
