package com.obsatro.commons.idx;

import android.content.Context;

/**
 * The port on which the phone's IDX server waits for the car's head unit (0 while it waits for
 * none), kept where the link's other side reads it.
 */
public final class IdxPortAccessor {
    private static final String PREFERENCES = "IdxPort";
    private static final String KEY_PORT = "idx_port";

    private IdxPortAccessor() {
    }

    public static void setIdxPort(Context context, int port) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(KEY_PORT, port).apply();
    }

    public static int getIdxPort(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(KEY_PORT, 0);
    }
}
