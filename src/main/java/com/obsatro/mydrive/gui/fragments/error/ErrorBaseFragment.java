package com.obsatro.mydrive.gui.fragments.error;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Button;

/**
 * Base of the error screens: a message with an action button, shown by a host that takes the
 * screen away again when asked.
 */
public abstract class ErrorBaseFragment extends Fragment {
    /** The host of an error screen: it takes the screen away. */
    public interface DismissibleListener {
        void onDismissAction();
    }

    protected DismissibleListener mDismissibleListener;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        mDismissibleListener = (DismissibleListener) context;
    }

    @Override
    public void onDetach() {
        mDismissibleListener = null;
        super.onDetach();
    }

    /** Gives the screen's action button what it does. */
    protected abstract void setActionButtonListener(Button button);
}
