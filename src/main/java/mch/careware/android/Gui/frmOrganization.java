/*
 * Guides the user from a company code to an activated, locally stored environment, or in step 2
 * simply returns the code that was typed. One layout holds three views: code entry, environment
 * choice and summary. HideShowViews shows exactly one of them and records it in currentView, and
 * that value decides what Next and Cancel do. Step 1 runs RetrieveEnvironments in the background
 * to fill envResults and then shows either the summary or a radio list. From the summary,
 * RegisterEnvironment activates selectedResult, and TryStoreEnvironment saves it before the
 * activity finishes with RESULT_OK.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.ApplicationConfig;
import mch.careware.android.Classes.EnvironmentResult;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.DatabaseHelper;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.CollectionUtils;
import mch.careware.android.Utils.EmployeePreferenceUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;

public class frmOrganization extends Activity implements View.OnClickListener
{
	// Id of the currently visible step view
	private int currentView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// ReadBundle must run before Localize and ShowCodeScreen, because both of them branch on
		// step.
		ReadBundle();
		// The locale is applied before the layout is inflated, so the strings loaded afterwards
		// come from the language set in the config.
		SetInitialLanguage();
		
		CreateLayout();
		Localize();
		ShowCodeScreen(true);
		
		if (savedInstanceState == null)
		{
			currentView = R.id.companyEnterCodeView;
		}
	}
	
	/**
	 * Without extras, or without a "step" key, step keeps its default of 1.
	 */
	private void ReadBundle()
	{
		Bundle bundle = getIntent().getExtras();
		if (bundle == null)
			return;
		
		if (bundle.containsKey("step"))
		{
			step = bundle.getInt("step");
		}
	}

	/**
	 * Set the initial language based on possible change if the app language is changed in the company screen settings.
	 */
	private void SetInitialLanguage()
	{
		// Set the language if present in the config
		String languageToChangeTo = ConfigAdapter.getLocalConfig("0", "LOCALE");
		
		if (!StringUtils.IsNullOrWhiteSpace(languageToChangeTo))
		{
			// "xx" selects the device's current language. For example, on a "de" device it becomes
			// "de", which matches the configuration, so nothing is changed below.
			if (languageToChangeTo.equals("xx"))
			{
				languageToChangeTo = this.getResources().getConfiguration().locale.getLanguage();
			}
			
			Configuration configuration = this.getResources().getConfiguration();
			Locale locale = new Locale(languageToChangeTo);
			
			// Only the language part is compared. A config value of "nl" on an "en" device
			// switches the default locale and the base resources to nl; a matching language skips
			// updateConfiguration.
			if (!locale.getLanguage().equals(configuration.locale.getLanguage()))
			{
				Locale.setDefault(locale);
				configuration.locale = locale;
				getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
			}
		}
	}

	private EditText codeField;
	private Button nextButton;
	private RadioGroup listOptions;
	private List<EnvironmentResult> envResults;
	private EnvironmentResult selectedResult;
	/**
	 * Step 1 looks up and activates an environment, and step 2 only returns the entered code. For
	 * any other value, Localize sets no texts and TryRetrieveCode does nothing after a code is
	 * entered.
	 */
	private int step = 1;
	
	private void CreateLayout()
	{
		setContentView(R.layout.frmorganization);

		StatusBarUtils.EnsureStatusBarColor(this);
		AppSwitchProtectionUtils.Protect(this);
		
		codeField = (EditText) findViewById(R.id.textCompanyCode);
		
		nextButton = (Button) findViewById(R.id.buttonAddNext);
		nextButton.setOnClickListener(this);
		listOptions = (RadioGroup) findViewById(R.id.environmentRadioGroup);
		
		OnEditorActionListener onAction = new OnEditorActionListener()
		{    
		    @Override
		    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		        // The keyboard's Go or Done action behaves like the Next button. Returning false
		        // leaves the action to the default handling as well.
		        if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
		        	NextStep();
		        } 
		        
		        return false;
		    }
		};
		
		codeField.setOnEditorActionListener(onAction);
		
		View cancelButton = findViewById(R.id.buttonAddCancel);
		cancelButton.setOnClickListener(this);
	}
	
	private void Localize()
	{
		TextView headerText = (TextView) findViewById(R.id.textHeader);
		TextView subText = (TextView) findViewById(R.id.textSubHeader);

		// Only step 2 relabels Next to OK, because that step ends on the code screen.
		switch (step)
		{
			case 1:
				headerText.setText(getString(R.string.tf_configure_manually_company));
				subText.setText(getString(R.string.tf_configure_manually_company_sub));
			break;
			case 2:
				headerText.setText(getString(R.string.tf_configure_manually_connect));
				subText.setText(getString(R.string.tf_configure_manually_connect_sub));
				nextButton.setText(R.string.ok);
			break;
		}
	}
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.buttonAddNext:
				NextStep();
			break;
			case R.id.buttonAddCancel:
				PrevStep();
			break;
		}
	}

	private void PrevStep()
	{
		// Cancel moves back one view and leaves the activity from the first one. From the summary
		// it returns to the list only when more than one environment was found, because a single
		// result skipped the list.
		switch(currentView)
		{
			case R.id.companyEnterCodeView:
				ReturnActivityResult(false);
			break;
			case R.id.companySelectEnvironment:
				ShowCodeScreen(false);
			break;
			case R.id.companySummary:
				
				// The choice is cleared so that a new selection has to be made before the summary
				// is shown again.
				selectedResult = null;
				
				if (envResults != null && envResults.size() > 1)
					ShowListScreen(false);
				else
					ShowCodeScreen(false);
			break;
		}
	}
	
	private void NextStep()
	{
		switch(currentView)
		{
			case R.id.companyEnterCodeView:
				TryRetrieveCode();
			break;
			case R.id.companySelectEnvironment:
				TrySelectEnvironment();
			break;
			case R.id.companySummary:
				RegisterEnvironment registerTask = new RegisterEnvironment(this, codeField.getText().toString());
				registerTask.execute(new Boolean[]{});
			break;
		}
	}
	
	private void TryRetrieveCode()
	{
		HideKeyboard();
		// With an empty code, a toast is shown and the view stays on code entry.
		if (StringUtils.IsNullOrEmpty(codeField.getText()))
		{
			Toast.makeText(this, R.string.company_no_code_error, Toast.LENGTH_LONG).show();
		}
		else 
		{
			switch (step)
			{
				case 1:
					RetrieveEnvironments retrieveTask = new RetrieveEnvironments(this, codeField.getText().toString());
					retrieveTask.execute(new Boolean[]{});
				break;
				case 2:

					Intent data = new Intent();
					// The code is upper-cased and trimmed in the result. For example, " ab12 " is
					// returned as "AB12".
					data.putExtra("code", codeField.getText().toString().toUpperCase().trim());
												
					setResult(Activity.RESULT_OK, data);
					this.finish();
				break;
			}
		}
	}

	private void TrySelectEnvironment()
	{
		int iSelect = getSelectedItem(listOptions);
		
		if (iSelect < 0)
		{
			Toast.makeText(this, R.string.nothing_selected_single, Toast.LENGTH_SHORT).show();
		}
		else
		{
			// The index maps directly into envResults, because ShowListScreen adds one radio
			// button per result in list order.
			if (iSelect < listOptions.getChildCount())
			{
				selectedResult = envResults.get(iSelect);
				ShowSummaryScreen(true);				
			}
		}
	}
	
	/**
	 * Returns an index value of a selected radio button in a passed RadioGroup
	 * @param v RadioGroup containing a selected radio button
	 * @return RadioGroup index
	 */
	private int getSelectedItem(RadioGroup v)
	{
		// Returns the position of the first child whose id equals the checked id, or -1 when no
		// child matches.
		for(int i=0;i<v.getChildCount();i++)
		{
			if(v.getChildAt(i).getId() == v.getCheckedRadioButtonId())
				return i;
		}
		return -1;
	}
	
	/**
	 * Fetches the environments for a code while a progress dialog is shown. The result is written
	 * to the outer envResults field instead of being returned, so doInBackground's return value is
	 * ignored.
	 */
	private class RetrieveEnvironments extends AsyncTask<Boolean, Integer, Integer>
	{
		Context context;
		ProgressDialog dialog;	
		String code;
		
		public RetrieveEnvironments(Context context, String code)
		{
			this.context = context;
			this.code = code;
		}
		
		@Override
		protected void onPreExecute()
		{
			// The config language is applied again so that the dialog texts use it.
			SetInitialLanguage();
			
			Resources res = context.getResources();
			dialog = ProgressDialog.show(context, res.getString(R.string.process_moment), res.getString(R.string.company_retrieving_environments));      
		}
		
		@Override
		protected Integer doInBackground(Boolean... params)
		{
			try
			{
				envResults = CommunicationFactory.getActivationInstance((Global) getApplicationContext()).RetrieveEnvironments(code, ApplicationConfig.GetApplicationName());
			}
			catch (Exception ex)
			{
				// Any exception is turned into null, which onPostExecute handles like an empty
				// list: an error alert is shown and the code view remains.
				envResults = null;
			}
			
			return null;
		}
		
		@Override
	    public void onPostExecute(Integer code)
	    {
	    	dialog.dismiss();
	    	
	    	if (CollectionUtils.IsNullOrEmpty(envResults))
	    	{
	    		AlertDialog.Builder alert = new AlertDialog.Builder(frmOrganization.this);
		    	alert.setMessage(getString(R.string.company_no_environment_found));
	    		alert.setNeutralButton(R.string.ok, null);
	    		alert.setTitle(getString(R.string.error));
	    		alert.show();  
	    	}
	    	else
	    	{
	    		AfterRetrieveCode();
	    	}
	    }
	}
	
	/**
	 * Activates selectedResult on the server for this device. The succes flag starts false and
	 * stays false when the call throws, so every failure leads to the activation error alert.
	 */
	private class RegisterEnvironment extends AsyncTask<Boolean, Integer, Integer>
	{
		
		Context context;
		ProgressDialog dialog;	
		String code;
		boolean succes;
		
		public RegisterEnvironment(Context context, String code)
		{
			this.context = context;
			this.code = code;
		}
		
		@Override
		protected void onPreExecute()
		{
			SetInitialLanguage();
			
			Resources res = context.getResources();
			// The message is filled in with "customer - location" for the selected environment.
			dialog = ProgressDialog.show(context, res.getString(R.string.process_moment), String.format(res.getString(R.string.company_activating), selectedResult.getCustomerName() + " - " + selectedResult.getLocationName()));      
		}
		
		@Override
		protected Integer doInBackground(Boolean... params)
		{
			try
			{
				String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				
				// When no Android ID is available, a fixed placeholder id is sent instead.
				if (StringUtils.IsNullOrWhiteSpace(deviceID))
				{
					// The device reports no ID
					deviceID = "UNKNOWN_ANDROID_DEVICE";
				}
				
				succes = CommunicationFactory.getActivationInstance((Global) getApplicationContext()).ActivateEnvironment(selectedResult.getEnvironmentID(), code, deviceID);
			}
			catch (Exception ex)
			{
			}
			
			return null;
		}
		
		@Override
	    public void onPostExecute(Integer result)
	    {
	    	dialog.dismiss();
	    	
	    	if (succes)
	    	{
	    		TryStoreEnvironment();
	    	}
	    	else
	    	{
	    		AlertDialog.Builder alert = new AlertDialog.Builder(frmOrganization.this);
		    	alert.setMessage(getString(R.string.company_activating_error));
	    		alert.setNeutralButton(R.string.ok, null);
	    		alert.setTitle(getString(R.string.error));
	    		alert.show();
	    	}
	    }
	}
	
	private void TryStoreEnvironment()
	{
		// When StoreNewEnvironment returns false, none of the steps below run and the summary view
		// stays open.
		if (ReferenceUtils.StoreNewEnvironment(selectedResult.getEnvironmentID(), selectedResult.getCustomerName(), codeField.getText().toString(), selectedResult.getLocationUri(), selectedResult.getLocationName(), selectedResult.getUseIdentity(), selectedResult.getIdentityUrl(), selectedResult.getIdentityHomeRealm(), selectedResult.getIdentityRealm(), selectedResult.getIdentityApplicationKey(), selectedResult.getIdentityClientId(), selectedResult.getIdentityClientSecret(), selectedResult.getIdentityVersion()))
		{
			// These resets run only after the new environment has been stored: the database is
			// recreated, communication is reloaded, attachment files are cleaned up and employee
			// preferences are cleared.
			DatabaseHelper.getInstance(frmOrganization.this).ReCreateDatabase();
			CommunicationFactory.Reload();
			
			AttachmentUtils.CleanUpFiles(frmOrganization.this, 0);
			EmployeePreferenceUtils.ClearStore();
			
			AlertDialog.Builder alert = new AlertDialog.Builder(frmOrganization.this);
	    	alert.setMessage(getString(R.string.company_environment_saved));
    		
	    	alert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() 
	    	{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The activity finishes with RESULT_OK only after the user confirms the
					// dialog.
					ReturnActivityResult(true);
				}
			});
    		
    		alert.show();
		}
	}
	
	private void ReturnActivityResult(boolean succes)
	{	
		if (succes)
			setResult(Activity.RESULT_OK);
		else
			setResult(Activity.RESULT_CANCELED);
		
		this.finish();
	}
	
	private void HideShowViews(int view)
	{
		// Storing the view id here is what makes NextStep and PrevStep act on the screen that is
		// visible.
		currentView = view;
		
		findViewById(R.id.companyEnterCodeView).setVisibility(view == R.id.companyEnterCodeView ? View.VISIBLE : View.GONE);
		findViewById(R.id.companySelectEnvironment).setVisibility(view == R.id.companySelectEnvironment ? View.VISIBLE : View.GONE);
		findViewById(R.id.companySummary).setVisibility(view == R.id.companySummary ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Shows the EnterCode step and fills in the stored code or corrects the Next button text
	 */
	private void ShowCodeScreen(boolean resetFields)
	{
		HideShowViews(R.id.companyEnterCodeView);
		
		// With resetFields, step 1 pre-fills a previously stored code. Without it, the user is
		// coming back, and the Next label is reset to continue because the summary changed it to
		// connect.
		if (resetFields)
		{
			if (step == 1 && ReferenceUtils.HasLocalReference())
				codeField.setText(ReferenceUtils.GetStoredEnvironmentCodeUsed());
		}
		else 
		{
			nextButton.setText(R.string.nav_continue);
		}
	}
	
	private void ShowListScreen(boolean resetFields)
	{
		HideShowViews(R.id.companySelectEnvironment);
		
		if (resetFields && listOptions != null)
		{
			// The list is rebuilt from envResults each time, so it always mirrors the latest
			// lookup.
			listOptions.removeAllViews();
			
			for(EnvironmentResult result: envResults)
			{
				((TextView)findViewById(R.id.companyCustomerName)).setText(result.getCustomerName());
				RadioButton currentItem = new RadioButton(this);
				currentItem.setText("  " + result.getLocationName());
				// Opaque black text (ARGB 0xFF000000).
				currentItem.setTextColor(0xFF000000);
				listOptions.addView(currentItem);
			}
		}
		else 
		{
			nextButton.setText(R.string.nav_continue);
		}
	}
	
	private void ShowSummaryScreen(boolean resetFields)
	{
		HideShowViews(R.id.companySummary);
		
		nextButton.setText(R.string.company_connect);
		
		if (selectedResult != null)
			((TextView)findViewById(R.id.companyEnvironmentText)).setText(selectedResult.getCustomerName() + " - " + selectedResult.getLocationName());
	}

	private void AfterRetrieveCode()
	{
		// With exactly one environment, the choice is made automatically and the flow skips
		// straight to the summary.
		if (envResults.size() == 1)
		{
			selectedResult = envResults.get(0);
			ShowSummaryScreen(true);
		}
		else
		{
			ShowListScreen(true);
		}
	}
	
	private void HideKeyboard()
	{
		// When nothing has focus, there is no window token to pass, so the keyboard is left as it
		// is.
		View v = getCurrentFocus();
		if (v != null)
		{
			InputMethodManager mgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The locale from LocaleUtils is applied again after a configuration change, such as a
		// rotation.
		LocaleUtils.updateLocale(this); 
	}
	
	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Every context for this activity is wrapped by LocaleUtils before use, so resources
		// resolve in its chosen locale.
		super.attachBaseContext(LocaleUtils.updateLocale(newBase));
	}
}
