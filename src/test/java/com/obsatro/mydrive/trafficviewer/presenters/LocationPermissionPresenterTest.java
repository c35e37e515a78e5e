/*
 * Checks, with the test class acting as the presenter's view, which dialog each permission request
 * leads to. It records those dialogs in mShown and keeps the permissions last asked for. The one
 * test walks the presenter's order: with both providers off it asks for location services; with
 * GPS on but fine location denied it asks for the permission with code 345. After that request is
 * refused, a further request leads to the settings dialog even though the permission has since
 * been granted.
 */
package com.obsatro.mydrive.trafficviewer.presenters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationPermissionPresenterTest implements LocationPermissionContract.ViewActions {
    /**
     * Dialog kinds in the order shown: services, permission (code 345) or other, and settings.
     */
    private final List<String> mShown = new ArrayList<>();
    /**
     * Set by showPermissionRequestDialog and passed back unchanged to onRequestPermissionResult.
     */
    private String[] mRequested;

    @Test
    public void servicesOffAsksToTurnThemOn_thenAMissingPermissionIsAsked_aRefusalLeadsToTheSettings() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        LocationPermissionPresenter presenter = new LocationPermissionPresenter(app, this);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        presenter.requestPermissionFromUser();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        presenter.requestPermissionFromUser();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, mRequested);
        // Replying with code 345 and PERMISSION_DENIED records the refusal. The grant that follows
        // does not change the next outcome, which is still the settings dialog.
        presenter.onRequestPermissionResult(345, mRequested, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        presenter.requestPermissionFromUser();

        assertEquals(java.util.Arrays.asList("services", "permission", "settings"), mShown);
    }

    @Override
    public void showLocationServicesDialog() {
        mShown.add("services");
    }

    @Override
    public void showPermissionRequestDialog(String[] permissionManifestEntry, int permissionRequestCode) {
        // Any code other than 345 is recorded as other, which would make the final list differ and
        // the test fail.
        mShown.add(permissionRequestCode == 345 ? "permission" : "other");
        mRequested = permissionManifestEntry;
    }

    @Override
    public void showPermissionSettingsDialog(RuntimePermissionPresenter presenter) {
        mShown.add("settings");
    }
}
