package mch.careware.android.Gui;

import HelpLine.Forms.ViewModels.FormInFlowViewModel;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import mch.careware.android.Adapter.AppointmentException;
import mch.careware.android.Adapter.ChartStatusAdapter;
import mch.careware.android.Adapter.EndBeforeStartWorkTimeException;
import mch.careware.android.Adapter.ExpenseAdapter;
import mch.careware.android.Adapter.InvalidHistoricWorkTimeException;
import mch.careware.android.Adapter.NoOpenWorkTimeException;
import mch.careware.android.Adapter.ResourceTypeAdapter;
import mch.careware.android.Adapter.WorkTimeAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Control.KmRegistrationPopup;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Utils.AgendaUtils;
import mch.careware.android.Utils.BarcodeHelper;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.gridMenu;

public final class frmDay extends ListActivity implements View.OnCreateContextMenuListener, Runnable
{
	public static boolean refreshOnReturn;

	private boolean hasRegistered;
	private Object hasRegisteredLock = new Object();
	private BroadcastReceiver receiver;

	/**
	 * The lock and flag keep the receiver from being registered more than once. Without a
	 * connection monitor, the activity closes instead of running without sync updates.
	 */
	private void RegisterWatchers()
	{
		synchronized(hasRegisteredLock)
		{
			if (!hasRegistered) {
				Global g = (Global) getApplicationContext();
				if (g != null && g.getConnectionMonitor() != null) {
					this.registerReceiver(receiver, new IntentFilter("mch.careware.android.Broadcast.Sync:AppointmentsRefreshed"));
					this.registerReceiver(receiver, new IntentFilter("mch.careware.android.Broadcast.Sync:AppointmentsNoRefresh"));
					this.registerReceiver(receiver, new IntentFilter("mch.careware.android.Broadcast.Sync:AppointmentsRefreshFailed"));
					hasRegistered = true;
				} else {
					LogUtils.LogWtf("RegisterWatchers connection monitor = null");
					finish();
				}
			}
		}
	}

	/**
	 * One unregisterReceiver call removes the receiver for all three filters. The flag stops a
	 * second call, which Android rejects with IllegalArgumentException for a receiver that is not
	 * registered.
	 */
	private void UnregisterWatchers()
	{
		synchronized(hasRegisteredLock)
		{
			if (hasRegistered) {
				this.unregisterReceiver(receiver);
				hasRegistered = false;
			}
		}
	}
	
	private Date currentDate;
	private int user_id;
	private int employeeContractID;
	private boolean showNotify;
	private boolean showKM;
	private boolean acceptToaAllowed;
	private boolean offerToaAllowed;
	private boolean planAppointmentAllowed;
	private boolean canDeleteClientAppointment;
	private boolean isAutGenKMOptionBusy;
	private boolean isMenuLocked;
	private boolean dayIsNotLocked;
	private boolean inRefresh;
	private boolean autoKM;
	private ProgressDialog pd;
	private int mYear;
	private int mMonth;
	private int mDay;
	private int[] visiblePriorities;
	private List<FormInFlowViewModel> formsList;
	private int contextMenuType = 0;
		
	/**
	 * Formatting or view errors leave the previous calendar text in place.
	 */
	private void updateCalendarText(Date date) {
		try {
			((TextView) findViewById(R.id.calendarDateDay)).setText(DateTime.FormatDateDay(date));
			((TextView) findViewById(R.id.calendarDateMonth)).setText(DateTime.FormatDateMonthShort(date));
		} catch (Exception e) {
			// swallow exceptions
		}
	}

	/**
	 * A null priority list contains nothing.
	 */
	boolean visiblePrioritiesContains(int priority)
	{
		if (visiblePriorities == null)
			return false;
		for (int i = 0; i < visiblePriorities.length; i++) {
			if (visiblePriorities[i] == priority)
				return true;
		}
		return false;
	}

	private ProgressDialog agendaRefreshProgressDialog;

