package com.obsatro.aivi.idxproxy.mapmanagement;

import android.content.Context;
import android.os.Binder;

import com.obsatro.mapupdatelibrary.MapUpdate;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mydrive.commons.data.MapAutoUpdatePreferences;

import java.io.File;
import java.util.List;

/**
 * The binder that IdxService hands to the clients bound to it: the map-update side of the service
 * (the installed map packages and their update), whose automatic update checks run from start to
 * stop of the service.
 */
public class MapUpdateBinder extends Binder {
    private Context mContext;
    private MapUpdate mMapUpdate;
    private AutoUpdateManager mAutoUpdateManager;

    /** Called as IdxService starts. */
    public void start(final Context context) {
        mContext = context;
        mMapUpdate = new MapUpdate(new File(context.getFilesDir(), "map_packages.json"));
        mAutoUpdateManager = new AutoUpdateManager(context);
    }

    /** Called as IdxService stops. */
    public void stop() {
        mAutoUpdateManager.stop();
    }

    public MapAutoUpdatePreferences getMapAutoUpdatePreferences(final Context context) {
        return new MapAutoUpdatePreferences(context);
    }

    public List<InstalledPackage> getInstalledPackages() {
        return mMapUpdate.getInstalledPackages();
    }

    public boolean isNavigationType(final InstalledPackage installedPackage) {
        return installedPackage.getType() == InstalledPackage.PackageType.kNavigation;
    }

    /**
     * Installs the package's update. An automatic one tells the user that the map was updated, or
     * why it failed.
     */
    public void updateMap(final InstalledPackage installedPackage, final boolean automatic) {
        final MapUpdate.ErrorTypes error = mMapUpdate.update(installedPackage);
        if (!automatic) {
            return;
        }
        if (error == MapUpdate.ErrorTypes.EErrorNone) {
            new MapUpdateNotification(mContext).display();
        } else {
            new AutoUpdateFailedNotification(mContext).display(installedPackage, error.ordinal());
        }
    }
}
