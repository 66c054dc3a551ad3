/*
 * A Spinner that also notifies its OnItemSelectedListener when the entry picked in its dialog is
 * the one already selected. Android does not report a re-selection on its own, so onClick compares
 * the position from before the click with the clicked one and calls the listener itself.
 */
package mch.careware.android.Gui;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Spinner;

public class ReselectableSpinner extends Spinner {

	public ReselectableSpinner(Context context) {
		super(context);
	}
	
	public ReselectableSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ReselectableSpinner(Context context, int mode) {
		super(context, mode);
	}
	
	public ReselectableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public ReselectableSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
		super(context, attrs, defStyleAttr, mode);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Read before super.onClick, which updates the selection.
		int previousSelection = getSelectedItemPosition();
		
		super.onClick(dialog, which);
				
		// Dialog button constants are negative and never match a list position, but they are
		// excluded explicitly.
		if (previousSelection == which && !ClickedButton(which)) {
			
			Object selectedObject = this.getSelectedItem();
			
			// call the onItemSelectedListener to handle the event
			this.getOnItemSelectedListener().onItemSelected(
					ReselectableSpinner.this,
					this.getSelectedView(), 
			        previousSelection, 
			        selectedObject == null ? 0 : this.getSelectedItemId());
		}
	}
	
	private boolean ClickedButton(int which)
	{
		return which == DialogInterface.BUTTON_NEGATIVE ||
			   which == DialogInterface.BUTTON_NEUTRAL ||
			   which == DialogInterface.BUTTON_POSITIVE;
	}
}
