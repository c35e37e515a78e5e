package com.obsatro.aivi.idxproxy.idxservice;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The IDX protocol versions this app speaks (a head unit of any version from the minimum
 * compatible one up to its own is understood), and the format version of the NDS file tree it keeps.
 */
public class ProtocolVersions {
    private static final int IDX_PROTOCOL_VERSION = 5;
    private static final int IDX_MINIMUM_COMPATIBLE_VERSION = 3;
    private static final int NDS_FILE_TREE_VERSION = 1;
    private static final String KEY_NDS_FILE_TREE_VERSION = "nds_file_tree_version";

    private final SharedPreferences mPreferences;

    public ProtocolVersions(Context context) {
        mPreferences = context.getSharedPreferences("ProtocolVersions", Context.MODE_PRIVATE);
    }

    public static int getIdxProtocolVersion() {
        return IDX_PROTOCOL_VERSION;
    }

    public static int getIdxMinimumCompatibleVersion() {
        return IDX_MINIMUM_COMPATIBLE_VERSION;
    }

    /** True when the NDS file tree kept has another format than this app's; from now on it has this app's. */
    public boolean checkAndUpdateNdsFileTreeVersion() {
        if (mPreferences.getInt(KEY_NDS_FILE_TREE_VERSION, 0) == NDS_FILE_TREE_VERSION) {
            return false;
        }
        mPreferences.edit().putInt(KEY_NDS_FILE_TREE_VERSION, NDS_FILE_TREE_VERSION).apply();
        return true;
    }
}
