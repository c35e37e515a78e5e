/*
 * Stand-in for the Reservoir library (not served by the registry): a key-value cache on disk
 * of a given size. init makes its folder in the app's cache folder.
 */
package com.anupcowkur.reservoir;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public final class Reservoir {
    private static File sDirectory;
    private static long sMaxSize;

    private Reservoir() {
    }

    public static synchronized void init(Context context, long maxSize) throws IOException {
        File directory = new File(context.getCacheDir(), "Reservoir");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot make the cache folder " + directory);
        }
        sDirectory = directory;
        sMaxSize = maxSize;
    }
}
