/*
 * Stand-in for the nspyre commons UI library (outside code that cannot be had): a text field
 * that shows an error by its background as well as by the error message.
 */
package nl.nspyre.commons.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextWithErrorBackground extends EditText {

    public EditTextWithErrorBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A message marks the field red; null clears both. */
    @Override
    public void setError(CharSequence error) {
        super.setError(error);
        if (getBackground() != null) {
            if (error == null) {
                getBackground().clearColorFilter();
            } else {
                getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
}
