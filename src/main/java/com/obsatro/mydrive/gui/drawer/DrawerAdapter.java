package com.obsatro.mydrive.gui.drawer;

import android.content.Context;

import com.obsatro.commons.events.IDXProtocolVersionChecker;

import java.util.List;

/**
 * This adapter is used to populate a list of entries in the drawer menu.
 */
public class DrawerAdapter extends DrawerAdapterBase {

    public DrawerAdapter(final Context context, final int resource, final List<DrawerMenuEntry> objects) {
        super(context, resource, objects);
    }

    /**
     * Badges appear only when getIdxProtocolMatch reports a match for this adapter's context.
     */
    @Override
    protected boolean shouldDisplayBadge() {
        return IDXProtocolVersionChecker.getIdxProtocolMatch(getContext());
    }
}
