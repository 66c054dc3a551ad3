package mch.careware.android.Control;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import mch.careware.android.Adapter.ExpenseAdapter;
import mch.careware.android.Classes.ExpenseItem;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;

/**
 * Popup for the odometer reading at the start or the stop of a drive. Without an open km
 * registration for the current contract it records the start (licence plate and km); with one it
 * asks for the end km and turns the drive into km expenses. A stored registration returns
 * RESULT_OK.
 *
 * The day comes from the extra "date" (a Date, from the agenda) or "Date" (a formatted date
 * time, from the expenses screen). Without either, a start is recorded now and a stop on the
 * day of the open registration.
 */
public class KmRegistrationPopup extends Activity implements View.OnClickListener {

	private int contractID;
	private Date date;
	private ExpenseItem currentKM;

	private EditText licensePlateText;
	private EditText kmStartText;
	private EditText kmEndText;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) return;
		AppSwitchProtectionUtils.Protect(this);

		contractID = ((Global) getApplicationContext()).getEmployee().getCurrentContract().getID();
		currentKM = ExpenseAdapter.getCurrentKM(this, contractID);
		ReadExtras();

		setContentView(R.layout.kmregistrationpopup);
		setFinishOnTouchOutside(false);
		createView();
	}

	private void ReadExtras()
	{
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			date = (Date) extras.getSerializable("date");
			if (date == null)
				date = DateTime.TryParseDateTime(extras.getString("Date"), null);
		}

		if (date == null)
			date = currentKM == null ? DateTime.Now() : currentKM.getDate();
	}

	private void createView()
	{
		boolean isStop = currentKM != null;

		((TextView) findViewById(R.id.kmTitle)).setText(isStop ? R.string.km_registration_stop_title : R.string.km_registration_start_title);

		licensePlateText = (EditText) findViewById(R.id.kmLicensePlate);
		kmStartText = (EditText) findViewById(R.id.kmStart);
		kmEndText = (EditText) findViewById(R.id.kmEnd);

		if (isStop)
		{
			// The start of an open registration is fixed; only the end is typed.
			if (currentKM.getLicense() != null)
				licensePlateText.setText(currentKM.getLicense());
			kmStartText.setText(Integer.toString(currentKM.getKm_start()));
			kmStartText.setEnabled(false);
			kmEndText.requestFocus();
		}
		else
		{
			findViewById(R.id.kmEndContainer).setVisibility(View.GONE);
		}

		((Button) findViewById(R.id.buttonSave)).setOnClickListener(this);
		((Button) findViewById(R.id.buttonCancel)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.buttonSave)
		{
			if (currentKM == null)
				SaveStart();
			else
				SaveStop();
		}
		else if (v.getId() == R.id.buttonCancel)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void SaveStart()
	{
		Integer kmStart = ReadNumber(kmStartText);
		if (kmStart == null)
		{
			Toast.makeText(this, R.string.expense_save_failed_value_km_begin, Toast.LENGTH_LONG).show();
			return;
		}

		if (!ExpenseAdapter.startKM(this, Integer.toString(contractID), licensePlateText.getText().toString().trim(), kmStart, date))
		{
			Toast.makeText(this, R.string.km_registration_save_failed, Toast.LENGTH_LONG).show();
			return;
		}

		setResult(RESULT_OK);
		finish();
	}

	/**
	 * The end must lie above the start. Km that no configured expense could take are reported,
	 * but the registration is still closed.
	 */
	private void SaveStop()
	{
		Integer kmEnd = ReadNumber(kmEndText);
		if (kmEnd == null || kmEnd <= currentKM.getKm_start())
		{
			Toast.makeText(this, R.string.expense_save_failed_value_km_end, Toast.LENGTH_LONG).show();
			return;
		}

		int kmLeft = ExpenseAdapter.stopKM(this, Integer.toString(contractID), licensePlateText.getText().toString().trim(), currentKM.getKm_start(), kmEnd, date);
		if (kmLeft < 0)
		{
			Toast.makeText(this, R.string.km_registration_save_failed, Toast.LENGTH_LONG).show();
			return;
		}

		if (kmLeft > 0)
			Toast.makeText(this, String.format(getString(R.string.km_registration_km_left), kmLeft), Toast.LENGTH_LONG).show();

		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Returns null for an empty, negative or unreadable number.
	 */
	private Integer ReadNumber(EditText field)
	{
		try
		{
			int value = Integer.parseInt(field.getText().toString().trim());
			return value < 0 ? null : value;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(LocaleUtils.updateLocale(newBase));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		LocaleUtils.updateLocale(this);
	}
}
