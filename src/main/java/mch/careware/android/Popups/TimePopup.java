/*
 * Lets the user pick a time of day on a 24-hour picker inside a dialog-sized activity and reports
 * it to the CallbackDelegate found by the numeric tag. Show sends title, hours, minutes and tag as
 * extras; onCreate reads them, and createView presets the picker and wires three buttons. Save
 * passes a Date for today at the chosen time to the delegate and returns an H:M string. Reset
 * passes null and returns ACCEPTED_INPUT with a null value, while Cancel passes null with
 * CANCELED_INPUT. Back finishes with RESULT_CANCELED without calling the delegate.
 */
package mch.careware.android.Popups;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import mch.careware.android.R;
import mch.careware.android.Utils.CallbackDelegate;
import mch.careware.android.Utils.CallbackPointerStack;

public class TimePopup extends Activity{
	
	/**
	 * Request code used when starting the popup.
	 */
	public final static int INTENT_VALUE = 9996;
	
	/**
	 * Accepted input return code (saved)
	 */
	public final static int ACCEPTED_INPUT = 9998;
	
	/**
	 * Canceled input return code.
	 */
	public final static int CANCELED_INPUT = 9997;
	
	private Button btnSave;
	private Button btnCancel;
	private TimePicker timePicker;
	private Button btnReset;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);		
		String my_package = getPackageName();
		setContentView( getResources().getIdentifier("timepopup","layout", my_package));
		
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){ setFinishOnTouchOutside(false); }
		
		btnSave = (Button) findViewById(R.id.buttonSave);		
		btnCancel = (Button) findViewById(R.id.buttonCancel);
		timePicker = (TimePicker) findViewById(R.id.Value);
		btnReset = (Button) findViewById(R.id.buttonReset);
		
		// Missing hours or minutes extras read as 0, which presets 00:00; only -1 leaves the
		// picker at its own starting time.
		createView(getIntent().getExtras().getString("title"), getIntent().getExtras().getInt("hours"), getIntent().getExtras().getInt("minutes"), getIntent().getExtras().getString("tag"));
	}
	
	public void Show(final Activity activity, String title, int hours, int minutes, final String tag)
	{	
		Intent intent = new Intent(activity, TimePopup.class);
		intent.putExtra("title" , title == null ? "" : title);		
		intent.putExtra("hours", hours);
		intent.putExtra("minutes", minutes);
		intent.putExtra("tag" , tag);

		activity.startActivityForResult(intent, INTENT_VALUE);
	} 
	
	private void createView(String title, int hours, int minutes, final String tag)
	{
		if(title!=null && title!="")
		{
			((TextView)findViewById(R.id.Title)).setText(title);
		}
		else
		{
			findViewById(R.id.Title).setVisibility(View.INVISIBLE);
		}	
		
		
		timePicker.setIs24HourView(true);
		

		
		// Either value at -1 skips the preset, so both must be given for it to apply: 14 and 30
		// show 14:30, while 14 and -1 show the picker's default.
		if (hours!=-1 && minutes!=-1)
		{
			timePicker.setCurrentHour(hours);
			timePicker.setCurrentMinute(minutes);
		}
		
				
		btnReset.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				Bundle b = new Bundle();
								
				// Reset reports an accepted result with no value, which lets the caller clear the
				// field. It differs from Cancel in its result code and the null value extra.
				b.putString("value", null);
				CallbackDelegate pointer = CallbackPointerStack.getPointer(Integer.parseInt(tag));
				 
				pointer.process(null);
				
				result.putExtras(b);
				setResult(ACCEPTED_INPUT, result);
				finish();
			}
		});
		
		
		btnSave.setOnClickListener(new View.OnClickListener() {			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				Intent result = new Intent();
				Bundle b = new Bundle();
								
				// The string is not zero-padded: 9 hours and 5 minutes become 9:5.
				b.putString("value", timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());				
				
				CallbackDelegate pointer = CallbackPointerStack.getPointer(Integer.parseInt(tag));				
				String hour = timePicker.getCurrentHour().toString();
				String minutes = timePicker.getCurrentMinute().toString();

				if(hour.length()==1){ hour = "0" + hour; }
				if(minutes.length()==1){ hour = "0" + minutes; }
				
				// Only hour and minute are replaced on the current moment, so the date is today
				// and seconds and milliseconds carry over: picking 14:30 at 09:12:45 gives today
				// at 14:30:45.
				Calendar date = Calendar.getInstance();
				
				date.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
				date.set(Calendar.MINUTE, timePicker.getCurrentMinute());				
				
				pointer.process(date.getTime());
								
				result.putExtras(b);
				setResult(ACCEPTED_INPUT, result);
				finish();				
			}			
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				CallbackDelegate pointer = CallbackPointerStack.getPointer(Integer.parseInt(tag));					
				pointer.process(null);
				
				setResult(CANCELED_INPUT);
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed()	{
		// Back uses the platform's RESULT_CANCELED and skips the delegate, unlike Cancel.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	
}
