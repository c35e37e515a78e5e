/*
 * Binds LocationListItem entries to row views built from a caller-supplied layout, showing up to
 * three text lines and an icon. Each row's view holder registers itself as the text-changed
 * listener of the item it currently shows, so later text changes on that item update the visible
 * row without a full rebind. When a row is recycled, the item it showed before first loses its
 * listener. Icon drawables are loaded once per resource id and cached in a static map shared by
 * every adapter instance.
 */
package com.obsatro.mydrive.commons.components.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.mydrive.commons.R;

public class LocationListAdapter<T> extends ArrayAdapter<LocationListItem<T>>
{
    private final Context mContext;
    /**
     * Row layout; it must contain the three text views and the icon view looked up by id in
     * getView, or the holder fields end up null.
     */
    private final int mResId;
    /**
     * Static, so the cache lives as long as the class and each drawable is loaded with the context
     * of the first adapter that asked for it.
     */
    private final static SparseArray<Drawable> sIcons = new SparseArray<>();

    public LocationListAdapter(Context context, int resId)
    {
        super(context, resId);
        mContext = context;
        mResId = resId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ListItemViewHolder holder;

        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(mResId, parent, false);

            holder = new ListItemViewHolder();
            holder.mPrimary = (TextView) convertView.findViewById(R.id.tv_list_control_primary);
            holder.mSecondary = (TextView) convertView.findViewById(R.id.tv_list_control_secondary);
            holder.mTertiary = (TextView) convertView.findViewById(R.id.tv_list_control_tertiary);
            holder.mIcon = (ImageView) convertView.findViewById(R.id.iv_list_control_icon);

            // The holder is kept in the tag so recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        }
        else
        {
            holder = (ListItemViewHolder) convertView.getTag();

            if(holder != null) {
                // Clears the listener on the item this row displayed before, so that item no
                // longer calls into a holder about to show another item.
                holder.mItem.setOnListItemTextChangedListener(null);
            }
        }

        LocationListItem<T> item = getItem(position);

        // index 0: primary text
        holder.mPrimary.setVisibility(item.getText(0).isEmpty() ? View.GONE : View.VISIBLE);
        holder.mPrimary.setText(item.getText(0));

        // index 1: secondary text
        String secondaryText = item.getText(1);
        // Unlike the primary line, secondary and tertiary text are only set when non-empty; when
        // hidden they keep their previous text.
        if(secondaryText.isEmpty()) {
            holder.mSecondary.setVisibility(View.GONE);
        } else {
            holder.mSecondary.setVisibility(View.VISIBLE);
            // Only the secondary line is interpreted as HTML markup.
            holder.mSecondary.setText(Html.fromHtml(secondaryText));
        }

        // index 2: tertiary text
        String tertiaryText = item.getText(2);

        if(tertiaryText.isEmpty()) {
            holder.mTertiary.setVisibility(View.GONE);
        } else {
            holder.mTertiary.setVisibility(View.VISIBLE);
            holder.mTertiary.setText(tertiaryText);
        }

        // mItem is set before registering so the identity check in onListItemTextChanged matches
        // this item.
        holder.mItem = item;
        item.setOnListItemTextChangedListener(holder);

        Drawable iconDrawable = getIconDrawable(item.getDrawableResId(), mContext);
        holder.mIcon.setImageDrawable(iconDrawable);

        return convertView;
    }

    private static Drawable getIconDrawable(int resId, Context context) {

        // SparseArray.get returns null for an id not yet cached, which triggers the one-time load.
        Drawable drawable = sIcons.get(resId);

        if(drawable == null) {
            drawable = ContextCompat.getDrawable(context, resId);
            sIcons.put(resId, drawable);
        }

        return drawable;
    }

    protected static class ListItemViewHolder implements LocationListItem.OnListItemTextChangedListener
    {
        public ImageView mIcon;
        TextView mPrimary;
        TextView mSecondary;
        TextView mTertiary;
        LocationListItem<?> mItem;

        @Override
        public void onListItemTextChanged(LocationListItem<?> item, int index, String text)
        {
            // The identity check drops callbacks from any item this holder no longer shows.
            if(mItem == item)
            {
                    // 0: primary, 1: secondary, 2: tertiary text
                    switch (index) {
                        case 0:
                            mPrimary.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
                            mPrimary.setText(text);
                            break;
                        case 1:
                            mSecondary.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
                            mSecondary.setText(Html.fromHtml(text));
                            break;
                        case 2:
                            if (text.isEmpty()) {
                                mTertiary.setVisibility(View.GONE);
                            } else {
                                mTertiary.setVisibility(View.VISIBLE);
                                mTertiary.setText(text);
                            }
                            break;
                        default:
                            // Indexes outside 0 to 2 are rejected.
                            throw new IllegalArgumentException("Unknown index: " + index);
                    }
            }
        }
    }
}
