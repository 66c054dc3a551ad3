/*
 * Shows a day picker for one week in which each day the caller allows starts checked, then returns
 * the days the user kept for submit or retrieve. The calling intent must carry isSubmit, item, an
 * optional startDate and an editArray string of seven comma-separated flags; without extras, or
 * with any other count, the activity finishes at once. Each checkbox change updates a running
 * count that labels the OK button and enables it. Save returns the chosen days as a "0,"/"1,"
 * string along with item and isSubmit, while cancel returns only isSubmit.
 */
package mch.careware.android.Control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Date;

import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.Date.PeriodUtils;
import mch.careware.android.Utils.SavedInstanceHelper;

public class ChartStatusPopup extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener
{
	/**
	 * One flag per day of the week; filled from editArray and used as both the enabled and initial
	 * checked state.
	 */
	private Boolean[] editable = new Boolean[7];
	private Boolean isSubmit = true;
	private Date startDate;
	private int item;
	private int weekNr = 0;
	private int periodNr = 0;
	/**
	 * Kept in step by onCheckedChanged; starts at 0 and is raised by the initial setChecked calls.
	 */
	private int selectionCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Stops setup when the helper reports that the app was killed and restored.
		if (SavedInstanceHelper
				.AppWasKilled(ChartStatusPopup.this, savedInstanceState))
		{
			return;
		}

