/*
 * A button for list rows that never takes focus and ignores a press while its parent row is
 * already pressed, so touching the row doesn't highlight the button.
 */
package ohm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class ListButton extends Button {
    public ListButton(final Context context, final AttributeSet attrs) {
	super(context, attrs);
	setFocusable(false);
    }

    @Override
    public void setPressed(boolean pressed) {
	// Don't take the pressed state over from a pressed parent
	if (pressed) {
	    View parent = (View) getParent();
	    if (parent.isPressed()) {
		return;
	    }
	}
	super.setPressed(pressed);
    }
}
