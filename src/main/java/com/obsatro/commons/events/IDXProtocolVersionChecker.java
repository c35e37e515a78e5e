package com.obsatro.commons.events;

import android.content.Context;
import android.content.Intent;

/**
 * Whether the head unit speaks an IDX protocol version this app understands. Until a head unit
 * has answered, the versions count as matching. Each result is told with the broadcast
 * ACTION_SET_IDX_PROTOCOL_MATCH, on which the main screen checks it again.
 */
public final class IDXProtocolVersionChecker {
    static final String PREFERENCES = "IdxProtocolVersion";
    static final String KEY_MATCH = "idx_protocol_match";
    private static final String ACTION_SET_IDX_PROTOCOL_MATCH = "com.obsatro.mydrive.aivi.SET_IDX_PROTOCOL_MATCH";

    private IDXProtocolVersionChecker() {
    }

    public static boolean getIdxProtocolMatch(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_MATCH, true);
    }

    public static void setIdxProtocolMatch(Context context, boolean match) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_MATCH, match).apply();
        context.sendBroadcast(new Intent(ACTION_SET_IDX_PROTOCOL_MATCH));
    }
}
