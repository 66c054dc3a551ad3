/*
 * Shows one client's agenda as a list and lets the user plan, retime or delete appointments,
 * depending on user rights loaded in the background. onCreate reads the client, the appointment
 * the caller came from and the day from the intent. It sets the static RefreshOnReturn flag so
 * that onResume starts ASyncLoadAgendaTask, which fills the rights flags, the planner's contract
 * ID and agendaItems before UpdateAgenda rebuilds the adapter. A long press on an appointment
 * offers editing, which first loads the original appointment and employee into static fields
 * before opening frmUpdateAppointmentTime. It also offers deletion, which asks for confirmation,
 * calls the service and may flag frmDay and FragmentClientCareInfo to refresh or finish.
 */
package mch.careware.android.Gui;

import android.annotation.TargetApi;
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
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

import mch.careware.android.Adapter.ClientAdapter;
import mch.careware.android.Adapter.ListAdapter.ClientAgendaAdapter;
import mch.careware.android.Adapter.UserRightAdapter;
import mch.careware.android.Classes.AgendaPlanViewItem;
import mch.careware.android.Classes.Client;
import mch.careware.android.Classes.ClientAgendaItem;
import mch.careware.android.Classes.Employee;
import mch.careware.android.Classes.ToaEmployee;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Global;
import mch.careware.android.Gui.Fragments.FragmentClientCareInfo;
import mch.careware.android.R;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.Date.PeriodUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.MenuButtonHelper;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.Utils.ToaEmployeeHelper;
import mch.careware.android.WCF.CommunicationOfflineException;

/**
 * Also serves as the click listener for the OK button, which closes the screen.
 */
public class frmClientAgenda extends ListActivity implements View.OnClickListener  {

	private ClientAgendaAdapter adapter;
	private List<ClientAgendaItem> agendaItems;
	private Button buttonOk;
	/**
	 * Stays 0 when the intent has no extras or no "clientID"; readValues then finishes the
	 * activity.
	 */
	private int clientID;
	/**
	 * Day whose agenda is requested. It defaults to now when the extra is absent, goes to
	 * frmDayAdd as "current_date", and is compared with appointment start and end days to decide
	 * whether frmDay must refresh.
	 */
	private Date date;
	/**
	 * All three rights stay false until ASyncLoadAgendaTask has run, so the add menu item and the
	 * context menu are absent until then.
	 */
	private boolean planAppointmentAllowed = false;
	private boolean deleteAppointmentAllowed = false;
	private boolean editAppointmentAllowed = false;
	// the employeeid of the planner
	private int employeeContractID;
	
	/**
	 * Appointment the caller came from; editing or deleting this one makes FragmentClientCareInfo
	 * finish on return.
	 */
	private int appointmentID = 0;
	
	/**
	 * Item under the last long press, set in onCreateContextMenu and read later by the edit and
	 * delete flows and by their result handlers.
	 */
	private ClientAgendaItem selectedItem;
	/**
	 * Static so that other screens can ask for a reload; onResume clears it and reloads.
	 */
	public static boolean RefreshOnReturn = false;
	
	/**
	 * Request codes that onActivityResult uses to route results to HandleEditTimes or
	 * HandleAddAppointment.
	 */
	private static final int ACTIVITY_EDITTIMES = 0;
	private static final int ACTIVITY_ADDAPPOINTMENT = 2;
	/**
	 * MENU_ADD_APP and CONTEXTMENU_DELETEAPPOINTMENT share the value 1 but belong to different
	 * menus with separate handlers.
	 */
	private static final int MENU_ADD_APP = 1;
	private static final int CONTEXTMENU_DELETEAPPOINTMENT = 1;
	private static final int CONTEXTMENU_EDITAPPOINTMENT = 2;
	
