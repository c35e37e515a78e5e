/*
 * Template for runtime permission requests. Subclasses supply the permission names, request code,
 * view and context. requestPermissionFromUser asks the view for a request dialog only while
 * hasRuntimePermission is false, and onRequestPermissionResult reacts to the answer.
 */
package com.obsatro.mydrive.trafficviewer.presenters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import nl.nspyre.commons.logging.Logger;

public abstract class RuntimePermissionPresenter implements RuntimePermissionContract.PermissionResultHandler, RuntimePermissionContract.Presenter {

    @Override
    public void onRequestPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results with any other request code are ignored. Only grantResults[0] is checked, and an
        // empty array counts as a denial, which shows the settings dialog.
        if (requestCode == getPermissionRequestCode()) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.d("%s permissions granted.", permissions[0]);
            } else {
                getView().showPermissionSettingsDialog(this);
            }
        }
    }

    @Override
    public void requestPermissionFromUser() {
        if (!hasRuntimePermission()) {
            getView().showPermissionRequestDialog(getPermissionManifestEntry(), getPermissionRequestCode());
        }
    }

    protected abstract String[] getPermissionManifestEntry();

    protected abstract int getPermissionRequestCode();

    protected abstract RuntimePermissionContract.ViewActions getView();

    protected abstract Context getContext();

    public abstract boolean hasRuntimePermission();
}
