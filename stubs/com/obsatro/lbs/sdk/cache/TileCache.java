/*
 * Stand-in for the map SDK (outside code that cannot be had): tiles kept on disk, one file per tile
 * in a folder per group, read back while younger than the age asked.
 */
package com.obsatro.lbs.sdk.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TileCache {
    private final File mDirectory;

    public TileCache(File directory) {
        mDirectory = directory;
    }

    /** The tile's data, or null when it is not kept or older than maxAgeMillis. */
    public InputStream getTile(String group, String key, long maxAgeMillis) {
        File file = new File(new File(mDirectory, group), key);
        if (!file.isFile() || System.currentTimeMillis() - file.lastModified() > maxAgeMillis) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** Keeps the tile; written aside first, so a reader never sees half a tile. */
    public void insertTile(String group, String key, byte[] data) {
        File folder = new File(mDirectory, group);
        File part = new File(folder, key + ".part");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(data);
        } catch (IOException e) {
            return;
        }
        part.renameTo(new File(folder, key));
    }
}
