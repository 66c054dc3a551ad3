package mch.careware.android.Control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A radio button that shows a state but takes no touches or focus, so a click on the list row
 * around it is handled by the row.
 */
public class InertRadioButton extends RadioButton
{
	public InertRadioButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setClickable(false);
		setFocusable(false);
	}
}
