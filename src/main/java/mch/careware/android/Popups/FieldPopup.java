/*
 * Collects a line or block of text in a dialog-sized activity and hands it back two ways: through
 * the CallbackDelegate looked up by the numeric tag, and through the activity result. Show packs
 * the caller's settings into intent extras. onCreate reads them to build the input type, the
 * length limit and the line mode, then createView fills in the title and value and wires Save and
 * Cancel. Save and Cancel both call the delegate, with the text or with null, before finishing;
 * the back key finishes without calling it. onResume sizes the window each time the popup returns
 * to the foreground.
 */
package mch.careware.android.Popups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import mch.careware.android.R;
import mch.careware.android.Utils.CallbackDelegate;
import mch.careware.android.Utils.CallbackPointerStack;
import mch.careware.android.Utils.Nullable;

public class FieldPopup extends Activity {
	
	/**
	 * Request code used when starting the popup.
	 */
	public final static int INTENT_VALUE = 9996;
	
	/**
	 * Accepted input return code (saved).
	 */
	public final static int ACCEPTED_INPUT = 9998;
	
	/**
	 * Canceled input return code.
	 */
	public final static int CANCELED_INPUT = 9997;
	
	private Button btnSave;
	private Button btnCancel;
	private EditText txtInput;

	/**
	 * Set on the first onResume so the caret moves to the end of the text once, and not again when
	 * the popup comes back after being paused.
	 */
	private boolean wasInitialized;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);		
		String my_package = getPackageName();
		setContentView( getResources().getIdentifier("fieldpopup","layout", my_package));
		
		
		// Taps outside the popup do not close it, so it ends only through Save, Cancel or back.
		setFinishOnTouchOutside(false);
		
		btnSave = (Button) findViewById(R.id.buttonSave);		
		btnCancel = (Button) findViewById(R.id.buttonCancel);
		txtInput = (EditText) findViewById(R.id.Value);
		
		
		// Without extras the method stops here, before createView, so the buttons get no listeners
		// and the field keeps its layout defaults.
		if (getIntent().getExtras() == null)
		{	
			return;
		}
		// The class from inputType (text when absent) is added to the password variation and the
		// multi-line flag; with the default text class and maskField set, this is 1 + 128 = 129.
		txtInput.setInputType(
				 getIntent().getExtras().getInt("inputType", InputType.TYPE_CLASS_TEXT) + 
				 (getIntent().getExtras().getBoolean("maskField") ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0) +
				 (getIntent().getExtras().getBoolean("multiLine") ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0)
				 );
		 
		 InputFilter[] FilterArray = new InputFilter[1];
	     // A missing or non-positive maxlength falls back to 1000: 0 gives 1000, while 50 stays
	     // 50.
	     int MaxLength=getIntent().getExtras().getInt("maxlength");
	     MaxLength=(MaxLength<=0)?1000:MaxLength;
	     FilterArray[0] = new InputFilter.LengthFilter(MaxLength);
	     txtInput.setFilters(FilterArray);
	     
	     if (getIntent().getExtras().getBoolean("multiLine"))
	     {
				txtInput.setSingleLine(false);
			}
	     else{ 
				txtInput.setSingleLine(true);	
	    	 	// This replaces the type set above: single-line fields get the requested class,
	    	 	// the password variation when masked, plus sentence capitalisation.
	    	 	txtInput.setInputType(getIntent().getExtras().getInt("inputType",  InputType.TYPE_CLASS_TEXT) | (getIntent().getExtras().getBoolean("maskField") ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0) | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				txtInput.setLines(100);	/*This value is so high to bypass the default singleLine behavior*/
				txtInput.setHorizontallyScrolling(false);
				txtInput.setImeOptions(EditorInfo.IME_ACTION_DONE);					}
		 
		 // Title, value and tag may be null here; tag is parsed as an integer only when a button
		 // is pressed.
		 createView(getIntent().getExtras().getString("title"), getIntent().getExtras().getString("value"), getIntent().getExtras().getString("tag"));
	}
	
	private void createView(String title, String value, final String tag)
	{
		if(title!=null && !title.equalsIgnoreCase(""))
		{
			((TextView)findViewById(R.id.Title)).setText(title);
		}
		else
		{
			findViewById(R.id.Title).setVisibility(View.INVISIBLE);
		}
		
		if(value!=null)
		{
			txtInput.setText(value);
			
		}


		// Save hides the soft keyboard first so it does not stay over the calling screen, passes
		// the text to the delegate, then returns it as the value extra with ACCEPTED_INPUT.
		btnSave.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				DismissKeyBoard();
				Intent result = new Intent();
				Bundle b = new Bundle();
								
				b.putString("value", txtInput.getText().toString());
				
				// Integer.parseInt throws NumberFormatException when the tag is null or not a
				// decimal integer, so Show must be given a numeric tag.
				CallbackDelegate pointer = CallbackPointerStack.getPointer(Integer.parseInt(tag));
				pointer.process(txtInput.getText().toString());
				
				result.putExtras(b);
				setResult(ACCEPTED_INPUT, result);
				finish();				
			}			
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Cancel reports null to the same delegate, so the caller learns the edit ended
				// without a value.
				CallbackDelegate pointer = CallbackPointerStack.getPointer(Integer.parseInt(tag));					
				pointer.process(null);
				
				setResult(CANCELED_INPUT);
				finish();
			}
		});
	}
	
	private void DismissKeyBoard()
	{
		// The keyboard is tied to the focused view's window; with nothing focused there is nothing
		// to hide.
		View view = this.getCurrentFocus();
		if (view == null){ 
			return; 
		}
		else{
		    InputMethodManager imm = (InputMethodManager)getSystemService(
		      Context.INPUT_METHOD_SERVICE);
		    if (imm != null){
		        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		    }
		}
	}
	
	/**
	 * Runs on any instance and launches a new FieldPopup from the given activity, whose result
	 * arrives under INTENT_VALUE. A null title becomes empty, which hides the title. inputType is
	 * sent only when it has a value, so onCreate can fall back to plain text.
	 */
	public void Show(final Activity activity, String title, Nullable<Integer> inputType, String value, boolean maskField, boolean multiLine, int maxLength, final String tag)
	{	
		Intent intent = new Intent(activity, FieldPopup.class);
		intent.putExtra("title" , title == null ? "" : title);		
		intent.putExtra("value" , value);
		intent.putExtra("maskField" , maskField);
		intent.putExtra("multiLine" , multiLine);	
		intent.putExtra("tag" , tag);
		
		intent.putExtra("maxlength" , maxLength);		
		if (inputType.hasValue())
		{
			intent.putExtra("inputType", inputType.getValue());
		}

		activity.startActivityForResult(intent, INTENT_VALUE);
		
	} 

	@Override
	public void onBackPressed()	{
		// Back finishes with the platform's RESULT_CANCELED rather than CANCELED_INPUT and skips
		// the delegate, so a caller that listens only to the callback gets no notice.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
    public void onResume()
    {
    	super.onResume();

     	
 		Window window = this.getWindow();
 		Display display = window.getWindowManager().getDefaultDisplay();	
 		Point size = new Point();  
 		
 		display.getSize(size);
 		
 		// The window takes three quarters of the display width and half its height: a 1080 by 1920
 		// display gives 810 by 960.
 		window.setLayout((int)(size.x * 0.75),  (int)(size.y * 0.5));
 		window.setGravity(Gravity.CENTER);
 		findViewById(R.id.rootLayout).invalidate();

		// Only set the selection to the end the first time
		if(wasInitialized == false && txtInput!=null)
		{
			wasInitialized = true;
			// Placing the caret after the last character lets the user append to a preset value.
			txtInput.setSelection(txtInput.getText().length());
		}
    }
	
}