		AppSwitchProtectionUtils.Protect(ChartStatusPopup.this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chartstatuspopup);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			// getInt gives 0 when the key is absent, so a missing flag means retrieve.
			isSubmit = bundle.getInt("isSubmit") == 1;
			item = bundle.getInt("item", 0);
			startDate = (Date) bundle.getSerializable("startDate");
			if (startDate == null)
			{
				startDate = DateTime.CurrentDate();
			}
			// String.split drops trailing empty strings, so "1,0,0,1,0,0,1," still gives seven
			// entries; any other count ends the activity.
			String[] editArray = bundle.getString("editArray").split(",");
			if (editArray.length == 7)
			{
				for (int i = 0; i < editArray.length; i++)
				{
					// Anything other than exactly "1" counts as not editable.
					editable[i] = editArray[i].equals("1");
				}
			} else
			{
				finish();
				return;
			}
		} else
		{
			finish();
			return;
		}

		// Both numbers come from startDate and fill the two placeholders of the header format.
		weekNr = PeriodUtils.DateUtils.GetPeriodWeekNumber(startDate);
		periodNr = PeriodUtils.DateUtils.GetPeriodNumber(startDate);

		initiateLayout();
	}

	private void initiateLayout()
	{
		((Button) findViewById(R.id.buttonSave)).setOnClickListener(this);
		((Button) findViewById(R.id.buttonCancel)).setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.textHeader);
		if (isSubmit)
		{
			tv.setText(String.format(
					getString(R.string.overview_submit_week_title), weekNr,
					periodNr));
		} else
		{
			tv.setText(String.format(
					getString(R.string.overview_retrieve_week_title), weekNr,
					periodNr));
		}

		// Day labels start on Sunday when the week starts on Sunday
		if (DateTime.getDayOfWeek(startDate) == PeriodUtils.DayOfWeek.Sunday)
		{
			((TextView) findViewById(R.id.date01Text))
					.setText(getResources().getString(R.string.week_sunday));
			((TextView) findViewById(R.id.date02Text))
					.setText(getResources().getString(R.string.week_monday));
			((TextView) findViewById(R.id.date03Text))
					.setText(getResources().getString(R.string.week_tuesday));
			((TextView) findViewById(R.id.date04Text))
					.setText(getResources().getString(R.string.week_wednesday));
			((TextView) findViewById(R.id.date05Text))
					.setText(getResources().getString(R.string.week_thursday));
			((TextView) findViewById(R.id.date06Text))
					.setText(getResources().getString(R.string.week_friday));
			((TextView) findViewById(R.id.date07Text))
					.setText(getResources().getString(R.string.week_saturday));
		}

		// Set editable and register listeners
		CheckBox cb = ((CheckBox) findViewById(R.id.date01Check));
		// The listener is set before setChecked, so each pre-checked day fires onCheckedChanged
		// and adds to selectionCount; swapping the two calls would leave the count at 0.
		cb.setEnabled(editable[0]);
		cb.setOnCheckedChangeListener(this);
		if (editable[0])
			cb.setChecked(true);

		cb = ((CheckBox) findViewById(R.id.date02Check));
		cb.setEnabled(editable[1]);
		cb.setOnCheckedChangeListener(this);
		if (editable[1])
			cb.setChecked(true);

		cb = ((CheckBox) findViewById(R.id.date03Check));
		cb.setEnabled(editable[2]);
		cb.setOnCheckedChangeListener(this);
		if (editable[2])
			cb.setChecked(true);

		cb = ((CheckBox) findViewById(R.id.date04Check));
		cb.setEnabled(editable[3]);
		cb.setOnCheckedChangeListener(this);
		if (editable[3])
			cb.setChecked(true);

		cb = ((CheckBox) findViewById(R.id.date05Check));
		cb.setEnabled(editable[4]);
		cb.setOnCheckedChangeListener(this);
		if (editable[4])
			cb.setChecked(true);

		cb = ((CheckBox) findViewById(R.id.date06Check));
		cb.setEnabled(editable[5]);
		cb.setOnCheckedChangeListener(this);
		if (editable[5])
			cb.setChecked(true);

		cb = ((CheckBox) findViewById(R.id.date07Check));
		cb.setEnabled(editable[6]);
		cb.setOnCheckedChangeListener(this);
		if (editable[6])
			cb.setChecked(true);

		// Called once after setup, so with no editable days the count stays 0 and OK starts
		// disabled.
		updateOkButton();
	}

	private void updateOkButton()
	{
		Button btn = ((Button) findViewById(R.id.buttonSave));
		// For example three checked days give "OK (3)", and at zero the button is disabled.
		btn.setText("OK (" + Integer.toString(selectionCount) + ")");
		btn.setEnabled(selectionCount > 0);

	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.buttonSave)
		{
			PickerPopupResult(RESULT_OK);
		} else if (v.getId() == R.id.buttonCancel)
		{
			PickerPopupResult(RESULT_CANCELED);
		}
	}

	/**
	 * Always finishes the activity; only an OK result carries the selection and item back.
	 */
	private void PickerPopupResult(int resultCode)
	{
		Intent returnIntent = new Intent();
		returnIntent.putExtra("isSubmit", isSubmit ? 1 : 0);
		if (resultCode == RESULT_OK)
		{
			// Create selected dates string (format: 0,1,0,1, etc..)
			String selectedDates = "";
			// Builds one flag per day in layout order, each followed by a comma, so the result
			// always ends with a comma, e.g. "1,0,0,1,0,0,0,".
			selectedDates += ((CheckBox) findViewById(R.id.date01Check))
					.isChecked() ? "1," : "0,";
			selectedDates += ((CheckBox) findViewById(R.id.date02Check))
					.isChecked() ? "1," : "0,";
			selectedDates += ((CheckBox) findViewById(R.id.date03Check))
					.isChecked() ? "1," : "0,";
			selectedDates += ((CheckBox) findViewById(R.id.date04Check))
					.isChecked() ? "1," : "0,";
			selectedDates += ((CheckBox) findViewById(R.id.date05Check))
					.isChecked() ? "1," : "0,";
			selectedDates += ((CheckBox) findViewById(R.id.date06Check))
					.isChecked() ? "1," : "0,";
			selectedDates += ((CheckBox) findViewById(R.id.date07Check))
					.isChecked() ? "1," : "0,";
			returnIntent.putExtra("selectedItems", selectedDates);
			returnIntent.putExtra("item", item);
		}
		setResult(resultCode, returnIntent);
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
		// Each change moves the count by one, so it matches the number of checked boxes as long as
		// it starts from 0 with all boxes unchecked.
		if (button.isChecked())
			selectionCount++;
		else
			selectionCount--;
		updateOkButton();
	}
}