	/**
	 * Returns true only when the sync service accepted the refresh and the progress dialog stays
	 * shown. When not connected, it reloads from the local database and returns false. A null
	 * connection monitor takes the online path.
	 */
	private boolean RefreshDayView()
	{
		Global g = (Global) getApplicationContext();
		if (g.getConnectionMonitor() != null && g.getConnectionMonitor().getState() != ConnectionMonitor.State.CONNECTED) {
			// offline: only reload from the local database
			updateAppointments();
			return false;
		}
		agendaRefreshProgressDialog.show();
		if (SyncService.SetCanUpdateAppointments(Coalescer.Coalesce(currentDate, DateTime.CurrentDate()))) {
			inRefresh = true;
			return true;
		}
		agendaRefreshProgressDialog.dismiss();
		showAgendaRefreshAlertDialog("SyncService not available for refresh");
		return false;
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener;
	
	private void initiateLayout(){
		((TextView) findViewById(R.id.breadCrumb)).setText(String.format(
				"%s %s: %s", getResources().getString(R.string.menu_bs_agenda_my),
				getResources().getString(R.string.breadcrumb_agenda),
				DateTime.FormatPrint(currentDate)));

		updateCalendarText(currentDate);
		SetCurrentView(currentview, false);		
		findViewById(R.id.ButtonScan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
			}
		});	
		
