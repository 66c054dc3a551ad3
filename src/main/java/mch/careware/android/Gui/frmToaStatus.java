/*
 * Shows the status entries of one appointment, counts how many are rejected and how many are open,
 * and lets the user cancel the appointment. onCreate reads the appointment's internal id from the
 * intent extras and loads the appointment locally. It then binds an empty list and starts
 * ASyncLoadStatusTask, which replaces the shared statuses list in the background; UpdateStats
 * later rebuilds the adapter and both counters from that list on the UI thread. The cancel button
 * runs ASyncCancelTOATask, which stores the server's reply in resultStatus, and its onPostExecute
 * either closes with RESULT_OK or shows an error dialog.
 */
package mch.careware.android.Gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.ListAdapter.ToaStatusAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.ToaStatusItem;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.WCF.CommunicationOfflineException;

public class frmToaStatus extends ListActivity implements View.OnClickListener
{
	/**
	 * Reply code of the last cancel request. It is written on the background thread in
	 * ASyncCancelTOATask and read in that task's onPostExecute. It is compared with this class's
	 * own RESULT_OK (1) and RESULT_ERROR (0), not with Activity result codes.
	 */
	private int resultStatus;
	private static final int RESULT_OK = 1;
	private static final int RESULT_ERROR = 0;
	private Button buttonOk;
	private Button buttonCancel;

	private long internalItemID;
	private Appointment app;
	private int employeecontract_id;
	private TextView rejectCount;
	private TextView openCount;

