/*
 * Shows a popup for entering the remark of one registration item, typed or picked from a list of
 * stock remarks. onCreate reads the remark, internalItemId and isRequired from the intent extras,
 * applies setting A19 to block typing or choosing, and builds the view. When isRequired is false,
 * Save and Cancel return the text with "-" changed to "". When it is true, the popup can't be
 * dismissed: Cancel is hidden, touching outside and Back are blocked, and Save returns the remark
 * with internalItemId only when the text is neither blank nor "-".
 */
package mch.careware.android.Control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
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
import android.widget.Toast;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.RemarkAdapter;
import mch.careware.android.R;
import mch.careware.android.Utils.ApiHelper;
import mch.careware.android.Utils.ApiLevel;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StringUtils;

public class RegistrationRemarkPopup extends Activity implements View.OnClickListener,
	TextView.OnEditorActionListener {

	/**
	 * Returned only by the required path, CheckRemarkAndSave.
	 */
	private long internalItemId;
	private String remark;
	private boolean isRequired;

	private Boolean allowEdit = true;
	private Boolean allowChoose = true;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) return;
		AppSwitchProtectionUtils.Protect(this);

		//Get the data from the calling activity.
		Bundle extras = getIntent().getExtras();
		this.remark = extras.getString("remark");
		// A missing remark becomes "", so setText and RemarkAdapter get a non-null value.
		if (this.remark == null)
			this.remark = "";
		this.internalItemId = extras.getLong("internalItemId", 0);
		this.isRequired = extras.getBoolean("isRequired", false);
		
		//Setting A19: values 1 and 4 block typing a remark, values 2 and 5 block choosing one from the list.
		int zop_var = (new ConfigAdapter(this)).getConfigurationValueInt("A19");
		// Same mapping as in the item editor: A19 values 1 and 4 block typing, 2 and 5 block the
		// list.
		allowEdit = (zop_var != 1 && zop_var != 4) ?  true : false;
		allowChoose = (zop_var != 2 && zop_var != 5) ?  true : false;
		
		// Fetched before createView; HideSoftInputFromSearchField depends on it.
		this.inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		this.createView();
		
		EditText inputField = (EditText) findViewById(R.id.remarkText);
		// Puts the cursor after the prefilled remark.
		inputField.setSelection(inputField.getText().toString().length());
    }
	
	private void createView()
	{
		// The extended layout is used on API levels that support large remarks.
		if (ApiHelper.HasApiLevel(ApiLevel.LargeRemark))
			this.setContentView(R.layout.registrationremarkextendedpopup);
		else
			this.setContentView(R.layout.registrationremarkpopup);
		
        Button save = (Button) findViewById(R.id.buttonSave);
        save.setOnClickListener(this);
        
        Button cancel = (Button) findViewById(R.id.buttonCancel);
        // A required remark can't be skipped, so Cancel and closing by an outside touch are both
        // removed.
        if (!isRequired)
            cancel.setOnClickListener(this);
        else
        {
            cancel.setVisibility(View.GONE);
            this.setFinishOnTouchOutside(false);
        }
		
		this.inputField = (EditText) findViewById(R.id.remarkText);
		inputField.setText(remark);
		inputField.setEnabled(allowEdit);
		// Beyond disabling, this stops focus and sets TYPE_NULL so no keyboard opens.
		if (!allowEdit) {inputField.setFocusable(false);inputField.setInputType(InputType.TYPE_NULL);}
		inputField.setOnEditorActionListener(this);
		
		Spinner spinner = (Spinner) findViewById(R.id.remarkSpinner);
		
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, RemarkAdapter.getRemarks(this, remark));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	  
		// Selecting a remark overwrites the field even when typing is blocked; "-" clears it and
		// the cursor moves to the end.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				EditText editText = (EditText) findViewById(R.id.remarkText);
				editText.setText(parent.getItemAtPosition(position).toString().equals("-") ? "" : parent.getItemAtPosition(position).toString());
				editText.setSelection(editText.getText().length());
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		spinner.setEnabled(allowChoose);
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.buttonSave)
        {
            // A required remark goes through validation instead of returning at once.
            if (!isRequired)
                PopupResult(RESULT_OK);
            else
                CheckRemarkAndSave();
        }
		else if (v.getId() == R.id.buttonCancel)
			PopupResult(RESULT_CANCELED);
	}
	
    private void CheckRemarkAndSave()
    {
        String inputFieldText = ((EditText) findViewById(R.id.remarkText)).getText().toString();
        // Blank text such as "   " or the "-" placeholder is refused with a message, and the popup
        // stays open.
        if (inputFieldText.equals("-") || StringUtils.IsNullOrWhiteSpace(inputFieldText))
        {
            Toast.makeText(this, R.string.registration_remark_required, Toast.LENGTH_LONG).show();
            return;
        }

        //Return the data to the calling activity.
        Intent intent = new Intent();
        intent.putExtra("remark", inputFieldText);
        // internalItemId is returned so the caller knows which item the remark belongs to.
        intent.putExtra("internalItemId", internalItemId);
        setResult(RESULT_OK, intent);
        finish();
    }
	
	private void PopupResult(int ModalResult)
	{
		//Return the data to the calling activity. 
		Intent intent = new Intent();
		String inputFieldText = ((EditText) findViewById(R.id.remarkText)).getText().toString();
		// This path carries no internalItemId; a lone "-" is returned as "".
		intent.putExtra("remark", inputFieldText.equals("-") ? "" : inputFieldText);
		setResult(ModalResult, intent);
		finish();
	}

	//---- Skeleton Activity ----
	
	@Override
	protected void attachBaseContext(Context newBase)
	{
	    super.attachBaseContext(LocaleUtils.updateLocale(newBase));
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Only the locale is refreshed here; the view is not rebuilt.
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateLocale(this);
    }
	
    private EditText inputField;
    private InputMethodManager inputMethodManager;
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		if (v == inputField) 
		{
			// When a key event is present its key code replaces actionId, so a hardware Enter
			// counts like Done or Next. The keyboard hides on key-up or on a soft-keyboard action,
			// where event is null. Returning true consumes the action.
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
	
	private void HideSoftInputFromSearchField()
    {
        //Softkeyboard hide.
        this.inputMethodManager.hideSoftInputFromWindow(this.inputField.getWindowToken(), 0);
    }

	@Override
	public void onBackPressed() 
	{
		// A required remark can't be skipped with Back either; the user is told to enter one.
		if (!this.isRequired)
			this.finish();
		else
			Toast.makeText(this, R.string.registration_remark_required_to_continue, Toast.LENGTH_LONG).show();
	}
}
