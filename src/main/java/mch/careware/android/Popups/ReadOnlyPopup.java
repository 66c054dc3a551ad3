/*
 * Shows a text value read-only in a dialog-sized activity with only a Cancel button visible,
 * reusing the same request and result codes as the editable popup. Show passes title, value and
 * tag as extras. onCreate hides Save and the title and sets up long-press copying, then createView
 * fills in the text and wires the buttons. Long-pressing the text shows the cursor and opens a
 * context menu, and building that menu copies the whole text to the clipboard. Cancel calls the
 * tag's CallbackDelegate with null before finishing, while back finishes without calling it.
 */
package mch.careware.android.Popups;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import mch.careware.android.R;
import mch.careware.android.Utils.CallbackDelegate;
import mch.careware.android.Utils.CallbackPointerStack;
import mch.careware.android.Utils.Nullable;

public class ReadOnlyPopup extends Activity{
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
private TextView txtInput;
private TextView txtTitle;
private LinearLayout linearLayout;

/**
 * NewApi is suppressed because the Honeycomb-only calls below are guarded by runtime SDK checks.
 */
@SuppressLint("NewApi")
@Override
protected void onCreate(Bundle savedInstanceState) {

	requestWindowFeature(Window.FEATURE_NO_TITLE);

	super.onCreate(savedInstanceState);		
	String my_package = getPackageName();
	setContentView( getResources().getIdentifier("fieldpopupreadonly","layout", my_package));

	// setFinishOnTouchOutside exists only from Honeycomb on, so older devices keep the platform's
	// default touch-outside behaviour.
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){ setFinishOnTouchOutside(false); }

	btnSave = (Button) findViewById(R.id.buttonSave);
	btnSave.setVisibility(View.GONE);
	findViewById(R.id.Title).setVisibility(View.GONE);
	btnCancel = (Button) findViewById(R.id.buttonCancel);
	txtInput = (TextView) findViewById(R.id.Value);		
	txtTitle = (TextView) findViewById(R.id.Title);
	linearLayout = (LinearLayout) findViewById(R.id.linearLayout1);

	// Returning false leaves the long click unconsumed, so after the cursor is shown the context
	// menu registered below still opens.
	txtInput.setOnLongClickListener(new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v)
		{
			txtInput.setCursorVisible(true);
			return false;
		}

	});

	registerForContextMenu(txtInput);

	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		// Because onCreateActionMode returns false, the selection action mode is aborted: the
		// system's text-selection toolbar never appears, and copying goes through the context menu
		// instead.
		txtInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

		    @Override
		    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		        return false;
		    }

		    @Override
		    public void onDestroyActionMode(ActionMode mode) {
		    }

		    @Override
		    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		        return false;
		    }

		    @Override
		    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		        return false;
		    }
		});
	}

	// Precondition: the starting intent carries extras, as Show provides; getExtras() returning
	// null would throw here.
	createView(getIntent().getExtras().getString("title"), getIntent().getExtras().getString("value"), getIntent().getExtras().getString("tag"));
}

/**
 * inputType is accepted but not sent, since the text cannot be edited; a null title becomes empty.
 */
public void Show(final Activity activity, String title, Nullable<Integer> inputType, String value, final String tag)
{	
	Intent intent = new Intent(activity, ReadOnlyPopup.class);
	intent.putExtra("title" , title == null ? "" : title);		
	intent.putExtra("value" , value);
	intent.putExtra("tag" , tag);

	activity.startActivityForResult(intent, INTENT_VALUE);
} 

@Override 
public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
{

	// The menu item reuses the long-pressed view's id.
	menu.add(0, v.getId(), 0, R.string.attachments_form_popup_copy);
	TextView selected = (TextView)v;

	// The copy happens while the menu is being built, before any item is picked, and takes the
	// whole text rather than a selection.
	ClipboardManager clipBoard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
	CharSequence copiedWord = selected.getText();
	clipBoard.setText(copiedWord);
}

private void createView(String title, String value, final String tag)
{
	if(title!=null && title!="")
	{
		((TextView)findViewById(R.id.Title)).setText(title);
	}
	else{ findViewById(R.id.Title).setVisibility(View.INVISIBLE); }

	if(value!=null)
	{ txtInput.setText(value); }


	btnSave.setOnClickListener(new View.OnClickListener() {			
		@Override
		public void onClick(View arg0) {
			Intent result = new Intent();
			Bundle bundle = new Bundle();

			bundle.putString("value", txtInput.getText().toString());
			CallbackDelegate pointer = CallbackPointerStack.getPointer(Integer.parseInt(tag));
			 
			pointer.process(null);

			result.putExtras(bundle);
			setResult(ACCEPTED_INPUT, result);
			finish();				
		}			
	});

	btnCancel.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// The tag is parsed here, so a null or non-numeric tag throws NumberFormatException
			// when Cancel is pressed.
			CallbackDelegate pointer = CallbackPointerStack.getPointer(Integer.parseInt(tag));					
			pointer.process(null);

			setResult(CANCELED_INPUT);
			finish();
		}
	});
}

@Override
public void onBackPressed()	{
	// Back ends with RESULT_CANCELED and does not call the delegate.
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

	// Same sizing as the editable popup, 75% of the display width by 50% of its height, reapplied
	// on every resume.
	window.setLayout((int)(size.x * 0.75),  (int)(size.y * 0.5));
	window.setGravity(Gravity.CENTER);
	findViewById(R.id.rootLayout).invalidate();

}

}
