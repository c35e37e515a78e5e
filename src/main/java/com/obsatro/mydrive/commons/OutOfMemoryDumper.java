package com.obsatro.mydrive.commons;

import android.os.Debug;

import java.io.File;
import java.io.IOException;

import nl.nspyre.commons.logging.Logger;

/**
 * On an OutOfMemoryError that nothing catches, writes the heap to a file beside the app's files
 * before the app dies.
 */
public final class OutOfMemoryDumper {
    private OutOfMemoryDumper() {
    }

    public static void initialize() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            if (error instanceof OutOfMemoryError) {
                try {
                    Debug.dumpHprofData(new File(System.getProperty("java.io.tmpdir"), "oom.hprof").getPath());
                } catch (IOException e) {
                    Logger.e("Cannot dump the heap: " + e);
                }
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }
}