		findViewById(R.id.buttonKMRegAction).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
        	   showKM();
           }
		});
		
		findViewById(R.id.ButtonCalendar).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{ 
				ShowCalendar(); 
			}
		});
											
		findViewById(R.id.buttonWorkTimeAction).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int contractID = ((Global) getApplicationContext()).getEmployee().getCurrentContract().getID();
								
				final Date now = DateTime.CurrentDateTime();
				int difference = 0;
				// The day difference is computed only when the shown date is not today, so today
				// always uses the real current time.
				if(!DateTime.CurrentDate().equals(currentDate))
				{
					difference = DateTime.getDayDifference(currentDate, DateTime.CurrentDateTime());
				}
				
				Date nowOnCurrentDate = now;
				
				if (difference != 0){
					// Viewing the previous day at 02:00, now minus 3 hours is 23:00 on that day,
					// so the shown date matches and the real current time is used. The same 3-hour
					// window applies forward when viewing the next day. Outside the window, now is
					// shifted by -difference days.
					if (currentDate.before(DateTime.getDate(now)) && !currentDate.equals(DateTime.getDate(DateTime.AddHours(now, -3))))
						nowOnCurrentDate = DateTime.AddDays(now, -difference);
					else if (currentDate.after(DateTime.getDate(now)) && !currentDate.equals(DateTime.getDate(DateTime.AddHours(now, 3))))
						nowOnCurrentDate = DateTime.AddDays(now, -difference);
				}
				
				DayItem dayItem = WorkTimeAdapter.getOpenWorkTimeItem(frmDay.this, contractID, nowOnCurrentDate);
				if (dayItem == null)
				{
					WorkTimeAdapter.startWorkTime(frmDay.this, contractID, nowOnCurrentDate);
					// With autoKM, starting work opens the km popup only when no km registration
					// is current. Stopping opens it only when one is.
					if (autoKM && ExpenseAdapter.getCurrentKM(frmDay.this, contractID) == null)
						showKM();
					Toast.makeText(frmDay.this, R.string.worktime_action_started, Toast.LENGTH_SHORT).show();
				}
				else
				{
					// An end equal to the recorded start is moved with DateTime.AddMinute so start
					// and end never coincide.
					Date endTime = nowOnCurrentDate;
					if (endTime.equals(dayItem.getAppointment_start()))
						endTime = DateTime.AddMinute(nowOnCurrentDate);
					try {
						WorkTimeAdapter.stopWorkTime(frmDay.this, contractID, endTime, dayItem.getInternalItemID());
						Toast.makeText(frmDay.this, R.string.worktime_action_stopped, Toast.LENGTH_SHORT).show();
						if (autoKM && ExpenseAdapter.getCurrentKM(frmDay.this, contractID) != null)
							showKM();
					} catch (AppointmentException e) {
						Toast.makeText(frmDay.this, R.string.worktime_stop_open_appointment, Toast.LENGTH_SHORT).show();
					} catch (EndBeforeStartWorkTimeException e) {
						Toast.makeText(frmDay.this, R.string.worktime_end_before_start, Toast.LENGTH_SHORT).show();
					} catch (NoOpenWorkTimeException e) {
						Toast.makeText(frmDay.this, R.string.worktime_no_longer_open, Toast.LENGTH_SHORT).show();
					} catch (InvalidHistoricWorkTimeException e) {
						Toast.makeText(frmDay.this, R.string.worktime_too_old, Toast.LENGTH_SHORT).show();
						WorkTimeAdapter.stopWorkTimeOnSameDay(frmDay.this,
								((Global) getApplicationContext()).getEmployee().getCurrentContract().getID(),
								endTime, dayItem.getInternalItemID());
						if (autoKM && ExpenseAdapter.getCurrentKM(frmDay.this, contractID) != null)
							showKM();
					}
				}
				// The list reloads after every outcome, including the failure toasts, so the shown
				// state matches the stored work time.
				updateAppointments();
			}
		});
		
		findViewById(R.id.ButtonPlanned).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetCurrentView(1, true);
			}
		});
		
		findViewById(R.id.ButtonRecorded).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetCurrentView(2, true);
			}
		});
		
		findViewById(R.id.ButtonMessage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(frmDay.this, frmCommunication.class);
				intent.putExtra("sender", 1);
				intent.putExtra("date", currentDate);
				startActivity(intent);
			}
		});
		
		// The activity is finished so that going back from the menu does not return to this day
		// view.
		findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(frmDay.this, gridMenu.class);
				startActivity(intent);
				frmDay.this.finish();
			}
		});
	}
		
	// 1 = planned view, 2 = recorded view
	private int currentview = 1;
	
	private void SetCurrentView(int viewID, boolean refresh)
	{
		currentview = viewID;
		SetCurrentView(refresh);
	}
	
	/**
	 * Only views 1 and 2 highlight a button. Any other value deselects both.
	 */
	private void SetCurrentView(boolean refresh)
	{
		findViewById(R.id.ButtonRecorded).setSelected(currentview == 2);
		findViewById(R.id.ButtonPlanned).setSelected(currentview == 1);
		if (refresh)
			updateAppointments();
	}
	
	/**
	 * Request code 0 returns to HandleStartKMResult, which swaps the km button icon.
	 */
	private void showKM()
	{
		Intent kmIntent = new Intent(this, KmRegistrationPopup.class);
		kmIntent.putExtra("date", currentDate);
		kmIntent.putExtra("isAgenda", true);
		startActivityForResult(kmIntent, 0);
	}
	
	private void ShowCalendar()
	{//Show Calendar
		// Calendar.MONTH is zero-based, which matches what DatePickerDialog expects.
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentDate);
		mYear = cal.get(Calendar.YEAR);
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dateDialog = new android.app.DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
		dateDialog.show();			   
	}
	
	private void ShowProgress() {
		pd = new ProgressDialog(this);
		pd.setTitle(getString(R.string.process_moment));
		pd.show();
	}

	private ProgressDialog pdfLoadingDialog;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A PDF loading dialog is closed on any returning result.
		if (pdfLoadingDialog != null && pdfLoadingDialog.isShowing()) {
			pdfLoadingDialog.dismiss();
		}
		
		// Request 9 is handled whatever the result code, and it always unlocks the menu.
		if (requestCode == 9)
		{
			if(resultCode == frmScannedBarcodeTypes.COUNTER_NUMBER)
			{
				Bundle bun = data.getExtras();
				if(bun != null)
				{
					int count = bun.getInt("Counter");
					Toast.makeText(this, String.format(getString(R.string.Barcodes_Saved), count), Toast.LENGTH_LONG).show();
				}
			}
			isMenuLocked = false;
			isAutGenKMOptionBusy = false;
		}
		else if(resultCode != RESULT_OK)
		{
			isMenuLocked = false;
			isAutGenKMOptionBusy = false;
		}
		else
		{
			HandlePositiveActivityResult(requestCode, data);
		}
	}

	private void HandlePositiveActivityResult(int requestCode, Intent data)
	{
		switch(requestCode)
		{
		case 0:
			HandleStartKMResult();
			break;

		// When refreshOnReturn is set, the add-appointment result is skipped, toast included.
		case 3:
			if(!refreshOnReturn)
				HandleAddAppointmentResult(data);
			break;

		// Requests 7 and 8 share handling. Only 8 continues after the remark is added.
		case 7:
		case 8:
			ExtractIntentAndAddRemark(data, requestCode == 8);
			break;
			
		case 1:
			RefreshDayView();
			break;
			
		case 6:
			RefreshDayView();
			break;
			
		case 2:
			showMessage(getString(R.string.toa_cancel_succes));
			RefreshDayView();
			break;
			
		// The menu and km flags stay locked only while a started refresh is running. If
		// RefreshDayView returns false, nothing else will clear them, so they are cleared here.
		case 5:
			if(!RefreshDayView()) {
				isAutGenKMOptionBusy = false;
				isMenuLocked = false;
			}
			break;
			
		default:
			/*do nothing*/
			break;
		}
	}

	private void ExtractIntentAndAddRemark(Intent data, boolean continueAfterComplete)
	{		
		// Missing extras are ignored. A missing item id arrives as -1.
		if (data.getExtras() == null)
			return;

		long internalItemID = data.getExtras().getLong("internalItemId", -1);
		String remark = data.getExtras().getString("remark");
		new AddRemarkToRegistrationTask(this, internalItemID, remark, continueAfterComplete).execute();			
	}
	
	private void HandleStartKMResult()
	{
		if (ExpenseAdapter.getCurrentKM(this, ((Global) getApplicationContext()).getEmployee().getCurrentContract().getID()) != null)
			((ImageButton) findViewById(R.id.buttonKMRegAction)).setImageResource(R.drawable.wheel_stop);
		else
			((ImageButton) findViewById(R.id.buttonKMRegAction)).setImageResource(R.drawable.wheel_play);

	}
	
	private void HandleAddAppointmentResult(Intent data) 
	{		
		if (data.getExtras() == null)
			return;

		if (data.getExtras().getBoolean("forOther", false))
			Toast.makeText(this, getString(R.string.planappointment_plan_succeed_other), Toast.LENGTH_LONG).show();
		else
			Toast.makeText(this, getString(R.string.planappointment_plan_succeed_self), Toast.LENGTH_LONG).show();

		if (data.getExtras().getBoolean("forceRefresh", false))
			RefreshDayView();
	}
	
	private long internalItemId;
	
	private void updateAppointments() { updateAppointments(null); }
	private void updateAppointments(String errorString)
	{
		new UpdateAppointmentsTask(this, false, employeeContractID, user_id, currentDate, errorString).execute();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View source, ContextMenu.ContextMenuInfo menuInfo) {
		if(contextMenuType == 1) {
			super.onCreateContextMenu(menu, source, menuInfo);
			menu.setHeaderTitle(R.string.attachments_form_in_flow_select_file);
			// If the menu already holds items after the super call, the form list is not added a
			// second time.
			if(menu.size() != 0)
				return;
			
			for(int i = 0; i < formsList.size(); i++){
				FormInFlowViewModel form = formsList.get(i);
				// Form items use ids from 100 so they never overlap the item-menu ids 0 to 20. The
				// form's index is also its order, which the selection handler can map back into
				// formsList.
				menu.add(0, i + 100, i, form.GetTitle());
			}
		} else {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			DayItem item = (DayItem) getListAdapter().getItem(info.position);
			
			int itemType = item.getDayitemType();
			// Items of type 99 get no context menu.
			if(itemType == 99)
				return;

			final Appointment appointment = item.getAppointment();
			final Recorded rec = item.getRecorded();
			// The registration id is preferred over the item id. The value is kept for whichever
			// action is chosen next.
			if(rec != null)
				internalItemId = rec.getInternalitem_id();
			else
				internalItemId = item.getInternalItemID();
			
	    	// The permission starts from the day lock state of the shown date.
	    	boolean isLockedActionAllowed = dayIsNotLocked;
	    	if(dayIsNotLocked && item.getRecorded_start() != null && !item.getRecorded_start().equals(DateTime.MinDate())){
	    		    		
	    		if(!dayIsNotLocked && DateTime.SameDate(currentDate, item.getRecorded_start()))
	    			isLockedActionAllowed = ChartStatusAdapter.dayIsNotLocked(item.getRecorded_start(), employeeContractID, 1, frmDay.this);
	    		if(!isLockedActionAllowed && item.getRecorded_end() != null && !item.getRecorded_end().equals(DateTime.MinDate()) && !DateTime.SameDate(currentDate, item.getRecorded_end()) && !DateTime.SameDate(item.getRecorded_start(), item.getRecorded_end()))
	    			isLockedActionAllowed = ChartStatusAdapter.dayIsNotLocked(item.getRecorded_end(), employeeContractID, 1, frmDay.this);
	    		
	    	}

	    	int client_id = item.getAppointmenttype_id();
			super.onCreateContextMenu(menu, source, menuInfo);
			menu.setHeaderTitle(StringUtils.IsNullOrWhiteSpace(item.getRow1()) ? getString(R.string.dayitem_worktime_title) : item.getRow1());
			
			// Notify is offered only for items with action bit 1 that have not been started.
			if (showNotify && ((item.getActionType() & 1) == 1) && DateTime.IsNullOrMin(item.getRecorded_start())) {
				menu.add(0, 16, 0, R.string.notify_header);
	    	}
			
			if(itemType == 1){
				menu.add(0, 0, 1, R.string.context_openinfo);
	    	}
			
			if(!DateTime.IsNullOrMin(item.getRecorded_start()))
				menu.add(0, 1, 2, R.string.context_openreg);

			if(item.CanContainCareInfo())
				menu.add(0, 12, 3, R.string.context_careinfo);
			
			if(item.CanContainNotes())
				menu.add(0, 11, 4, R.string.context_notes);
			
			if(ResourceTypeAdapter.IsClient(client_id))
				menu.add(0, 10, 5, R.string.show_personinformation);
						
			//Offer actions
			
			if(DateTime.IsNullOrMin(item.getRecorded_start()) &&
					item.getAppointmentStatus() != null && item.getAppointmentStatus().getMnemonic().equals("OPN") &&
					isLockedActionAllowed && offerToaAllowed && !currentDate.before(DateTime.CurrentDate()) &&
					ResourceTypeAdapter.IsClient(client_id) && !AgendaUtils.IsEventAppointment(appointment) && !AgendaUtils.IsLTPAppointment(appointment))
				menu.add(0, 2, 7, R.string.context_offer);
			
			// Accept / reject TOA
			
			if ((item.getValidType() & 8) == 8)
			{
				if (!currentDate.before(DateTime.CurrentDate()) && acceptToaAllowed && isLockedActionAllowed)
					menu.add(0, 4, 8, R.string.toa_offer_set_accept);
				menu.add(0, 3, 9, R.string.toa_offer_set_reject);
			}
			
			// Withdraw TOA 
			
			else if (item.getAppointmentStatus().getMnemonic().equals("TOA"))
			{
				menu.add(0, 5, 10, R.string.toa_offer_set_withdraw);
				menu.add(0, 6, 11, R.string.toa_offer_status);
			}
			
			if(item.IsUndefinedStarted())
				menu.add(0, 13, 20, R.string.empty_registration_define_context);
			
			// Deleting a registration needs a recorded start and one of the listed item types, and
			// either an unlocked day or an undefined item.
			if( !DateTime.IsNullOrMin(item.getRecorded_start()) &&
					(itemType == 4 || itemType == 5 || itemType == 12 ||
					itemType == 6 || itemType == 1) && (isLockedActionAllowed || item.IsUndefined()))
				menu.add(0, 8, 22, (itemType == 1 ? R.string.context_delete_registration_app : R.string.context_delete_registration));
			
			if(itemType == 1 && ResourceTypeAdapter.IsOfficeTask(item.getAppointmenttype_id()) && AgendaUtils.IsEventAppointment(appointment))
				menu.add(0, 18, 22, R.string.event_planning_header_tab);
			
			// Planning actions are offered only while connected.
			if(itemType == 1 && planAppointmentAllowed &&
					((Global) getApplicationContext()).getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED)
			{
				menu.add(0, 14, 24, R.string.add_header_appointment);

				if(DateTime.IsNullOrMin(item.getRecorded_start()) &&
						item.getCreatedBy() == employeeContractID && item.getAppointmentStatus().getMnemonic().equals("OPN") &&
						(planAppointmentAllowed || (canDeleteClientAppointment && ResourceTypeAdapter.IsClient(client_id))))
					menu.add(0, 15, 26, R.string.planappointment_delete_appointment);
			}
					
			if(ResourceTypeAdapter.IsClient(client_id) || ResourceTypeAdapter.IsLocation(client_id))
				menu.add(0, 9, 28, R.string.show_map);
			
			if(BarcodeHelper.BarcodeScanningEnabled() && !DateTime.IsNullOrMin(item.getRecorded_start()) && !item.IsUndefined() && !item.IsWorkTime() && isLockedActionAllowed)
				menu.add(0, 19, 19, R.string.Reg_Menu_Scan_Barcode);
				
			//Appointment in flow actions
			if(item.getDayitemType() == 1 && item.getAppointmentStatus().getMnemonic().equals("IN") && !item.isAppointmentBarcodeShouldShowInFlow() && !item.shouldShowFormInFlow()) {
				menu.add(0, 20, 19, R.string.context_stop_registration);
			}
		}
	}

}
