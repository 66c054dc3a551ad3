package mch.careware.android.Control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * A picker of a whole number in a range, with a "+" button above the value and a "-" button
 * below it. Stepping past either end wraps to the other end. With setShowTime the value is a
 * number of minutes and shows as hours and minutes, e.g. 75 as "1:15".
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener
{
	public interface OnChangedListener
	{
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	private final Button incrementButton;
	private final Button decrementButton;
	private final TextView valueText;
	private OnChangedListener listener;
	private int start = 0;
	private int end = 0;
	private int current = 0;
	private boolean showTime;

	public NumberPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		incrementButton = new Button(context);
		incrementButton.setText("+");
		incrementButton.setOnClickListener(this);
		valueText = new TextView(context);
		valueText.setGravity(Gravity.CENTER);
		valueText.setTextSize(20);
		decrementButton = new Button(context);
		decrementButton.setText("-");
		decrementButton.setOnClickListener(this);

		addView(incrementButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(valueText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(decrementButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		updateView();
	}

	public void setOnChangeListener(OnChangedListener listener)
	{
		this.listener = listener;
	}

	/**
	 * The current value is kept inside the new range.
	 */
	public void setRange(int start, int end)
	{
		this.start = start;
		this.end = end;
		current = Math.max(start, Math.min(end, current));
		updateView();
	}

	/**
	 * Sets the value without calling the listener.
	 */
	public void setCurrent(int current)
	{
		this.current = current;
		updateView();
	}

	public int getCurrent()
	{
		return current;
	}

	public void setShowTime(boolean showTime)
	{
		this.showTime = showTime;
		updateView();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		incrementButton.setEnabled(enabled);
		decrementButton.setEnabled(enabled);
		valueText.setEnabled(enabled);
	}

	@Override
	public void onClick(View v)
	{
		int newValue = v == incrementButton ? current + 1 : current - 1;
		if (newValue > end)
			newValue = start;
		else if (newValue < start)
			newValue = end;

		int oldValue = current;
		current = newValue;
		updateView();

		if (listener != null && oldValue != newValue)
			listener.onChanged(this, oldValue, newValue);
	}

	private void updateView()
	{
		if (showTime)
			valueText.setText(String.format(Locale.getDefault(), "%d:%02d", current / 60, current % 60));
		else
			valueText.setText(String.format(Locale.getDefault(), "%02d", current));
	}
}
