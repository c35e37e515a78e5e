/*
 * Splits a runtime permission flow into a view that shows request and settings dialogs, a
 * presenter that starts a request, and a handler that receives the request's results.
 */
package com.obsatro.mydrive.trafficviewer.presenters;

import android.support.annotation.NonNull;

public interface RuntimePermissionContract {

    interface ViewActions {
        void showPermissionRequestDialog(String[] permissionManifestEntry, int permissionRequestCode);

        void showPermissionSettingsDialog(RuntimePermissionPresenter presenter);
    }

    interface Presenter {
        void requestPermissionFromUser();

    }

    interface PermissionResultHandler {
        void onRequestPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }
}
