package com.obsatro.commons.events;

import android.content.Context;

/**
 * Whether the head unit speaks an IDX protocol version this app understands. Until a head unit
 * has answered, the versions count as matching.
 */
public final class IDXProtocolVersionChecker {
    static final String PREFERENCES = "IdxProtocolVersion";
    static final String KEY_MATCH = "idx_protocol_match";

    private IDXProtocolVersionChecker() {
    }

    public static boolean getIdxProtocolMatch(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_MATCH, true);
    }
}
