/*
 * Lets a planner change the start and end time of one agenda appointment and preview the effect on
 * that employee's day before saving. The appointment and employee come from static fields on
 * frmClientAgenda. A working copy (newAppointment) holds the edited times, and the day's plan is
 * loaded into the list. Each accepted time pick runs UpdateAppointmentTask as a preview (execute
 * false), which marks how other appointments move and records whether an overlap was reported. The
 * Finish button either asks to shift the overlapping appointments (a preview with needsMove true)
 * or runs the task with execute true. On success it returns RESULT_OK and sets
 * frmClientAgenda.RefreshOnReturn.
 */
package mch.careware.android.Gui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.ListAdapter.PlanAgendaViewAdapter;
import mch.careware.android.Classes.AgendaPlanAddress;
import mch.careware.android.Classes.AgendaPlanViewItem;
import mch.careware.android.Classes.AgendaUpdateResult;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.Employee;
import mch.careware.android.Classes.ToaEmployee;
import mch.careware.android.Control.RegistrationTimeEditPopup;
import mch.careware.android.Control.phoneItem;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.ApiHelper;
import mch.careware.android.Utils.ApiLevel;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.PhoneNumberUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.CommunicationOfflineException;

public class frmUpdateAppointmentTime extends ListActivity implements View.OnClickListener
{
	/**
	 * Request code for the time picker, matched in onActivityResult.
	 */
	private static final int ACTIVITY_PICKTIME = 1;

	// Main objects
	private AgendaPlanViewItem OriginalAppointment;
	/**
	 * Read from frmClientAgenda in readExtras; if it is null there, onCreate finishes the
	 * activity.
	 */
	private ToaEmployee OriginalEmployee;
	/**
	 * Filled by GetPhoneNumbers; holds entries only when planning for another employee.
	 */
	private List<phoneItem> phoneNumbers;

	private Button buttonCancel;
	private Button buttonFinish;
	private Button buttonStart;
	private Button buttonStop;
	private TextView textDate;

	private PlanAgendaViewAdapter adapter;

	/**
	 * Sent to UpdateAppointment as-is. It is true only after the user agrees in RequestShift, and
	 * is reset by every new preview.
	 */
	private boolean needsMove;
	/**
	 * True only for the real save started from TryShiftAppointment. It also chooses the progress
	 * text and the branch taken in onPostExecute.
	 */
	private boolean execute;

	/**
	 * Raw times from the last picker result, before they are accepted into StartTime and EndTime.
	 */
	private Date tempStartTime;
	private Date tempEndTime;

	/**
	 * Shared between the background update and onPostExecute. It holds the before and after plan
	 * views plus the server result code.
	 */
	private AgendaUpdateResult UpdateResult;

	// values for new Appointment
	private Appointment newAppointment;
	/**
	 * Accepted times that UpdateAppointmentTimes copies into newAppointment.
	 */
	private Date EndTime;
	private Date StartTime;
	/**
	 * Date part of the original start, set in CreateNewAppointment.
	 */
	private Date current_date;
	/**
	 * Used as a number of minutes: the shortest allowed duration, and the length added when start
	 * equals end.
	 */
	private int resourceCount = 1;

	/**
	 * Defaults to 0 when the extra is missing. Only values above 0 trigger the address lookup
	 * after an update.
	 */
	private int clientID;

