package com.obsatro.mydrive.commons.components.list;

import android.content.res.Resources;

import com.obsatro.mydrive.commons.R;

/**
 * A row of a list of places: a primary, a secondary (HTML) and a tertiary text (indexes 0, 1 and
 * 2), an icon and the object it stands for. An ADD_HOME or ADD_WORK row stands for no object; it
 * offers to add that place. The row's listener hears each change of a text.
 *
 * @param <T> the type of the object a row stands for
 */
public class LocationListItem<T> {
    public enum Type {
        REGULAR, ADD_HOME, ADD_WORK
    }

    public interface OnListItemTextChangedListener {
        void onListItemTextChanged(LocationListItem<?> item, int index, String text);
    }

    private final Type mType;
    private final String[] mTexts;
    private final T mRepresentedObject;
    private final int mDrawableResId;
    private OnListItemTextChangedListener mListener;

    public LocationListItem(String primary, String secondary, String tertiary, T representedObject,
                            int drawableResId) {
        mType = Type.REGULAR;
        mTexts = new String[] {primary, secondary, tertiary};
        mRepresentedObject = representedObject;
        mDrawableResId = drawableResId;
    }

    protected LocationListItem(Type type, Resources resources) {
        mType = type;
        mTexts = new String[] {resources.getString(type == Type.ADD_HOME ? R.string.tt_mobile_add_home
                : R.string.tt_mobile_add_work), null, null};
        mRepresentedObject = null;
        mDrawableResId = type == Type.ADD_HOME ? R.drawable.ic_list_home : R.drawable.ic_list_work;
    }

    public boolean isTypeOf(Type type) {
        return mType == type;
    }

    public T getRepresentedObject() {
        return mRepresentedObject;
    }

    /** The text at the index; "" when there is none. */
    public String getText(int index) {
        return mTexts[index] == null ? "" : mTexts[index];
    }

    public int getDrawableResId() {
        return mDrawableResId;
    }

    public void setOnListItemTextChangedListener(OnListItemTextChangedListener listener) {
        mListener = listener;
    }

    protected static void setText(LocationListItem<?> item, int index, String text) {
        item.mTexts[index] = text;
        if (item.mListener != null) {
            item.mListener.onListItemTextChanged(item, index, text);
        }
    }
}
