/*
 * Stand-in for the map-update library (outside code that cannot be had): a map package installed
 * on the phone, for one region (or all regions), with the update the map server offers for it.
 */
package com.obsatro.mapupdatelibrary.types;

public class InstalledPackage {
    public enum PackageState { kUpToDate, kUpdateAvailable }

    public enum PackageType { kNavigation, kPointsOfInterest }

    private String name;
    private int regionId;
    private PackageType type;
    private boolean allRegions;
    private PackageState state;
    private UpdatePackage updatePackage;

    public String getName() {
        return name;
    }

    public int getRegionId() {
        return regionId;
    }

    public PackageType getType() {
        return type;
    }

    public boolean isAllRegions() {
        return allRegions;
    }

    public PackageState getState() {
        return state;
    }

    /** The update on offer, or null. */
    public UpdatePackage getUpdatePackage() {
        return updatePackage;
    }

    public void setUpToDate() {
        state = PackageState.kUpToDate;
        updatePackage = null;
    }
}