	// copy of the original appointment from the time editing
	public static AgendaPlanViewItem OriginalAppointment;
	// copy of the original employee from the time editing
	public static ToaEmployee OriginalEmployee;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Hide the title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// When AppWasKilled reports true, the rest of setup is skipped, so no layout or adapter is
		// created.
		if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)){
			return;
		}
		
		setContentView(R.layout.frmclientagenda);		
		AppSwitchProtectionUtils.Protect(this);	
		StatusBarUtils.EnsureStatusBarColor(this);
		
		// Makes the first onResume load the agenda.
		RefreshOnReturn = true;
		
		readExtras();
		getGui();
		
		HideShowMenu();
		
		readValues();
		
		// agendaItems is still null at this point because loading only starts in onResume;
		// UpdateAgenda later replaces this adapter.
		adapter = new ClientAgendaAdapter(this, agendaItems);
		this.setListAdapter(adapter);
		
				
	}	
	
	/**
	 * A new task is created on each call because an AsyncTask instance can only be executed once.
	 */
	private void RefreshAgenda(){
		new ASyncLoadAgendaTask(this, clientID).execute();
	}
	
	/**
	 * Without extras, clientID stays 0 and date stays null.
	 */
	private void readExtras(){
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			this.clientID = extras.getInt("clientID", 0);
			appointmentID = extras.getInt("appointmentID", 0);
			this.date = (Date)extras.getSerializable("date");
			if(this.date == null){
				this.date = new Date();
			}
		}
		
		
	}
	
	private void getGui() {
		this.buttonOk = (Button)findViewById(R.id.buttonOk);
		this.buttonOk.setOnClickListener(this);
		
	}
	private void readValues(){
		if (this.clientID == 0){
			// finish() only schedules the close, so onCreate still goes on to create the adapter
			// afterwards.
			this.finish();
		}
	}
	
	/**
	 * Runs the rights checks and the agenda download off the UI thread, writing straight into the
	 * activity's fields, which onPostExecute then reads on the UI thread.
	 */
	private class ASyncLoadAgendaTask extends AsyncTask<Integer, Integer, Integer>{

		Context context;
		ProgressDialog dialog;
		int clientID;
		
		ASyncLoadAgendaTask(Context c, int clientID){
			this.context = c;
			this.clientID = clientID;
		}
		
		@Override
		protected void onPreExecute() {
			Resources res = this.context.getResources();
			dialog = ProgressDialog.show(context, res.getString(R.string.process_moment),
					res.getString(R.string.client_agenda_wait));
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			
			// On CommunicationOfflineException, agendaItems keeps its earlier value, so the
			// offline toast only appears when no agenda was ever loaded.
			try{
				// Rights are checked for the user ID of the logged-in employee's current contract.
				int userid = ((Global)getApplicationContext()).getEmployee().getCurrentContract().getUserID();
				planAppointmentAllowed = UserRightAdapter.hasUserRight(frmClientAgenda.this, userid, "20.4");
				employeeContractID = ((Global)getApplicationContext()).getEmployee().getCurrentContract().getID();
				deleteAppointmentAllowed = UserRightAdapter.hasUserRight(frmClientAgenda.this, userid, "20.6");
				editAppointmentAllowed = UserRightAdapter.hasUserRight(frmClientAgenda.this, userid, "20.5");
				
				// The day is passed through DateTime.getDate before the request.
				agendaItems = CommunicationFactory.getOnOffLineInstance((Global)getApplicationContext()).RetrieveClientAgenda(clientID, DateTime.getDate(date));
			}catch(CommunicationOfflineException coe){
				// ignored
			}
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// The context menu is registered only once the rights are known and only if editing or
			// deleting is allowed; it is never unregistered here.
			EnableDisableContextMenu();
			dialog.dismiss();
			if(agendaItems == null){
				showMessage(getString(R.string.wcf_offline));
			}else{
				UpdateAgenda();
			}
		}
		
	}
	
	private void UpdateAgenda(){
		adapter = new ClientAgendaAdapter(this, agendaItems);
		this.setListAdapter(adapter);
		// The "no agenda" label shows when the list is null or empty and is hidden otherwise.
		findViewById(R.id.clientNoAgenda).
			setVisibility(((agendaItems != null) && (agendaItems.size() > 0)) ? View.GONE : View.VISIBLE);

	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(RefreshOnReturn){
			// The flag is cleared before loading, so later resumes do not reload until some screen
			// sets it again.
			RefreshOnReturn = false;
			RefreshAgenda();			
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.buttonOk){
			finish();
		}
		
	}
	
	/**
	 * Posts the toast to the UI thread, which lets background code such as doInBackground call it.
	 */
	private void showMessage(final String aMessage) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(frmClientAgenda.this, aMessage, Toast.LENGTH_LONG).show();
		    }
		});	
	}
	
	private void EnableDisableContextMenu(){
		if(editAppointmentAllowed || deleteAppointmentAllowed){
			registerForContextMenu(getListView());
		}
		
		
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		menu.clear();
		CreateMenu(menu);
		return true;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added here; onPrepareOptionsMenu supplies them.
		return true;
	}
	
	private void HideShowMenu(){
		
		
		// On devices that need an on-screen menu button, ButtonMenu opens a popup with the same
		// items as the options menu; otherwise the button is hidden.
		if(MenuButtonHelper.NeedsMenuButton(this)){
			
			
			
			findViewById(R.id.ButtonMenu).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ShowPopupMenuFromMenu(v);
					
				}
			});
		}else{			
			
			findViewById(R.id.ButtonMenu).setVisibility(View.GONE);
		}
		
		
		
		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void ShowPopupMenuFromMenu(View v){
		// PopupMenu needs API 11, so on older versions the button does nothing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
				
			
			PopupMenu popup = new PopupMenu(this, v);
			CreateMenu(popup.getMenu());
		    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		        public boolean onMenuItemClick(MenuItem menuItem) {
		            // Routes popup choices through onOptionsItemSelected so both menus share one
		            // handler.
		            return onOptionsItemSelected(menuItem);
		        }
		    });

		    popup.show();
		}
		
	}
	
	
	
	private Menu CreateMenu(Menu menu){
		
		menu.clear();
		
		if(planAppointmentAllowed){
		
				// Menu.NONE is 0, so the add item gets order 1.
				int menuOrder = Menu.NONE + 1;
					menu.add(Menu.NONE, MENU_ADD_APP, menuOrder, R.string.menu_add_app).setIcon(R.drawable.add);
		}
		
		return menu;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case MENU_ADD_APP:
			GoToAddAppointmentScreen();
			return true;
			
		}
		
		// Every item is reported as handled, including unknown IDs.
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo){
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		selectedItem = (ClientAgendaItem) adapter.getItem(info.position);
		// Rows whose appointment ID is 0 get no header and no items.
		if(selectedItem != null && selectedItem.getAppointmentID() != 0){
			menu.setHeaderTitle(DateTime.FormatPrintRegistration(selectedItem.getDate()) + " " + selectedItem.getTimes());
			// Editing also requires a positive employee contract ID on the item; deleting does
			// not.
			if(editAppointmentAllowed && selectedItem.getEmployeeContractID() > 0){
				menu.add(Menu.NONE, CONTEXTMENU_EDITAPPOINTMENT, 1, R.string.planappointment_adjust_times);
			}
			if(deleteAppointmentAllowed){
				menu.add(Menu.NONE, CONTEXTMENU_DELETEAPPOINTMENT, 2, R.string.planappointment_delete_appointment);
			}
			
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		
		switch(item.getItemId()){
		case CONTEXTMENU_DELETEAPPOINTMENT:
			BeginDeleteAppointment();
			break;
		case CONTEXTMENU_EDITAPPOINTMENT:
			BeginUpdateAppointment();
			break;
		}
		
		return true;
		
	}
	
	private void BeginUpdateAppointment(){
		// Clears the statics so that values from an earlier edit cannot reach the update screen,
		// because onPostExecute opens it only when both are non-null.
		OriginalAppointment = null;
		OriginalEmployee = null;
		AsyncRetrieveOriginalAppointmentTask task = new AsyncRetrieveOriginalAppointmentTask(this, this.selectedItem.getAppointmentID());
		task.execute();
	}
	
	/**
	 * Loads the appointment and then its planned employee into the static fields. GoToUpdateScreen
	 * passes only clientID in the intent, so these fields carry the appointment data.
	 */
	private class AsyncRetrieveOriginalAppointmentTask extends AsyncTask<Integer, Integer, Integer>{
		
		Context context;
		ProgressDialog dialog;
		int appointmentID;
		String message;
		
		AsyncRetrieveOriginalAppointmentTask(Context c, int appointmentID){
			this.appointmentID = appointmentID;
			this.context = c;
		}
		
		@Override
		protected void onPreExecute() {
			Resources res = this.context.getResources();
			dialog = ProgressDialog.show(context, res.getString(R.string.process_moment),
					res.getString(R.string.planappointment_retrieve_appointment));
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			
			try{
				OriginalAppointment = CommunicationFactory.getOnOffLineInstance((Global)getApplicationContext()).GetAppointment(appointmentID);
				if(OriginalAppointment != null){ 
					// The appointment ID is set on the retrieved object from the requested ID.
					OriginalAppointment.setAppointmentID(appointmentID);
					
					
					message = context.getResources().getString(R.string.planappointment_retrieve_employee);
					// Called without values only so that onProgressUpdate swaps the dialog text to
					// the employee step.
					publishProgress();
					
					// When the appointment belongs to the logged-in planner's contract, the
					// employee is built from the local Employee without a service call; otherwise
					// it is fetched for the appointment.
					if(selectedItem.getEmployeeContractID() == employeeContractID){
						Employee employee = Global.getGlobalApplicationContext().getEmployee();

						OriginalEmployee = ToaEmployeeHelper.CreateFromEmployee(employee, employeeContractID);
						
					}else{
					
						Employee employee = CommunicationFactory.getOnOffLineInstance((Global)getApplicationContext()).GetPlannedEmployee(appointmentID);
						if(employee != null){
							OriginalEmployee = ToaEmployeeHelper.CreateFromEmployee(employee, selectedItem.getEmployeeContractID());
						}
					}
				}
				 
				
				
			}catch(CommunicationOfflineException coe){
				// On offline errors the statics stay null, so onPostExecute also shows its error
				// toast.
				showMessage(getString(R.string.wcf_offline));
			}
			
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			dialog.setMessage(message);
		}
		
		@Override
		protected void onPostExecute(Integer aInt){
			dialog.dismiss();
			// The update screen opens only when both lookups succeeded; a null employee from
			// GetPlannedEmployee ends here with the error toast.
			if(OriginalAppointment != null && OriginalEmployee != null){
				GoToUpdateScreen();
			}else{
				Toast.makeText(context, getString(R.string.result_error_offline), Toast.LENGTH_LONG).show();
			}
			
		}
		
	}
	
	private void GoToUpdateScreen(){
		Intent intent = new Intent(this, frmUpdateAppointmentTime.class);
		intent.putExtra("clientID", clientID);		
		startActivityForResult(intent, ACTIVITY_EDITTIMES);
	}
	
	private void GoToAddAppointmentScreen(){
		Intent intent = new Intent(this, frmDayAdd.class);
		intent.putExtra("current_date", date); 
		intent.putExtra("clientID", clientID);
		startActivityForResult(intent,ACTIVITY_ADDAPPOINTMENT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		switch(requestCode){
		case ACTIVITY_EDITTIMES:
			HandleEditTimes(responseCode, intent);
			break;
		case ACTIVITY_ADDAPPOINTMENT:
			HandleAddAppointment(responseCode, intent);
			break;
		}
	}
	
	private void HandleEditTimes(int responseCode, Intent intent){
		if (responseCode == Activity.RESULT_OK) {
			// Rebuilds the adapter from the agendaItems already in memory rather than reloading
			// from the service.
			UpdateAgenda();
			// The edited appointment is the one this screen was opened for, so the care-info
			// fragment finishes and the day view refreshes on return.
			if(selectedItem.getAppointmentID() == appointmentID){
				FragmentClientCareInfo.finishOnReturn = true;
				frmDay.refreshOnReturn = true;
				
			}else{
				// Otherwise the day view refreshes only for the planner's own appointment that
				// starts or ends on date. For example, an appointment from 23:00 the day before
				// until 01:00 on date matches through its end date.
				if(selectedItem.getEmployeeContractID() == employeeContractID && (DateTime.getDate(selectedItem.getDate()).equals(date) || DateTime.getDate(selectedItem.getEndDate()).equals(date))){
					frmDay.refreshOnReturn = true;
				}
			}
		}
	}
	
	private void HandleAddAppointment(int responseCode, Intent intent){
		if (responseCode == Activity.RESULT_OK) {
			Bundle bundle = intent.getExtras();
			// The "forOther" extra chooses between the success toast for planning for someone else
			// and the one for planning for oneself.
			boolean forOther = bundle.getBoolean("forOther", false);
			if(forOther){
				Toast.makeText(this, getString(R.string.planappointment_plan_succeed_other), Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(this, getString(R.string.planappointment_plan_succeed_self), Toast.LENGTH_LONG).show();
			}
			
			UpdateAgenda();
		}	
	}
	
	private void BeginDeleteAppointment(){
		// Asks for confirmation under a title of the item's date and times; "yes" starts the
		// delete task and "no" only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.planappointment_delete_confirm))
			   .setCancelable(true)
			   .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The ID is read when "yes" is clicked, from whatever item is selected at that
					// moment.
					int appID = selectedItem.getAppointmentID();
					
					AsyncDeleteAppointmentTask task = new AsyncDeleteAppointmentTask(frmClientAgenda.this, appID);
					task.execute();
					
				}
			}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Nothing to do here
					
				}
			}).setTitle(DateTime.FormatPrintRegistration(selectedItem.getDate()) + " " + selectedItem.getTimes());
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * offline records a CommunicationOfflineException, so that onPostExecute can tell it apart
	 * from a non-OK service answer.
	 */
	private class AsyncDeleteAppointmentTask extends AsyncTask<Integer, Integer, Integer>{
		ProgressDialog dialog;
		int appointmentID;
		Context context;
		boolean offline;
		
		String resultCode;
		
		AsyncDeleteAppointmentTask(Context c, int appointmentID){
			this.appointmentID = appointmentID;
			this.context = c;
		}
		
		@Override
		protected void onPreExecute() {
			Resources res = this.context.getResources();
			dialog = ProgressDialog.show(context, res.getString(R.string.process_moment),
					res.getString(R.string.planappointment_delete_executing));
		}
		
		
		@Override
		protected Integer doInBackground(Integer... arg0) {
			
			try{
				
				// If the appointment is planned for today and on
				// another employee's account send a message
				StringBuilder message = new StringBuilder();	
				// Notification text is built only when the appointment belongs to another contract
				// and starts today; otherwise an empty string is sent. The shape is "title, name
				// text date | start - end | client title, client name".
				if((employeeContractID != selectedItem.getEmployeeContractID()) && PeriodUtils.DateUtils.GetDateOnly(selectedItem.getDate()).equals(DateTime.Today())){
					
					Employee currentEmployee = Global.getGlobalApplicationContext().getEmployee();
					
					message.append(currentEmployee.getTitle());
					message.append(", ");
					// Name of the current employee
					message.append(!StringUtils.IsNullOrWhiteSpace(currentEmployee.getFirstName()) ? currentEmployee.getFirstName() : currentEmployee.getInitials());
					message.append(" ");
					// First part of the message
					message.append(getString(R.string.planappointment_message_to_employee_delete));
					message.append(" ");
					// Date
					message.append(DateTime.FormatGlobalizeDateFormat(selectedItem.getDate(), true));
					message.append(" | ");
					// Start time
					message.append(DateTime.FormatTimeInCulture(selectedItem.getDate()));
					// End time
					if(selectedItem.getEndDate() != null){
						message.append(" - ");
						message.append(DateTime.FormatTimeInCulture(selectedItem.getEndDate()));
					}
					
					message.append(" | ");
					
					// Get the client and display name
					Client client = ClientAdapter.getClient(clientID);
					// The client part is left out when ClientAdapter returns no client.
					if(client != null){
						message.append(client.getTitle());
						message.append(", ");
						// Name of the client
						message.append(!StringUtils.IsNullOrWhiteSpace(client.getFirstName()) ? client.getFirstName() : client.getInitials());
					}
					
					
					
				}
							
				
				// The delete is sent under the planner's own contract ID together with the message
				// text.
				resultCode = CommunicationFactory.getOnOffLineInstance((Global)getApplicationContext()).DeleteAppointment(employeeContractID, appointmentID, message.toString());
				
				
			}catch(CommunicationOfflineException coe){
				offline = true;
			}
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			dialog.dismiss();
			// Only the exact result "OK" counts as success; null, for example after an exception,
			// or any other value takes the error path.
			if(resultCode != null && resultCode.equals("OK")){
				showMessage(getString(R.string.planappointment_delete_completed));
				// Same refresh and finish rules as HandleEditTimes, but here the agenda is also
				// reloaded from the service.
				if(selectedItem.getAppointmentID() == frmClientAgenda.this.appointmentID){
					FragmentClientCareInfo.finishOnReturn = true;
					frmDay.refreshOnReturn = true;
					
				}else{
					if(selectedItem.getEmployeeContractID() == employeeContractID && (DateTime.getDate(selectedItem.getDate()).equals(date) || DateTime.getDate(selectedItem.getEndDate()).equals(date))){
						frmDay.refreshOnReturn = true;
					}
				}
				RefreshAgenda();
			}else{
				// Offline failures get a toast, while other failures get an error dialog with a
				// single OK button.
				if(offline){
					Toast.makeText(context, getString(R.string.result_error_offline), Toast.LENGTH_LONG).show();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(frmClientAgenda.this);
					builder.setTitle(getString(R.string.error));
					builder.setMessage(getString(R.string.planappointment_delete_error));
					builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Nothing to do here
						}
					});
					builder.show();
				}
			}
		}
		
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's locale after a configuration change.
		LocaleUtils.updateLocale(this);
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context with the app's locale before the activity uses its resources.
		super.attachBaseContext(LocaleUtils.updateLocale(base));
	}
	
}
