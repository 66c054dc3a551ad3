/*
 * Shows a popup for editing one item: a minute value in a NumberPicker, a team chosen from a
 * spinner, and a remark that can be typed or picked from a list of stock remarks. onCreate reads
 * the item from the calling intent's extras and reads setting A19, then loads the teams and builds
 * the view. Save and Cancel both return the picker value, the position, the remark text and the
 * selected team's ID, with RESULT_OK or RESULT_CANCELED; Cancel first puts the picker back to its
 * starting value. On a configuration change the view is rebuilt in place, and the typed remark and
 * picker value are carried over.
 */
package mch.careware.android.Control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.RemarkAdapter;
import mch.careware.android.Adapter.TeamAdapter;
import mch.careware.android.Classes.Team;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.ApiHelper;
import mch.careware.android.Utils.ApiLevel;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;

public class ProxItemEditPopup extends Activity implements View.OnClickListener,
	TextView.OnEditorActionListener {
	
	/**
	 * Picker value at opening; Cancel restores it so a cancelled result reports the original
	 * number.
	 */
	private int start_integer = 0;
	private String remark = "";
	private List<Team> teams;

	/**
	 * Passed back unchanged as "position" so the caller can match the result to its item.
	 */
	private int current_position;
	int employeecontractteam_id;
	int zop_team_id;
	int recorded_team_id;
	int maxminutes;
	Boolean editable = true;
	private Boolean allowEdit = true;
	private Boolean allowChoose = true;
	
	private String[] remarks;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) return;
		AppSwitchProtectionUtils.Protect(this);
		Global appData = (Global)getApplicationContext();
		if (appData == null || appData.getEmployee() == null) { finish(); return; }
		
			
		//Get the data from the calling activity.
		Bundle extras = getIntent().getExtras();
		// Missing extras default to 0, so the picker then starts at zero.
		int currentValue = extras.getInt("current", 0);
		current_position=extras.getInt("position", 0);
		// After a restore the remark comes from "text", written by onSaveInstanceState, so unsaved
		// typing survives.
		if (savedInstanceState == null)
			remark = extras.getString("remark");
		else
			remark = savedInstanceState.getString("text");
		employeecontractteam_id = extras.getInt("employeecontractteam_id", 0);
		zop_team_id = extras.getInt("zop_team_id", 0);
		recorded_team_id = extras.getInt("recorded_team_id", 0);
		maxminutes = extras.getInt("maxminutes", 0);
		editable = extras.getBoolean("editable"); 
		
		//Setting A19: values 1 and 4 block typing a remark, values 2 and 5 block choosing one from the list.
		int zop_var = (new ConfigAdapter(this)).getConfigurationValueInt("A19");
		
		// Example: A19 = 4 gives allowEdit false and allowChoose true, so only the list can set
		// the remark.
		allowEdit = (zop_var != 1 && zop_var != 4) ?  true : false;
		allowChoose = (zop_var != 2 && zop_var != 5) ?  true : false;
		
		// Order matters: teams must be loaded before createView, which sizes the team spinner from
		// this.teams, and recorded_team_id and zop_team_id must already be read from extras.
		createSpinnerOptions();
		createView();
		
		
		// Needs the layout set by createView, which also limits the picker's range to
		// 0..maxminutes.
		NumberPicker numberPicker = (NumberPicker) findViewById(R.id.proxtimepicker);
		numberPicker.setCurrent(currentValue);
		
        this.start_integer = currentValue;
    }
    @SuppressWarnings("unchecked")
	private void createView()
    {
        setContentView(R.layout.proxitemeditpopup);
        // Used by HideSoftInputFromSearchField, which runs at the end of this method.
        this.inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

		Team[] spinnerArray = new Team[this.teams.size()];
		spinnerArray = (this.teams).toArray(spinnerArray);
		
		//Create the spinner.
		Spinner spinner = (Spinner) findViewById(R.id.teamSpinner);
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Preselects the recorded team; if no ID matches, the spinner stays on its first team.
		setSpinner(recorded_team_id);
		
		//Create the spinner.
		spinner = (Spinner) findViewById(R.id.remarkSpinner);
		this.remarks = RemarkAdapter.getRemarks(this, this.remark);
		
		adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, this.remarks);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	  
		// Picking a remark replaces the text field; the "-" entry clears it instead.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				// While isUpdating is true, a selection leaves the text field untouched.
				if (isUpdating)
					return;
				
				EditText editText = (EditText) findViewById(R.id.remarkText);
				editText.setText(parent.getItemAtPosition(position).toString().equals("-") ? "" : parent.getItemAtPosition(position).toString());
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		
		NumberPicker numberPicker = (NumberPicker) findViewById(R.id.proxtimepicker);
		numberPicker.setShowTime(true);
		numberPicker.setRange(0, maxminutes);
		
		Button save = (Button) findViewById(R.id.buttonSave);
        save.setOnClickListener(this);
        
        Button cancel = (Button) findViewById(R.id.buttonCancel);
        cancel.setOnClickListener(this);
		
		// When editable is false every control is disabled; the remark list also needs
		// allowChoose.
		numberPicker.setEnabled(editable);
		spinner.setEnabled(editable && allowChoose);
		spinner = (Spinner) findViewById(R.id.teamSpinner);
		spinner.setEnabled(editable);
		EditText editText = (EditText) findViewById(R.id.remarkText);
		editText.setEnabled(editable);

		// Same view as editText above; this later setEnabled is the one that holds, and it also
		// requires allowEdit.
		inputField = (EditText) findViewById(R.id.remarkText);
		inputField.setEnabled(editable && allowEdit);
		inputField.setOnEditorActionListener(this);
        inputField.setText(remark);
        
		// Read-only mode: Save is hidden and Cancel reads Close, so the only result is
		// RESULT_CANCELED.
		if (!editable)
		{
			save.setVisibility(View.GONE);
			cancel.setText(this.getString(R.string.close));
		}
		
		this.UpdateForLargeRemark();
		this.HideSoftInputFromSearchField();
    }
    
    /**
     * Only on API levels that support large remarks: the remark field gets a height of 200 pixels
     * and a limit of 2000 characters.
     */
    private void UpdateForLargeRemark()
	{
		if (!ApiHelper.HasApiLevel(ApiLevel.LargeRemark))
			return;
		
		final EditText remarkField = (EditText) findViewById(R.id.remarkText);
		
		if (remarkField == null)
			return;
		
		remarkField.setHeight(200);
		remarkField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2000)});
	}
    
	@Override
	public void onClick(View v) 
	{
		if (v.getId() == R.id.buttonSave)
			PickerPopupResult(RESULT_OK);
		else if (v.getId() == R.id.buttonCancel) {
			// Resetting first makes the returned number equal start_integer.
			NumberPicker numberPicker = (NumberPicker) findViewById(R.id.proxtimepicker);
			numberPicker.setCurrent(start_integer);
			PickerPopupResult(RESULT_CANCELED);
		}
	}
	
	/**
	 * Reads every value back from the widgets, so the result matches what is shown on screen, then
	 * closes the popup.
	 */
	private void PickerPopupResult(int ModalResult)
	{
		//Return the selected value. 
		Intent intent = new Intent();
		intent.putExtra("number", ((NumberPicker) findViewById(R.id.proxtimepicker)).getCurrent());
		intent.putExtra("position", current_position);
		intent.putExtra("remark", ((EditText) findViewById(R.id.remarkText)).getText().toString());
		intent.putExtra("team_id", ((Team)((Spinner) findViewById(R.id.teamSpinner)).getSelectedItem()).getID());
		setResult(ModalResult, intent);
		finish();
	}
	
	/**
	 * Reads the employee from Global, which onCreate has already checked for null, and builds the
	 * list from the current contract's team and user ID plus the recorded and zop teams.
	 */
	private void createSpinnerOptions()
	{
		int currentTeamID = ((Global) getApplicationContext()).getEmployee().getCurrentContract().getCurrentTeamID();
		int usercontract_id = ((Global) getApplicationContext()).getEmployee().getCurrentContract().getUserID();
		this.teams = new ArrayList<Team>();
		this.teams = TeamAdapter.getTeamsToRecordOn(this, currentTeamID, usercontract_id, recorded_team_id, zop_team_id);
	}

	//---- Skeleton Activity ----
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		//When no custom change was defined, do not create the activity again.
		//Only update the view by creating the view again.
		int current = ((NumberPicker) findViewById(R.id.proxtimepicker)).getCurrent();

		// Keeps the typed text so that createView's setText(remark) puts it back; any exception
		// here is ignored.
		try {
		
			remark = inputField.getText().toString();
			this.HideSoftInputFromSearchField();
		
		} catch (Exception e) { }
		
		// Rebuilds the layout; the picker is reset afterwards from the captured value, and the
		// team spinner goes back to recorded_team_id.
		createView();

		try {
			
			this.HideSoftInputFromSearchField();
		
		} catch (Exception e) { }
				
		((NumberPicker) findViewById(R.id.proxtimepicker)).setCurrent(current);
		this.isUpdating = false;
		
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateLocale(this);
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
	    // Wraps the base context so resources load in the locale set by LocaleUtils.
	    super.attachBaseContext(LocaleUtils.updateLocale(newBase));
	}
	
	@Override
	public void onRestoreInstanceState(Bundle bundle)
	{ 
		// Closes the popup when the employee data is gone, as onCreate does.
		Global appData = (Global)getApplicationContext();
		if (appData == null || appData.getEmployee() == null) 
			finish(); 
	}
	
	private void setSpinner(int team_id)
	{
		// IDs of zero or below select nothing; otherwise the first team with a matching ID is
		// selected.
		if (team_id <= 0) return;
		Spinner spinner = (Spinner) findViewById(R.id.teamSpinner);
		int i;
		for (i=0; i<spinner.getCount(); i++)
		{
			if (((Team)spinner.getItemAtPosition(i)).getID() == team_id) 
			{
				spinner.setSelection(i);
				break;
			}
		}
	}
	
	private EditText inputField;
	private InputMethodManager inputMethodManager;
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		// When a key event is present its key code replaces actionId, so a hardware Enter counts
		// like Done or Next. The keyboard hides on key-up or on a soft-keyboard action, where
		// event is null. Returning true consumes the action.
		if (v == inputField) 
		{
			if (event != null)
				actionId = event.getKeyCode();
			
			if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || actionId == KeyEvent.KEYCODE_ENTER)
			{
				if (event == null || event.getAction() == KeyEvent.ACTION_UP)
					this.HideSoftInputFromSearchField();
				else if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_MULTIPLE)
				{
					//Do nothing.
				}
				return true;
			}
		}
		return false;
	}
	
	private Boolean isUpdating = false;
	private void HideSoftInputFromSearchField()
	{
		//Softkeyboard hide.
		inputMethodManager.hideSoftInputFromWindow(this.inputField.getWindowToken(), 0);
	}
	
	@Override 
	public void onSaveInstanceState(Bundle bundle){
		// Falls back to remark when the view was never built.
		bundle.putString("text", inputField != null ? inputField.getText().toString() : this.remark);
		super.onSaveInstanceState(bundle);
	}
	
	@Override
	public void onPause() 
	{
		// The keyboard is hidden on pause, resume and destroy; exceptions are ignored (for
		// example, when onCreate returned early and the fields are null), and the finally block
		// makes sure super still runs.
		try 
		{
			this.HideSoftInputFromSearchField();
		}catch(Exception ex){ }
		finally 
		{
			super.onPause();
		}
	}
	
	@Override
	public void onDestroy() 
	{
		try 
		{
			this.HideSoftInputFromSearchField();
		}catch(Exception ex){ }
		finally 
		{
			super.onDestroy();
		}
	}
	
	@Override
	protected void onResume() 
	{
		try 
		{
			this.HideSoftInputFromSearchField();
		}catch(Exception ex){ }
		finally 
		{
			super.onResume();
		}
	}
}