	/**
	 * Sent to the picker and gates the date label; see GetGUI.
	 */
	private boolean allowEditDate;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmadjustappointmenttimes);
		// Returns before any setup when the helper reports the process was killed, so none of the
		// fields below are set.
		if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) { return; }

		StatusBarUtils.EnsureStatusBarColor(this);

		AppSwitchProtectionUtils.Protect(this);

		// Setup
		employeeContractIDPlanner = Global.getGlobalApplicationContext().getEmployeeContractID();

		// Must run before CreateNewAppointment, which reads OriginalAppointment.
		readExtras();

		if (OriginalAppointment == null || OriginalEmployee == null)
		{
			finish();
		}
		else
		{
			// Order matters: newAppointment must exist before GetGUI, and textDate must exist
			// before UpdateGuiTimes or no date is shown. The adapter must exist before the first
			// load reaches UpdateDataSet.
			CreateNewAppointment();

			GetGUI();

			UpdateGuiTimes();
			
	        SetEmployeePart();

			CreateTableView();

			BeginUpdateAppointmentList(true);
		}
	}

	/**
	 * With true, loads the current day plan. With false, clears both flags and asks the server for
	 * a preview of the edited times.
	 */
	private void BeginUpdateAppointmentList(boolean retrieve)
	{
		if(retrieve)
		{
			new AsyncRetrieveAgendaPlanViewTask().execute();
		}
		else
		{
			execute = false;
			needsMove = false;
			new UpdateAppointmentTask().execute();
		}	
	}

	/**
	 * Compares the appointment's employee with the logged-in employee by contract ID.
	 */
	private boolean isPlanForOther()
	{
		int employeeId = Global.getGlobalApplicationContext().getEmployeeContractID();

		return OriginalEmployee.getContractID() != employeeId;
	}

	/**
	 * Shows the planned employee's name and dial button only when planning for someone else. The
	 * name is left-aligned next to the button when numbers exist and centered otherwise. The
	 * header block is 125dp tall with the name and 100dp without it.
	 */
	@SuppressLint("RtlHardcoded")
	private void SetEmployeePart()
	{
        TextView phone = (TextView) findViewById(R.id.labelPlannedEmployee);
        ImageButton dialPhone = (ImageButton)findViewById(R.id.buttonDialEmployee);
        
        GetPhoneNumbers();
        
        if (!isPlanForOther())
        {
        	phone.setVisibility(android.view.View.GONE);
        	dialPhone.setVisibility(android.view.View.GONE);
        	
        }
        else
        {
        	phone.setVisibility(android.view.View.VISIBLE);
        	
        	phone.setGravity((phoneNumbers != null && phoneNumbers.size() != 0) ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL );
        	dialPhone.setVisibility((phoneNumbers != null && phoneNumbers.size() != 0) ? android.view.View.VISIBLE :  android.view.View.GONE);
        	
        	dialPhone.setOnClickListener(this);
        	phone.setText(OriginalEmployee == null ? "" : OriginalEmployee.getTitle());
        }
        
        TextView distance = (TextView) findViewById(R.id.labelPlanDistance);
        distance.setVisibility(android.view.View.VISIBLE);
        distance.setText(R.string.planappointment_distance_to_client);
        
        RelativeLayout.LayoutParams dispReflectionParams = (RelativeLayout.LayoutParams) findViewById(R.id.rellayoutforappintmenttime).getLayoutParams();
		float scale = getResources().getDisplayMetrics().density;
		int lineHeight = !this.isPlanForOther() ? 100 : 125;
		// Converts dp to pixels and rounds to nearest: at density 2.0, 125 dp gives (int)(250 +
		// 0.5) = 250 px.
		dispReflectionParams.height = (int) ((lineHeight * scale) + 0.5f);
		findViewById(R.id.rellayoutforappintmenttime).setLayoutParams(dispReflectionParams);
        
	}
		
	/**
	 * Always replaces the list, so it is never null afterwards. It adds up to three numbers in
	 * fixed order: plain (no title), mobile, then work. Null or empty values are skipped and the
	 * rest are trimmed.
	 */
	private void GetPhoneNumbers()
	{
		phoneNumbers = new ArrayList<>();
		
		if (this.isPlanForOther())
		{
			if (OriginalEmployee.getPhoneNumber() != null && !OriginalEmployee.getPhoneNumber().equals(""))
			{
				phoneItem pNumber = new phoneItem();
				pNumber.setNumber(OriginalEmployee.getPhoneNumber().trim());
				phoneNumbers.add(pNumber);
			}

			if (OriginalEmployee.getPhoneNumberMobile() != null && !OriginalEmployee.getPhoneNumberMobile().equals(""))
			{
				phoneItem pNumber = new phoneItem();
				pNumber.setNumber(OriginalEmployee.getPhoneNumberMobile().trim());
				pNumber.setTitle(getString(R.string.phonenumber_mobile));
				phoneNumbers.add(pNumber);
			}
			
			if (OriginalEmployee.getPhoneNumberWork() != null && !OriginalEmployee.getPhoneNumberWork().equals(""))
			{
				phoneItem pNumber = new phoneItem();
				pNumber.setNumber(OriginalEmployee.getPhoneNumberWork().trim());
				pNumber.setTitle(getString(R.string.phonenumber_work));
				phoneNumbers.add(pNumber);
			}
			
		}		
	}
	/**
	 * Takes the appointment and employee from frmClientAgenda's static fields. If a static field
	 * is null, the value already held here is kept.
	 */
	private void readExtras()
	{
		if (frmClientAgenda.OriginalAppointment != null)
		{
			OriginalAppointment = frmClientAgenda.OriginalAppointment;
		}

		if (frmClientAgenda.OriginalEmployee != null)
		{
			OriginalEmployee = frmClientAgenda.OriginalEmployee;
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			clientID = extras.getInt("clientID", 0);
		}
	}

	private void GetGUI()
	{
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);

		buttonFinish = (Button) findViewById(R.id.buttonFinish);
		buttonFinish.setOnClickListener(this);

		buttonStart = (Button) this.findViewById(R.id.buttonPlanAppointmentStart);
		buttonStart.setOnClickListener(this);

		buttonStop = (Button) this.findViewById(R.id.buttonPlanAppointmentEnd);
		buttonStop.setOnClickListener(this);

		textDate = (TextView) findViewById(R.id.textAgendaDate);
		// Date editing needs both the API level check and a week-planning appointment; otherwise
		// the date label stays disabled.
		allowEditDate = ApiHelper.HasApiLevelExcludeInBetween(ApiLevel.PlanningInWeek, ApiLevel.PlanningInWeekLegacy, ApiLevel.LargeRemark) && OriginalAppointment.isWeekPlanning();
		textDate.setOnClickListener(this);
		textDate.setEnabled(allowEditDate);
	}

	/**
	 * Builds the working copy from the original. Start and end are cloned, so later edits to
	 * newAppointment never change the original's Date objects. A null priority becomes 0.
	 */
	private void CreateNewAppointment()
	{
		newAppointment = new Appointment();
		newAppointment.setAppointmenttype_id(OriginalAppointment.getResourceType());
		newAppointment.setAppointment_id(OriginalAppointment.getAppointmentID());
		newAppointment.setAppointment_start((Date)OriginalAppointment.getStart().clone());
		newAppointment.setAppointment_end((Date)OriginalAppointment.getEnd().clone());
		newAppointment.setPriority(OriginalAppointment.getPriority() != null ? OriginalAppointment.getPriority() : 0);
		resourceCount = OriginalAppointment.getResourceCount();
		current_date = DateTime.getDate(OriginalAppointment.getStart());
	}

	/**
	 * Copies StartTime and EndTime into newAppointment only when both are set, cloning them so
	 * later changes to those fields do not leak in. It then refreshes the date label.
	 */
	private void UpdateAppointmentTimes()
	{
		if (newAppointment == null)
		{
			CreateNewAppointment();
		}

		if (StartTime != null && !current_date.equals(DateTime.getDate(StartTime)) && !current_date.equals(DateTime.getDate(EndTime)))
		{
			DateTime.getDate(StartTime);
		}

		if (StartTime != null && EndTime != null)
		{
			newAppointment.setAppointment_start((Date)StartTime.clone());
			newAppointment.setAppointment_end((Date)EndTime.clone());
		}

		UpdateGuiTimes();
	}

	private void UpdateGuiTimes()
	{
		if (textDate != null)
		{
			// Shows the edited start date, or the original start if no working copy exists yet.
			textDate.setText(DateTime.FormatGlobalizeDateFormat(newAppointment != null ? newAppointment.getAppointment_start() : OriginalAppointment.getStart(), true));
		}
	}

	// Helper methods
	private void CreateTableView()
	{

		// Starts with an empty list; the retrieve task fills it once the plan view arrives.
		adapter = new PlanAgendaViewAdapter(this);
		adapter.AgendaItems = new ArrayList<>();
		setListAdapter(adapter);
	}

	/**
	 * Rejects the save when the picked or current duration is shorter than resourceCount minutes.
	 * With resourceCount 30, 10:00 to 10:20 gives 20 < 30 and shows the toast. If the last preview
	 * reported an overlap and no shift was agreed yet, it asks first; otherwise it sends the real
	 * update.
	 */
	private void TryShiftAppointment()
	{
		// Check
		if (tempEndTime != null && tempStartTime != null)
		{
			int usedTime = DateTime.getMinuteDifferenceAsInt(tempEndTime,tempStartTime);

			if (usedTime < resourceCount)
			{
				Toast.makeText(this, String.format(getString(R.string.planappointment_time_prox), resourceCount), Toast.LENGTH_LONG).show();
				return;
			}
		}

		if (DateTime.getMinuteDifferenceAsInt(newAppointment.getAppointment_end(), newAppointment.getAppointment_start()) < resourceCount)
		{
			Toast.makeText(this, String.format(getString(R.string.planappointment_time_prox), resourceCount),Toast.LENGTH_LONG).show();
		}
		else if (overlapFound && !needsMove)
		{
			RequestShift();
		}
		else
		{
			execute = true;
			new UpdateAppointmentTask().execute();
		}
	}

	private boolean overlapFound;
	
	private int employeeContractIDPlanner;

	/**
	 * Seeds the picker with the last picked times if present, else the working copy's times. The
	 * flag chooses which field gets focus.
	 */
	private void PickTimes(boolean focusOnStartTime)
	{
		Intent intent = new Intent(this, RegistrationTimeEditPopup.class);
		intent.putExtra("rec_start", tempStartTime != null ? tempStartTime : newAppointment.getAppointment_start());
		intent.putExtra("isApp", true);
		intent.putExtra("resources", resourceCount);
		intent.putExtra("rec_end", tempEndTime != null ? tempEndTime : newAppointment.getAppointment_end());
		intent.putExtra("focusOnStart",focusOnStartTime);
		intent.putExtra("allowEditDate",allowEditDate);
		startActivityForResult(intent, ACTIVITY_PICKTIME);
	}

	// Event handlers
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.buttonPlanAppointmentStart:
		case R.id.buttonPlanAppointmentEnd:
			// Both time buttons open the same picker; only the focus flag differs.
			PickTimes(v.getId() ==  R.id.buttonPlanAppointmentStart);	
			break;

		case R.id.buttonFinish:
			TryShiftAppointment();
			break;

		case R.id.buttonCancel:
			ReturnResultActivity(false);
			break;
			
		case R.id.buttonDialEmployee:
			OptionsDialPhone();
		    break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode)
		{
		case ACTIVITY_PICKTIME:
			HandleUpdateTimes(resultCode, intent);
			break;
		}
	}

	/**
	 * Reapplies the app locale after a configuration change; attachBaseContext does the same for
	 * the base context.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleUtils.updateLocale(this);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleUtils.updateLocale(newBase));
	}

	/**
	 * Only RESULT_OK is handled; a cancelled picker leaves every time unchanged.
	 */
	private void HandleUpdateTimes(int resultcode, Intent intent)
	{
		if (resultcode == RESULT_OK)
		{
			Bundle b = null;
			if (intent != null)
			{
				b = intent.getExtras();
			}

			tempStartTime = null;
			tempEndTime = null;

			if (OriginalAppointment != null)
			{
				// Update times
				needsMove = false;
				tempStartTime = (Date) b.getSerializable("rec_start");
				tempEndTime = (Date) b.getSerializable("rec_end");

				// A zero-length pick is stretched by resourceCount minutes: 10:00 to 10:00 with
				// resourceCount 15 becomes 10:00 to 10:15.
				if (tempEndTime!= null && tempEndTime.compareTo(tempStartTime) == 0)
				{
					tempEndTime = DateTime.AddMinutes(tempEndTime, resourceCount);
				}

				if (tempEndTime != null)
				{
					buttonStart.setText(DateTime.FormatTime(tempStartTime));
					buttonStop.setText(DateTime.FormatTime(tempEndTime));

					// A valid forward range is accepted and previewed at once. An end at or before
					// the start is treated as possibly overnight and needs confirmation.
					if (tempEndTime != null && tempStartTime.before(tempEndTime))
					{
						StartTime = (Date)tempStartTime.clone();
						
						if(DateTime.AddDay(StartTime).before(tempStartTime)){
							EndTime = DateTime.mergeDateAndTime(StartTime, tempEndTime);
						} else {
							EndTime = (Date)tempEndTime.clone();
						}
						
						UpdateAppointmentTimes();
						BeginUpdateAppointmentList(false);
						
					}
					else
					{
						// Yes moves the end one day ahead, e.g. 22:00 to 06:00 becomes 06:00 the
						// next day, then previews. No drops the pick, puts the buttons back to the
						// working copy's times, and previews those.
						new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.attention)
						.setMessage(getString(R.string.planappointment_overnight))
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								StartTime = (Date)tempStartTime.clone();
								tempEndTime = DateTime.AddDay(tempEndTime);
								EndTime = (Date)tempEndTime.clone();
								UpdateAppointmentTimes();
								BeginUpdateAppointmentList(false);
							}
						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								tempStartTime = null;
								tempEndTime = null;
								UpdateAppointmentTimes();
								buttonStart.setText(DateTime.FormatTime(newAppointment.getAppointment_start()));
								buttonStop.setText(DateTime.FormatTime(newAppointment.getAppointment_end()));
								BeginUpdateAppointmentList(false);
							}
						}).show();
					}
				}
			}
		}
	}
	
	/**
	 * Does nothing when there is no number. With exactly one it opens the dialer prefilled with
	 * "tel:" plus the number; with several it lets the user choose from a popup.
	 */
	private void OptionsDialPhone()
	{
		if (phoneNumbers.size() == 0) return;
		if (phoneNumbers.size() == 1)
		{
			Intent dialPhoneIntent = new Intent(android.content.Intent.ACTION_DIAL);
			dialPhoneIntent.setData(Uri.parse("tel:" + phoneNumbers.get(0).getNumber().trim()));
		    this.startActivity(dialPhoneIntent);

		}else{

			PhoneNumberUtils phoneNumbersUtils = new PhoneNumberUtils();
			phoneNumbersUtils.showPopup(phoneNumbers, this);
		}
		
	}

	// Async tasks
	private class UpdateAppointmentTask extends AsyncTask<Boolean, Integer, Integer>
	{
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute on every branch that ends the work.
		 */
		ProgressDialog dialog;
		AgendaPlanAddress planAddress;

		@Override
		protected void onPreExecute()
		{
			dialog = ProgressDialog.show(frmUpdateAppointmentTime.this, getString(R.string.process_moment),
					execute ? getString(R.string.planappointment_times_execute) : getString(R.string.load_agenda));
		}

		@Override
		protected Integer doInBackground(Boolean... arg0)
		{
			try
			{
				// A message is only built when the appointment is today and the planner is not the
				// appointment's employee; otherwise an empty string is sent.
				StringBuilder message = new StringBuilder();
				Date start = DateTime.getDate(OriginalAppointment.getStart());
				if (start.equals(DateTime.Today()) && employeeContractIDPlanner != OriginalEmployee.getContractID())				
				{
					Employee employeePlaner = Global.getGlobalApplicationContext().getEmployee();

					if (employeePlaner != null)
					{
						message.append(employeePlaner.getTitle()).append(", ");
						// Uses the planner's initials when the first name is null or whitespace.
						message.append(StringUtils.IsNullOrWhiteSpace(employeePlaner.getFirstName()) ? employeePlaner.getInitials() : employeePlaner.getFirstName());
						message.append(" ").append(getString(R.string.planappointment_message_to_employee_adjust));
						message.append(" ").append(DateTime.FormatGlobalizeDateFormat(newAppointment.getAppointment_start(), true));
						message.append(" | ").append(DateTime.FormatTimeInCulture(newAppointment.getAppointment_start()));
						if (newAppointment.getAppointment_end() != null) {
							message.append(" - ").append(DateTime.FormatTimeInCulture(newAppointment.getAppointment_end()));
						}			
						message.append(" | ").append(OriginalAppointment.getRow1());
					}
				}					

				// wait for result for back from web service
				UpdateResult = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext()).UpdateAppointment(OriginalEmployee.getContractID(),
						employeeContractIDPlanner, OriginalAppointment.getAppointmentID(), DateTime.getDate(newAppointment.getAppointment_start()),
						newAppointment.getAppointment_start(), newAppointment.getAppointment_end(),needsMove, execute, message.toString(), clientID, null);

				/*
				 * update address of appointment while shift during retrieving the plan or planning.
				 * only if there is a proper client to refer the appointment to to fetch the address of
				 */
				if(clientID > 0){
					// Refreshes the address rows on OriginalAppointment so GetNewPlanItem shows
					// the address for the new time.
					planAddress = CommunicationFactory.getOnOffLineInstance((Global)getApplicationContext()).
							RetrieveAgendaPlanAddress(OriginalEmployee.getContractID(), DateTime.getDate(newAppointment.getAppointment_start()),
							newAppointment.getAppointment_start(), newAppointment.getAppointment_end(), clientID);
					
					if(planAddress != null){
						OriginalAppointment.setRow2(planAddress.getRow2());
						OriginalAppointment.setRow3(planAddress.getRow3());
						OriginalAppointment.setHasAlternativeAddress(planAddress.getHasAlternativeAddress());
					}	
				}
					
			}
			catch (Exception e)
			{
			}

			return null;
		}

		@Override
		public void onPostExecute(Integer result)
		{
			// A missing result or after view is reported as offline.
			if (UpdateResult != null && UpdateResult.getAfterView() != null)
			{
				CalculateChanges();

				// Plain preview: records the overlap flag for TryShiftAppointment and shows the
				// server's after view.
				if (!execute && !needsMove)
				{
					dialog.dismiss();
					overlapFound = CheckForOverlap();
					UpdateDataSet(UpdateResult.getAfterView());
				}
				else if (!execute && needsMove)
				{
					dialog.dismiss();

					overlapFound = CheckForOverlap();
					UpdateDataSet(UpdateResult.getAfterView());

					if (!UpdateResult.getResultCode().equals("OK") && needsMove)
					{
						dialog.dismiss();
						AlertDialog.Builder builder = new AlertDialog.Builder(frmUpdateAppointmentTime.this);
						builder.setMessage(getString(R.string.planappointment_times_error_overlap));
						builder.setNeutralButton(R.string.ok, null);
						builder.setTitle(getString(R.string.attention));
						builder.show();
					}
				}
				else
				{
					// Real save. If shifting was agreed, any failure other than the three known
					// codes is an overlap error. Without a shift, PLAN_FAILED or OVERLAP_CREATED
					// asks to shift. Other failures show a message per code, and OK closes with
					// success.
					boolean shiftFail = !UpdateResult.getResultCode().equals("OK");

					if (shiftFail && needsMove && !UpdateResult.getResultCode().equals("OUT_SHIFT") && !UpdateResult.getResultCode().equals("NO_MATCH_EMPLOYEE") && !UpdateResult.getResultCode().equals("NO_COLUMN"))
					{
						dialog.dismiss();
						AlertDialog.Builder builder = new AlertDialog.Builder(frmUpdateAppointmentTime.this);
						builder.setMessage(getString(R.string.planappointment_times_error_overlap));
						builder.setNeutralButton(R.string.ok, null);
						builder.setTitle(getString(R.string.attention));
						builder.show();
					}
					else if (!needsMove && shiftFail && (UpdateResult.getResultCode().equals("PLAN_FAILED") || UpdateResult.getResultCode().equals("OVERLAP_CREATED")))
					{
						dialog.dismiss();

						if (!needsMove)
						{
							// show popup. Extra plan is needed, ask if planner
							// wants this
							RequestShift();
						}
					}
					else if (shiftFail)
					{
						dialog.dismiss();
						AlertDialog.Builder builder = new AlertDialog.Builder(frmUpdateAppointmentTime.this);
						if (UpdateResult.getResultCode().equals("OUT_SHIFT"))
							builder.setMessage(getString(R.string.planappointment_times_error_shift));
						else if (UpdateResult.getResultCode().equals("NO_MATCH_EMPLOYEE"))
							builder.setMessage(getString(R.string.planappointment_times_error_employee_other));
						else if (UpdateResult.getResultCode().equals("NO_COLUMN"))
							builder.setMessage(getString(R.string.planappointment_times_error_exists));

						builder.setCancelable(false);
						builder.setNeutralButton(R.string.ok,new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// After OUT_SHIFT the user stays here to pick other times. Every
								// other failure in this branch closes the screen as a success, so
								// the agenda is refreshed.
								if (!UpdateResult.getResultCode().equals("OUT_SHIFT"))
								{
									ReturnResultActivity(true);
								}
							}
						});
						builder.setTitle(getString(R.string.attention));
						builder.show();
					}
					else if (!shiftFail && execute)
					{
						// updated
						dialog.dismiss();
						Toast.makeText(frmUpdateAppointmentTime.this, R.string.planappointment_times_saved, Toast.LENGTH_LONG).show();
						ReturnResultActivity(true);
					}
				}
			}
			else
			{
				dialog.dismiss();
				ShowOffline();
			}
		}
	}

	/**
	 * Loads the day plan for the edited times and the configured priorities, then fills the list.
	 */
	private class AsyncRetrieveAgendaPlanViewTask extends AsyncTask<Integer, Integer, Integer>
	{
		List<AgendaPlanViewItem> planItems = null;
		ProgressDialog dialog;
		String message;

		protected void onPreExecute()
		{
			dialog = ProgressDialog.show(frmUpdateAppointmentTime.this, getString(R.string.process_moment), getString(R.string.load_agenda));
		}

		protected Integer doInBackground(Integer... integers)
		{
			try
			{
				planItems = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext()).RetrieveAgendaPlanView(OriginalEmployee.getContractID(),
						DateTime.getDate(newAppointment.getAppointment_start()), newAppointment.getAppointment_start(), newAppointment.getAppointment_end(),clientID, null);
				
				priorities = new ArrayList<>();
				ConfigAdapter ca = new ConfigAdapter();
				
				// Parses a comma list: "1, 3,,5" gives [1, 3, 5]. Empty entries are skipped. If an
				// entry fails to parse, the priorities added before it are kept.
				String prios = ca.getConfigurationValue("A16");
				try
				{
					if (!StringUtils.IsNullOrEmpty(prios))
					{
						String[] split = prios.split(",");

						for (String split2 : split)
						{
							if (!StringUtils.IsNullOrEmpty(split2))
							{
								priorities.add(Integer.parseInt(split2.trim()));
							}
						}
					}
				} catch (Exception e)
				{
					// error => no selectable priorities
				}
			}
			catch (CommunicationOfflineException e)
			{
				planItems = null;
				adapter.AgendaItems = new ArrayList<>();
				// Runs through runOnUiThread because doInBackground is on a worker thread.
				showMessage(getString(R.string.wcf_offline));
			}

			return 0;
		}

		protected void onProgressUpdate(Integer... integers)
		{
			super.onProgressUpdate(integers);
			dialog.setMessage(message);
		}

		protected void onPostExecute(Integer result)
		{
			dialog.dismiss();
			UpdateDataSet(planItems);
		}
	}

	/**
	 * A null list only redraws. Otherwise the list is rebuilt without the edited appointment, and
	 * the new version is inserted before the first item that starts later. Example: items at 08:00
	 * and 10:00 with a new start of 09:00 give 08:00, new, 10:00. If nothing starts later, the new
	 * item goes at the end, and an empty list gives just the new item.
	 */
	private void UpdateDataSet(List<AgendaPlanViewItem> planItems)
	{
		if (planItems == null)
		{
			adapter.notifyDataSetChanged();
		}
		else
		{
			List<AgendaPlanViewItem> itemplus = new ArrayList<>(planItems.size());
																											
			boolean addedNew = false;
			
			for (AgendaPlanViewItem item : planItems)
			{
				if (item.getAppointmentID() != newAppointment.getAppointment_id())
				{
					if (!addedNew && item.getStart().after(newAppointment.getAppointment_start()))
					{
						itemplus.add(GetNewPlanItem());
						addedNew = true;
					}
					
					itemplus.add(item);	// put original in new list
				}
			}

			if (!addedNew)
			{
				itemplus.add(GetNewPlanItem());
			}

			adapter.AgendaItems = itemplus;
			
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Tags every after-view item except the edited appointment with its movement compared to the
	 * before view.
	 */
	private void CalculateChanges()
	{
		for (int i = 0; i < UpdateResult.getAfterView().size(); i++)
		{
			if (UpdateResult.getAfterView().get(i).getAppointmentID() != newAppointment.getAppointment_id())
			{
				UpdateResult.getAfterView().get(i).setMoveType(GetMoveType(UpdateResult.getAfterView().get(i)));
			}
		}
	}

	// 0 = unchanged, 1 = moved later, 2 = moved earlier
	private int GetMoveType(AgendaPlanViewItem item)
	{
		// Matches by appointment ID; an item missing from the before view counts as unchanged.
		// Example: before 09:00, after 09:30 gives 1.
		for (AgendaPlanViewItem before : UpdateResult.getBeforeView())
		{
			if (before.getAppointmentID() == item.getAppointmentID())
			{
				if (before.getStart().equals(item.getStart()))
				{
					return 0;
				}

				if (before.getStart().before(item.getStart()))
				{
					return 1;
				}

				if (before.getStart().after(item.getStart()))
				{
					return 2;
				}
			}
		}

		return 0;
	}

	private boolean CheckForOverlap()
	{
		if (UpdateResult == null)
			return false;

		// Upper-cases with a fixed English locale so the comparison does not depend on the device
		// language.
		return (UpdateResult.getResultCode().toUpperCase(Locale.ENGLISH).equals("PLAN_FAILED") || UpdateResult.getResultCode().toUpperCase(Locale.ENGLISH).equals("OVERLAP_CREATED"));
	}

	/**
	 * Builds the list row for the edited appointment from the original's text and address and the
	 * working copy's times, and marks it as new.
	 */
	private AgendaPlanViewItem GetNewPlanItem()
	{
		AgendaPlanViewItem item = new AgendaPlanViewItem();
		item.setAppointmentID(OriginalAppointment.getAppointmentID());
		item.setRow1(OriginalAppointment.getRow1());
		item.setRow2(OriginalAppointment.getRow2());
		item.setRow3(OriginalAppointment.getRow3());
		item.setStart(newAppointment.getAppointment_start());
		item.setEnd(newAppointment.getAppointment_end());
		item.setHasAlternativeAddress(OriginalAppointment.getHasAlternativeAddress());
		
		// The priority is shown only if it is positive and in the configured list. With [1, 3],
		// priority 3 is set but 2 is not; a null priority becomes -1 and is never set.
		int prio = OriginalAppointment.getPriority() != null ? OriginalAppointment.getPriority() : -1;
		if (priorities.contains(prio) && prio > 0)
		{
			item.setPriority(prio);
		}
		
		item.setIsNew(true);
		return item;
	}

	private List<Integer> priorities = new ArrayList<>();
	
	private void showMessage(final String text)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(frmUpdateAppointmentTime.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Yes starts a shift preview (needsMove true, execute false); the next Finish then saves with
	 * the shift. No only closes the dialog.
	 */
	private void RequestShift()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.attention);
		builder.setMessage(getString(R.string.planappointment_overlap));
		builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				execute = false;
				needsMove = true;
				new UpdateAppointmentTask().execute();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	private void ShowOffline()
	{
		Toast.makeText(this, R.string.result_error_offline, Toast.LENGTH_LONG).show();
	}

	/**
	 * On success it sets frmClientAgenda.RefreshOnReturn before finishing; a cancel leaves that
	 * flag untouched.
	 */
	public void ReturnResultActivity(boolean success)
	{
		Intent intent = new Intent();
		if (success)
			frmClientAgenda.RefreshOnReturn = true;
		setResult(success ? RESULT_OK : RESULT_CANCELED, intent);
		finish();
	}
}
