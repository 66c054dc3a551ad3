/*
 * Reads the note, its dates and the caller's ids from the intent extras, defaulting missing dates,
 * then loads the level options and builds the view in createView. The two date fields are the
 * state shared by the view code: PickDate writes them, UpdateDateButtons shows them and TrySave
 * checks and returns them. Every button click goes through onClick, which routes to the picker,
 * the save or the cancel.
 */
package mch.careware.android.Control;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import mch.careware.android.Adapter.ClientNoteAdapter;
import mch.careware.android.Classes.ClientNoteListOptionItem;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StringUtils;

/**
 * Popup to add or edit a client note: its text, its validity dates and, for a new note, the level
 * it belongs to (the client, a zop or a zop product). An edit is recognised by the extra
 * "internalNoteID"; its level is shown but fixed.
 *
 * Save returns RESULT_OK with "note", "valid_from", "valid_to" (MaxDate when open-ended),
 * "internalNoteID", "position", and for a new note on a zop level "zop_id" and
 * "zopproduct_id". Cancel and Back return RESULT_CANCELED.
 */
public class ClientNoteEditPopup extends Activity implements View.OnClickListener {

	/**
	 * Set from whether the extra "internalNoteID" exists, not from its value, so an edit passing
	 * id 0 still counts as an edit.
	 */
	private boolean isEdit;
	private long internalNoteID;
	private int position;
	private Date validFrom;
	private Date validTo;
	private ClientNoteListOptionItem[] options;

	private EditText noteText;
	private Spinner levelSpinner;
	private Button validFromButton;
	private Button validToButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When SavedInstanceHelper.AppWasKilled returns true, onCreate stops here, before any
		// extra is read or any layout is set.
		if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) return;
		AppSwitchProtectionUtils.Protect(this);

		Bundle extras = getIntent().getExtras();
		isEdit = extras.containsKey("internalNoteID");
		// For a new note this stays 0, and TrySave returns that 0 as "internalNoteID".
		internalNoteID = extras.getLong("internalNoteID", 0);
		position = extras.getInt("position", 0);
		int clientID = extras.getInt("clientID", 0);
		// Read as a Serializable Long rather than with getLong, so a missing appointment stays
		// null instead of becoming 0.
		Long internalAppointmentID = (Long) extras.getSerializable("internalAppointmentID");
		validFrom = (Date) extras.getSerializable("valid_from");
		validTo = (Date) extras.getSerializable("valid_to");
		// After these defaults neither date is null; a missing start becomes today and a missing
		// end becomes MaxDate, which stands for an open end.
		if (validFrom == null)
			validFrom = DateTime.CurrentDate();
		if (validTo == null)
			validTo = DateTime.MaxDate();

		// An edited note keeps its level; a new note can be put on any level the client or the
		// appointment offers.
		options = isEdit
				? ClientNoteAdapter.getNoteListOption(this, internalNoteID)
				: ClientNoteAdapter.getNoteListOptions(this, clientID, internalAppointmentID, false);

		// The layout must be set before createView, whose findViewById calls would otherwise find
		// no views.
		setContentView(R.layout.clientnoteeditpopup);
		setFinishOnTouchOutside(false);
		createView(extras.getString("note"));
	}

	private void createView(String note)
	{
		noteText = (EditText) findViewById(R.id.noteText);
		noteText.setText(note == null ? "" : note);
		// Puts the cursor after the existing text, so typing continues the note.
		noteText.setSelection(noteText.getText().length());

		levelSpinner = (Spinner) findViewById(R.id.noteLevelSpinner);
		// With no options the spinner is hidden, and TrySave then adds no "zop_id" or
		// "zopproduct_id".
		if (options != null && options.length > 0)
		{
			ArrayAdapter<ClientNoteListOptionItem> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			levelSpinner.setAdapter(adapter);
			// In an edit the level is still shown in the spinner but cannot be changed.
			levelSpinner.setEnabled(!isEdit);
		}
		else
		{
			levelSpinner.setVisibility(View.GONE);
		}

		validFromButton = (Button) findViewById(R.id.buttonValidFrom);
		validFromButton.setOnClickListener(this);
		validToButton = (Button) findViewById(R.id.buttonValidTo);
		validToButton.setOnClickListener(this);
		UpdateDateButtons();

		((Button) findViewById(R.id.buttonSave)).setOnClickListener(this);
		((Button) findViewById(R.id.buttonCancel)).setOnClickListener(this);
	}

	/**
	 * An open end (MaxDate) shows as "-".
	 */
	private void UpdateDateButtons()
	{
		validFromButton.setText(DateTime.FormatDateTimeShort(validFrom));
		validToButton.setText(DateTime.IsNullOrMax(validTo) ? "-" : DateTime.FormatDateTimeShort(validTo));
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.buttonSave)
			TrySave();
		else if (v.getId() == R.id.buttonCancel)
			Cancel();
		else if (v.getId() == R.id.buttonValidFrom)
			PickDate(true);
		else if (v.getId() == R.id.buttonValidTo)
			PickDate(false);
	}

	private void PickDate(final boolean isFrom)
	{
		Calendar calendar = Calendar.getInstance();
		// An open end would open the picker at MaxDate, so the end picker then starts at validFrom
		// instead; with validFrom 3 May and an open end, both pickers open on 3 May.
		Date shown = isFrom || DateTime.IsNullOrMax(validTo) ? validFrom : validTo;
		calendar.setTime(shown);

		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
			{
				Calendar picked = Calendar.getInstance();
				// clear() drops the current time of day, so the picked date is midnight of that
				// day; without it, the hours of the moment of picking would stay in the date.
				picked.clear();
				picked.set(year, month, dayOfMonth);
				if (isFrom)
					validFrom = picked.getTime();
				else
					validTo = picked.getTime();
				// Redraws both buttons so the new date shows, or "-" if the end is still open.
				UpdateDateButtons();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * A blank note, or an end before the start, is refused and the popup stays open.
	 */
	private void TrySave()
	{
		String note = noteText.getText().toString();
		if (StringUtils.IsNullOrWhiteSpace(note))
		{
			Toast.makeText(this, R.string.note_required, Toast.LENGTH_LONG).show();
			return;
		}

		// An open end skips the check, and before() is strict, so an end on the same day as the
		// start is accepted: from 10 May to 10 May saves, from 10 May to 9 May is refused.
		if (!DateTime.IsNullOrMax(validTo) && validTo.before(validFrom))
		{
			Toast.makeText(this, R.string.note_end_before_start, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("note", note);
		intent.putExtra("valid_from", validFrom);
		intent.putExtra("valid_to", validTo);
		intent.putExtra("internalNoteID", internalNoteID);
		intent.putExtra("position", position);

		// Only a new note with a visible spinner returns the chosen level; without a selected item
		// no zop extras are added.
		if (!isEdit && levelSpinner.getVisibility() == View.VISIBLE)
		{
			ClientNoteListOptionItem option = (ClientNoteListOptionItem) levelSpinner.getSelectedItem();
			if (option != null)
			{
				intent.putExtra("zop_id", option.getZop_id());
				intent.putExtra("zopproduct_id", option.getZopproduct_id());
			}
		}

		// The result must be set before finish() so that the calling activity receives it.
		setResult(RESULT_OK, intent);
		finish();
	}

	private void Cancel()
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		Cancel();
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
