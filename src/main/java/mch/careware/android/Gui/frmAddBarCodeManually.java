/*
 * A popup activity for typing a barcode by hand. Save or the keyboard's Done action returns the
 * text in the "AddedBarCode" extra with RESULT_OK. Cancel and Back return RESULT_CANCELED. Blank
 * input shows a toast and keeps the popup open. The locale is applied when the context is attached
 * and again on each configuration change.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;

public class frmAddBarCodeManually extends Activity implements TextView.OnEditorActionListener{
	
	private EditText input;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Stops setup when SavedInstanceHelper reports that the app was killed.
		if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState))
			return;
		
		AppSwitchProtectionUtils.Protect(this);
		
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.barcodepopup);	
		// Keeps taps outside the popup from closing it without a result.
		setFinishOnTouchOutside(false);
		
		createView();

	}
	
	private void createView() {
	    Button buttonSave = (Button) findViewById(R.id.buttonSave);
	    Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
	        
        input = (EditText) findViewById(R.id.ContentBarCode);
        input.setOnEditorActionListener(this);
        
	    buttonSave.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v)
	        {
	        	TrySaveBarcode();
	        }
	    });
	    
	    buttonCancel.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v)
	        {
	        	setResult(Activity.RESULT_CANCELED);
	    		finish();
	        }
	    });
	}
	
	private boolean TrySaveBarcode()
	{
		// Checks the trimmed text, but the untrimmed text is what gets returned.
		if (input.getText().toString().trim().equals(""))
		{
			Toast.makeText(this, getString(R.string.barcode_manually_required), Toast.LENGTH_LONG).show();
			return false;
		}
		else
		{
			Intent data = new Intent();
			Bundle extra = new Bundle();
			extra.putString("AddedBarCode", input.getText().toString());
			data.putExtras(extra);
			setResult(RESULT_OK, data);
			finish();
			return true;
		}
	}
	
	@Override
	public void onBackPressed()  {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected void attachBaseContext(Context newBase)
	{
	    // The base context is replaced with the one LocaleUtils.updateLocale returns, before any
	    // resources are loaded.
	    super.attachBaseContext(LocaleUtils.updateLocale(newBase));
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
	  super.onConfigurationChanged(config);

	  LocaleUtils.updateLocale(this);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Done is consumed even when saving fails, and the keyboard is hidden only after a
		// successful save.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			if (TrySaveBarcode())
			{
				InputMethodManager imm = (InputMethodManager) v.getContext().
						getSystemService(Context.INPUT_METHOD_SERVICE);
				
				if (imm != null)
				{
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return true;
		}
		return false;
	}

}
