/*
 * Fills each drawer row with an entry's icon and title and, when the subclass allows badges
 * through shouldDisplayBadge and the entry's count is positive, a badge showing that count. Rows
 * are recycled: the first getView for a row inflates the layout given to the constructor and
 * caches its four child views in a ViewHolder stored as the view's tag, and later calls reuse that
 * holder.
 */
package com.obsatro.mydrive.gui.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.mydrive.R;

import java.util.List;

/**
 * This adapter is used to populate a list of entries in the drawer menu.
 */
public abstract class DrawerAdapterBase extends ArrayAdapter<DrawerMenuEntry> {

    private final LayoutInflater mLayoutInflater;
    private final int mListItemResource;

    public DrawerAdapterBase(final Context context, final int resource, final List<DrawerMenuEntry> objects) {
        super(context, resource, objects);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The same resource is handed to ArrayAdapter and kept here for inflation; it must contain
        // the four ids looked up in getView.
        mListItemResource = resource;
    }

    /**
     * Sets the menu item title in the ListView.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(mListItemResource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mThumbnailImageView = (ImageView) convertView.findViewById(R.id.iv_menu_item_thumbnail);
            viewHolder.mTitleTextView = (TextView) convertView.findViewById(R.id.tv_menu_item_title);
            viewHolder.mBadgeFrameLayout = (FrameLayout) convertView.findViewById(R.id.fl_menu_item_badge);
            viewHolder.mBadgeCountTextView = (TextView) convertView.findViewById(R.id.tv_menu_item_badge_count);
            convertView.setTag(viewHolder);
        } else {
            // Recycled rows were inflated by the branch above, which stored the ViewHolder as
            // their tag.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final DrawerMenuEntry drawerMenuEntry = getItem(position);
        viewHolder.mThumbnailImageView.setImageResource(drawerMenuEntry.mThumbnailResource);
        viewHolder.mTitleTextView.setText(drawerMenuEntry.mTitle);

        // A count of 0 or less hides the badge. The else branch must set GONE, because a recycled
        // row may still show the badge of the entry it held before.
        if (shouldDisplayBadge() && drawerMenuEntry.mBadgeItemCount > 0) {
            viewHolder.mBadgeFrameLayout.setVisibility(View.VISIBLE);
            // setText with an int would be read as a string resource id, so the count is turned
            // into text first.
            viewHolder.mBadgeCountTextView.setText(String.valueOf(drawerMenuEntry.mBadgeItemCount));
        } else {
            viewHolder.mBadgeFrameLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    protected abstract boolean shouldDisplayBadge();

    class ViewHolder {
        ImageView mThumbnailImageView;
        TextView mTitleTextView;
        FrameLayout mBadgeFrameLayout;
        TextView mBadgeCountTextView;
    }
}
