package com.obsatro.mydrive.gui.drawer;

/**
 * This class represents a menu item in the drawer menu.
 */
public class DrawerMenuEntry {

    // Different types of actions that can result from selecting a drawer menu item.
    public static final String ACTION_REQUEST_AUTHENTICATION = "ACTION_REQUEST_AUTHENTICATION";
    public static final String ACTION_REPLACE_FRAGMENT = "ACTION_REPLACE_FRAGMENT";
    public static final String ACTION_SHOW_ROUTE_PLANNER = "ACTION_SHOW_ROUTE_PLANNER";
    public static final String ACTION_OPEN_URL = "ACTION_OPEN_URL";
    public static final String ACTION_HIDE_DRAWER = "ACTION_HIDE_DRAWER";

    public final int mThumbnailResource;
    public final String mTitle;
    /**
     * Null when the entry was built with the three-argument constructor.
     */
    public final Class<?> mClass;

    public final String mAction;

    /**
     * Left mutable so the count can change after creation. The adapter hides the badge for 0 and
     * for negative values.
     */
    public int mBadgeItemCount = 0;

    public DrawerMenuEntry(final String action, final int thumbnailResource, final String title) {
        this(action, thumbnailResource, title, null);
    }

    public DrawerMenuEntry(final String action, final int thumbnailResource, final String title, final Class<?> activityClass) {
        mAction = action;
        mThumbnailResource = thumbnailResource;
        mTitle = title;
        mClass = activityClass;
    }

    /**
     * Sets which data to show in the menu ListView for this menu item.
     */
    @Override
    public String toString() {
        return mTitle;
    }
}
