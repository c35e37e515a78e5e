/*
 * Stand-in for the map-update library (outside code that cannot be had): the map packages
 * installed on this phone, kept as a JSON list of InstalledPackage in one file, and their update.
 * An update that fits on the disk makes the package up to date and drops its pending update.
 * Until the phone has a list, it starts from the small one of this machine, installed_packages.json
 * beside this file.
 */
package com.obsatro.mapupdatelibrary;

import com.google.gson.Gson;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapUpdate {
    public enum ErrorTypes {
        EErrorNone, EErrorCommunicationError, EErrorNoNetworkConnection, EErrorNoStorageSpace,
        EErrorOutOfDiskSpaceQuota
    }

    private static final File MACHINE_PACKAGES = new File("stubs/com/obsatro/mapupdatelibrary/installed_packages.json");

    private final File mPackagesFile;

    /** @param packagesFile the phone's list of installed packages, written on the first update. */
    public MapUpdate(File packagesFile) {
        mPackagesFile = packagesFile;
    }

    public synchronized List<InstalledPackage> getInstalledPackages() {
        File packagesFile = mPackagesFile.exists() ? mPackagesFile : MACHINE_PACKAGES;
        if (!packagesFile.exists()) {
            return new ArrayList<>();
        }
        try (Reader reader = new FileReader(packagesFile)) {
            return new ArrayList<>(Arrays.asList(new Gson().fromJson(reader, InstalledPackage[].class)));
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    /** Installs the package's pending update, if it still has one. */
    public synchronized ErrorTypes update(InstalledPackage installedPackage) {
        List<InstalledPackage> packages = getInstalledPackages();
        for (InstalledPackage stored : packages) {
            if (stored.getRegionId() == installedPackage.getRegionId() && stored.getType() == installedPackage.getType()) {
                if (stored.getUpdatePackage() != null
                        && stored.getUpdatePackage().getSize() > mPackagesFile.getAbsoluteFile().getParentFile().getUsableSpace()) {
                    return ErrorTypes.EErrorNoStorageSpace;
                }
                stored.setUpToDate();
                try (Writer writer = new FileWriter(mPackagesFile)) {
                    new Gson().toJson(packages, writer);
                } catch (IOException e) {
                    return ErrorTypes.EErrorNoStorageSpace;
                }
                return ErrorTypes.EErrorNone;
            }
        }
        // The map server offers nothing for a package that is not installed.
        return ErrorTypes.EErrorCommunicationError;
    }
}
