package mch.careware.android.Entities.Gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import mch.careware.android.R;

/**
 * The root of a check box or radio button list row. The list checks the row, and the row passes
 * the state on to its check box or radio button, which take no touches themselves.
 */
public class CheckBoxList extends LinearLayout implements Checkable
{
	private boolean checked;

	public CheckBoxList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean isChecked()
	{
		return checked;
	}

	@Override
	public void setChecked(boolean checked)
	{
		this.checked = checked;

		View box = findViewById(R.id.itemCheckBox);
		if (box == null || box.getVisibility() != View.VISIBLE)
			box = findViewById(R.id.itemRadioButton);
		if (box instanceof Checkable)
			((Checkable) box).setChecked(checked);
	}

	@Override
	public void toggle()
	{
		setChecked(!checked);
	}
}