	private ToaStatusAdapter adapter;
	/**
	 * Shared with the load task, which assigns a new list to this field. The adapter built in
	 * onCreate keeps the first, empty list, so UpdateStats has to build a new adapter to show the
	 * loaded entries.
	 */
	private List<ToaStatusItem> statuses = new ArrayList<ToaStatusItem>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.frmtoastatus);
		// When the helper reports that the app was killed, setup stops here and nothing is loaded.
		if(SavedInstanceHelper.AppWasKilled(this, savedInstanceState))
			return;
		StatusBarUtils.EnsureStatusBarColor(this);

		AppSwitchProtectionUtils.Protect(this);

		// The order matters: readValues needs internalItemID from readExtras, and the text views
		// from getGui must exist before the load task ends and UpdateStats writes to them.
		readExtras();
		getGui();
		readValues();
		// finish() only schedules closing, so onCreate has to stop here itself to avoid binding
		// data and starting the load without an appointment.
		if (app == null)
			return;

		adapter = new ToaStatusAdapter(this, statuses);
		setListAdapter(adapter);

		new ASyncLoadStatusTask(this).execute();
			
	}

	private void getGui()
	{
		buttonOk = (Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(this);

		buttonCancel = (Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);

		rejectCount = (TextView)findViewById(R.id.toaRejectedCount);
		openCount = (TextView)findViewById(R.id.toaOpenCount);
	}

	private void readExtras()
	{
		Bundle extra = getIntent().getExtras();

		if(extra != null){
			// The extra is unboxed from its Serializable form. Without extras, internalItemID
			// stays 0.
			internalItemID = (Long)extra.getSerializable("internalItemID");
		}
	}

	private void readValues() {
		employeecontract_id = ((Global)getApplicationContext()).getEmployee().getCurrentContract().getID();

		// An id of 0 means none was passed, and the activity is closed with RESULT_CANCELED.
		if (internalItemID == 0) finish(false);
		app = AppointmentAdapter.getAppointment(this, internalItemID);
		if (app == null) finish(false);	// appointment can't be found

	}

	private void UpdateStats()
	{
		adapter = new ToaStatusAdapter(this, statuses);
		setListAdapter(adapter);

		// Example: 5 entries with 2 rejected show "2" as rejected and "3" as open.
		int rejected = 0;
		for(ToaStatusItem sta : statuses)
		{
			if(sta.getRejected()) rejected++;
		}

		rejectCount.setText(Integer.toString(rejected));
		openCount.setText(Integer.toString(statuses.size() - rejected));
	}

	public void onClick(View target) {
		switch(target.getId())
		{
			case R.id.buttonOk:
				finish(false);
				break;
				
			case R.id.buttonCancel:
				// Only the id is passed; the task looks the appointment up again on its background
				// thread.
				new ASyncCancelTOATask(this, internalItemID).execute();
				break;
		}  
		
	}
	
	/**
	 * RESULT_OK tells the caller that notifications should be refreshed, and RESULT_CANCELED tells
	 * it they should not. The result intent carries no extras.
	 */
	private void finish(Boolean refreshnotifications){
		Intent result = new Intent();

		if(refreshnotifications)
		{	
			setResult(Activity.RESULT_OK, result);
		}
		else
		{
			setResult(Activity.RESULT_CANCELED, result);
		}

		finish();
	}
	
	private class ASyncCancelTOATask extends AsyncTask<Integer, Integer, Integer>
	{
		ProgressDialog dialog;
		long internalItemID;
		Context context;
		
		ASyncCancelTOATask(Context context, long internalItemID){
			this.internalItemID = internalItemID;
			this.context = context;
		}	
		
		@Override
		protected void onPreExecute() {
			Resources res = context.getResources();
			dialog = ProgressDialog.show(context, res.getString(R.string.process_moment), 
					res.getString(R.string.toa_cancel_wait));
		}	
		
		@Override
		protected Integer doInBackground(Integer... params)
		{
			try 
			{
				Appointment appointment = AppointmentAdapter.getAppointment(context, internalItemID);
				
				// Uses employeecontract_id set in readValues and writes the outer activity's
				// resultStatus field for onPostExecute to read.
				resultStatus = CommunicationFactory.getOnOffLineInstance((Global)getApplicationContext()).SetAppointmentToaCancel(employeecontract_id, appointment.getAppointment_id());

			} catch (CommunicationOfflineException e) {
				// doInBackground cannot touch views, so showMessage posts the toast to the UI
				// thread. In that case resultStatus keeps its previous value.
				showMessage(getString(R.string.wcf_offline));
			}
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			dialog.dismiss();
			// Any reply other than 1 or 0 neither closes the screen nor shows a dialog.
			if (resultStatus == RESULT_OK)
			{
				finish(true);
			}
			else if (resultStatus == RESULT_ERROR)
			{
				final AlertDialog.Builder alertbox = new AlertDialog.Builder(frmToaStatus.this);
				alertbox.setTitle(getString(R.string.error));
				alertbox.setMessage(getString(R.string.toa_cancel_error));
				alertbox.setPositiveButton(getString(R.string.ok), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1){}
					});
				alertbox.show();
				
			}
			
		}

	}

	private class ASyncLoadStatusTask extends AsyncTask<Integer, Integer, Integer>
	{
		ProgressDialog dialog;
		Context context;

		ASyncLoadStatusTask(Context context){
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			Resources res = context.getResources();
			dialog = ProgressDialog.show(context, res.getString(R.string.process_moment),
					res.getString(R.string.toa_status_wait));
		}

		@Override
		protected Integer doInBackground(Integer... params)
		{
			try
			{
				statuses = CommunicationFactory.getOnOffLineInstance((Global)getApplicationContext())
						.RetrieveToaStatus(app.getAppointment_id(), DateTime.getDate(app.getAppointment_start()));
				if(statuses != null && statuses.size() > 0){
					// Set Title 0 (Planner Offer)
					statuses.get(0).setTitle(getString(R.string.toa_offer_to_planner));
				}
			} catch (CommunicationOfflineException e) {
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			dialog.dismiss();
			// Only a null list from the service is reported as offline. An empty list shows 0
			// rejected and 0 open.
			if(statuses == null)
			{
				showMessage(getString(R.string.wcf_offline));
			}
			else
			{
				UpdateStats();
			}
		}
	}

	private void showMessage(final String message) {
		// Posting to the UI thread lets background tasks call this method.
		runOnUiThread(new Runnable()
		{
			public void run() {
				Toast toast = Toast.makeText(frmToaStatus.this,
						message,
						Toast.LENGTH_LONG);
				toast.show();
			}
		});
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		LocaleUtils.updateLocale(this);
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// The locale is applied to the base context before it is attached, so resources resolved
		// by this activity use that locale.
		newBase = LocaleUtils.updateLocale(newBase);
		super.attachBaseContext(newBase);
	}
}
