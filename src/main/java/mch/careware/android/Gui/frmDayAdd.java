/*
 * An Android activity that runs a step-by-step wizard for two jobs: adding a registration (a
 * Recorded) or planning an appointment (an Appointment). The field currentview holds the current
 * step; nextStep and prevStep switch on it, read the input of the shown panel, store it into rec
 * or app, and call a show* method that makes the next panel visible while hideViews hides all the
 * others. Client and location searches run as child activities whose results come back through
 * onActivityResult, which sets currentview and calls nextStep or prevStep again. Inner AsyncTasks
 * fill shared fields (clientProducts, activityListItems, Employees, plannedView,
 * serviceScheduleMoments) in doInBackground, and the UI reads those fields in onPostExecute. A
 * registration ends in FinishAddItem, which loads related data and saves locally; an appointment
 * ends in PlanAppointmentTask, which sends the plan through OnOfflineManager and returns a result
 * to the caller.
 */
package mch.careware.android.Gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import mch.careware.android.Adapter.ActivityAdapter;
import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.AppointmentStatusAdapter;
import mch.careware.android.Adapter.CarescheduleAdapter;
import mch.careware.android.Adapter.ClientAdapter;
import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.ListAdapter.CheckBoxListAdapter;
import mch.careware.android.Adapter.ListAdapter.PlanAgendaViewAdapter;
import mch.careware.android.Adapter.ListAdapter.ServiceScheduleMomentResourceListAdapter;
import mch.careware.android.Adapter.LocationAdapter;
import mch.careware.android.Adapter.LocationRoomAdapter;
import mch.careware.android.Adapter.LocationScheduleAdapter;
import mch.careware.android.Adapter.OfficeTaskAdapter;
import mch.careware.android.Adapter.ProductAdapter;
import mch.careware.android.Adapter.RecordedAdapter;
import mch.careware.android.Adapter.ResourceTypeAdapter;
import mch.careware.android.Adapter.ServiceScheduleAdapter;
import mch.careware.android.Adapter.TeamAdapter;
import mch.careware.android.Adapter.UndefinedRecordedAdapter;
import mch.careware.android.Adapter.UserRightAdapter;
import mch.careware.android.Adapter.UserScopeAdapter;
import mch.careware.android.Adapter.ZopAdapter;
import mch.careware.android.Adapter.ZopProductAdapter;
import mch.careware.android.Classes.AgendaMoveResult;
import mch.careware.android.Classes.AgendaPlanAddress;
import mch.careware.android.Classes.AgendaPlanResult;
import mch.careware.android.Classes.AgendaPlanViewItem;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.AppointmentStatus;
import mch.careware.android.Classes.Client;
import mch.careware.android.Classes.ClientProduct;
import mch.careware.android.Classes.EmployeeContract;
import mch.careware.android.Classes.ListOptionItem;
import mch.careware.android.Classes.LocationRoom;
import mch.careware.android.Classes.OfficeTask;
import mch.careware.android.Classes.PersonAddress;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Classes.ServiceScheduleMomentResource;
import mch.careware.android.Classes.Team;
import mch.careware.android.Classes.ToaEmployee;
import mch.careware.android.Classes.Zop;
import mch.careware.android.Classes.ZopProduct;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Control.RegistrationRemarkPopup;
import mch.careware.android.Control.RegistrationTimeEditPopup;
import mch.careware.android.Control.phoneItem;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.DataException;
import mch.careware.android.Data.OnOfflineManager;
import mch.careware.android.Entities.Comparator.ActivityComparator;
import mch.careware.android.Entities.Comparator.ServiceScheduleMomentResourceViewModelComparator;
import mch.careware.android.Entities.Comparator.TeamComparator;
import mch.careware.android.Entities.Gui.CheckBoxItem;
import mch.careware.android.Global;
import mch.careware.android.R;
import mch.careware.android.Utils.ApiHelper;
import mch.careware.android.Utils.ApiLevel;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.PhoneNumberUtils;
import mch.careware.android.Utils.RequiredRemarkHelper;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.ServiceScheduleMomentResourceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.Utils.UserPreferenceUtils;
import mch.careware.android.ViewModels.ServiceScheduleMomentResourceViewModel;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;

import org.json.JSONException;

/**
 * The activity is its own listener: onClick handles every button and toggle wired in createView,
 * onItemSelected handles the employee team spinner, and onCheckedChanged handles the schedule and
 * competence toggles of the employee step.
 */
public class frmDayAdd extends Activity implements OnClickListener, OnItemSelectedListener, OnCheckedChangeListener
{

	/**
	 * Background save for the registration path, started from the ACTION_SUMMARY step. It first
	 * reloads client or location data through OnOfflineManager, then calls saveAction only if that
	 * load worked, and reports the outcome to saveHandler so the UI thread can finish the activity
	 * or re-enable the navigation buttons.
	 */
	private class FinishAddItem extends AsyncTask<Integer, Integer, Integer> implements OnCancelListener
	{
		/**
		 * Cancelable progress dialog; cancelling it calls onCancel, which cancels this task.
		 */
		private ProgressDialog	addProgress;

		/**
		 * ACTIONSUCCEEDED and ACTIONFAILED are both task results and Message.what values that
		 * SaveHandler compares against, so they must keep their values in step with that handler.
		 */
		private static final int	ACTIONSUCCEEDED	= 0;

		private static final int		ACTIONFAILED		= 1;

		/**
		 * Progress codes published from the retrieve methods; onProgressUpdate maps each to a
		 * message shown in addProgress.
		 */
		private static final int		UPDATENOTES			= 3;

		private static final int		UPDATECLIENTINFO	= 4;

		private static final int		UPDATECAREINFO		= 5;

		private static final int		UPDATELOCATIONINFO	= 6;

		/**
		 * Set by whichever data load ran last; when both a client and a location id are present,
		 * the location result overwrites the client result.
		 */
		private boolean					cannotLoadClient;
		/**
		 * Only assigned when loading succeeded, so it stays false if saveAction never ran.
		 */
		private boolean					errorSaving;

		@Override
		public void onPreExecute()
		{
			addProgress = new ProgressDialog(frmDayAdd.this);

			addProgress.setTitle(R.string.process_moment);
			addProgress.setMessage(getResources().getString(R.string.process_action));
			addProgress.setCancelable(true);

			addProgress.setOnCancelListener(this);
			addProgress.show();
		}

		@Override
		protected Integer doInBackground(Integer... params)
		{

			// personID is only non-null when a client was chosen, so registrations for other
			// resource types skip the client reload.
			if (personID != null)
			{
				/*
				 * retrieve client data
				 */
				cannotLoadClient = !RetrieveClientData();
			}

			// Runs after the client branch and assigns the same flag, so its outcome decides
			// whether saving goes ahead.
			if (locationID != null)
			{
				/*
				 * retrieve location data
				 */
				cannotLoadClient = !RetrieveLocationData();
			}

			/*
			 * insert rows in database
			 */

			if (!cannotLoadClient)
			{
				// saveAction runs on the background thread here, so it must not touch views.
				errorSaving = !saveAction();
			}

			// onPostExecute recomputes the outcome from the two flags instead of reading this
			// value.
			return ((cannotLoadClient || errorSaving) ? ACTIONFAILED : ACTIONSUCCEEDED);

		}

		@Override
		public void onProgressUpdate(Integer... progress)
		{
			if (progress == null)
				return;

			for (int p : progress)
			{
				// Several codes can arrive in one call; each matching code replaces the message,
				// so the last one wins.
				if (p == UPDATECAREINFO)
				{
					addProgress.setMessage(getResources().getString(R.string.load_careinfo));

				} else if (p == UPDATECLIENTINFO)
				{
					addProgress.setMessage(getResources().getString(R.string.load_clientinfo));

				} else if (p == UPDATENOTES)
				{
					addProgress.setMessage(getResources().getString(R.string.load_notes));

				} else if (p == UPDATELOCATIONINFO)
				{
					addProgress.setMessage(getResources().getString(R.string.location_loadinfo));

				}
			}

		}

		@Override
		public void onPostExecute(Integer result)
		{
			addProgress.dismiss();
			
			Integer msgId = null;

			// app is non-null only on the appointment path; on both paths msgId ends up set, so a
			// toast is always shown.
			if (app != null)
			{
				msgId = (cannotLoadClient || errorSaving) ? R.string.error_saving : R.string.appointment_added; 
			}
			else 
			{
				msgId = (cannotLoadClient || errorSaving) ? R.string.error_saving : R.string.registration_added;
			}

			if (msgId != null)
			{
				Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_LONG).show();
			}

			// onClick returns false for the save step, leaving both navigation buttons disabled;
			// this message lets SaveHandler either close the activity on success or turn the
			// buttons back on after a failure.
			saveHandler.sendEmptyMessage((cannotLoadClient || errorSaving) ? ACTIONFAILED : ACTIONSUCCEEDED);

		}

		/**
		 * Called instead of onPostExecute when the dialog is cancelled. If neither flag was set
		 * yet, the message sent is ACTIONSUCCEEDED, so SaveHandler finishes the activity.
		 */
		@Override
		public void onCancelled()
		{
			addProgress.dismiss();

			Toast msg = Toast.makeText(getApplicationContext(), R.string.process_cancelled, Toast.LENGTH_LONG);
			msg.show();

			saveHandler.sendEmptyMessage((cannotLoadClient || errorSaving) ? ACTIONFAILED : ACTIONSUCCEEDED);
		}

		/**
		 * Invoked by addProgress when the user cancels it; cancel(true) may interrupt the running
		 * background work.
		 */
		public void onCancel(DialogInterface dialog)
		{
			cancel(true);
		}

		/**
		 * Loads care info, client info and notes in that order for the current contract, each step
		 * publishing its own progress code. Any exception from any step makes the whole load
		 * return false, which blocks saving.
		 */
		private boolean RetrieveClientData()
		{

			int contracid = ((Global) getApplicationContext()).getEmployee().getCurrentContract().getID();

			OnOfflineManager ooManager = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext());

			try
			{
				RetrieveCareInformation(ooManager, contracid);

				RetrieveClientInformation(ooManager, contracid);

				RetrieveClientNotes(ooManager, contracid);

				return true;
			} catch (Exception e)
			{
				return false;
			}
		}

		/**
		 * Loads location info for the start of whichever item is being added: the registration
		 * start when rec exists, otherwise the appointment start. Any exception returns false.
		 */
		private boolean RetrieveLocationData()
		{
			OnOfflineManager ooManager = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext());

			try
			{
				publishProgress(UPDATELOCATIONINFO);

				ooManager.RetrieveLocationInfo(rec != null ? rec.getRecorded_start() : app.getAppointment_start(), locationID, true);

				return true;
			} catch (Exception e)
			{
				return false;
			}
		}

		/**
		 * Care information and the client's zop products are both fetched for current_date; the
		 * checked exceptions propagate to RetrieveClientData, which turns them into false.
		 */
		private void RetrieveCareInformation(OnOfflineManager ooManager, int contractId) throws ServiceClientProtocolException, ServiceAuthorizationException,
				ServiceCommunicationException, JSONException, CommunicationOfflineException
		{
			publishProgress(UPDATECAREINFO);
			ooManager.RetrieveCareInformation(current_date, contractId, personID, true);
			ooManager.RetrieveClientZopProducts(current_date, personID, true);
		}

		/**
		 * Fetches client info for the contract and date after publishing the client progress code.
		 */
		private void RetrieveClientInformation(OnOfflineManager ooManager, int contractId) throws ServiceClientProtocolException,
				ServiceAuthorizationException, ServiceCommunicationException, CommunicationOfflineException
		{
			publishProgress(UPDATECLIENTINFO);
			ooManager.RetrieveClientInfo(contractId, current_date, personID, true);
		}

		/**
		 * Fetches client notes for the contract and date; the null argument is passed through
		 * unchanged.
		 */
		private void RetrieveClientNotes(OnOfflineManager ooManager, int contractId) throws ServiceClientProtocolException,
				ServiceAuthorizationException, ServiceCommunicationException, CommunicationOfflineException
		{
			publishProgress(UPDATENOTES);
			ooManager.RetrieveClientNotes(contractId, current_date, personID, null, true);
		}

	}

	/**
	 * Handler that reacts to FinishAddItem's outcome on the UI thread. It holds the activity only
	 * through a WeakReference, so a pending message does not keep the activity alive on its own.
	 */
	private static class SaveHandler extends Handler
	{
		private final WeakReference<frmDayAdd>			mActivity;

		public SaveHandler(frmDayAdd activity)
		{
			mActivity = new WeakReference<frmDayAdd>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (msg != null)
			{
				// Success closes the wizard; any other code re-enables the Cancel and Next buttons
				// so the user can correct and retry.
				if (msg.what == FinishAddItem.ACTIONSUCCEEDED)
				{
					mActivity.get().finish();
				}
				else
				{
					mActivity.get().findViewById(R.id.buttonAddCancel).setEnabled(true);
					mActivity.get().findViewById(R.id.buttonAddNext).setEnabled(true);
				}
			}
		}

	}

	/**
	 * User id of the current contract, used for every hasUserRight check in the wizard.
	 */
	private int														user_id;
	/**
	 * String form of the current contract id, passed to OfficeTaskAdapter and parsed back to int
	 * in saveEmptyRegistration.
	 */
	private String													employeecontract_id	= "";
	private int														employeecontractID;
	/**
	 * current_date is the working day that products, employees and the plan view are loaded for.
	 * original_date is the day restored when stepping back from plan times, and agenda_date stays
	 * at the start day so ReturnActivityResult can tell whether the plan landed on another day.
	 */
	private Date													current_date, original_date, agenda_date;
	/**
	 * mYear, mMonth and mDay seed the DatePickerDialog; currentDatePicker holds one of the
	 * ACTIVITY_EDITDATE_ codes so mDateSetListener knows which date the pick applies to.
	 */
	private int														mYear, mMonth, mDay, currentDatePicker;
	/**
	 * The wizard step currently shown; nextStep and prevStep switch on it. Its values are the
	 * ACTION_ constants at the end.
	 */
	private int														currentview		= ACTION_CHOOSEADD;
	/**
	 * showIntro and the first nextStep case set one of rec and app and null the other, and the
	 * many "rec != null ? ... : app..." expressions rely on exactly one being set.
	 */
	private Recorded												rec				= null;
	private Appointment												app				= null;
	/**
	 * Start and end of the appointment being planned, set in ShowAgendaTimes, CheckDate and
	 * onActivityResult, and sent to the plan services.
	 */
	private Date													StartTime, EndTime;
	/**
	 * Statuses offered in the status spinner of the times step; fillTimes reads the chosen one
	 * back by position.
	 */
	private AppointmentStatus[]										statuses;

	/**
	 * Ids from the client or location search. showChoices clears both, and the async tasks pass
	 * them to the plan and retrieve services.
	 */
	private Integer													personID, locationID;
	private Spinner													teamSpinner;
	/**
	 * Type options shown as radio buttons; a radio index from getSelectedItem indexes this list,
	 * so both must be built in the same order.
	 */
	private List<ListOptionItem>									regappoptions;
	private OfficeTask												selectedOfficetask;
	/**
	 * Office-task options for the resource step. prevStep from the times step also treats a
	 * non-null list as a sign that the resource step was visited.
	 */
	private List<ListOptionItem>									resourceoptions;
	/**
	 * Zop products picked on the appointment product step. Their count is the minimum appointment
	 * length in minutes and the resources count sent to the time popup.
	 */
	private List<ZopProduct>										selectedProducts	= new ArrayList<ZopProduct>();
	private List<CheckBoxItem>										selectedAactivities;
	private List<ListOptionItem>									zopproductoptions;
	/**
	 * Subset of zopproductoptions whose competences the employee holds, shown when the
	 * registration competence toggle is on.
	 */
	private List<ListOptionItem>									zopproductoptionsFiltered;
	private CheckBoxListAdapter										zopproductListAdapter;
	private List<ListOptionItem>									locationroomoptions;
	private LocationRoom											selectedRoom;
	/**
	 * Selected product radio index; -1 means none. RetrieveProductsAsync resets it to -1 on each
	 * forward load.
	 */
	private int														zopproductSelected	= -1;
	/**
	 * Selected room radio index; RetrieveLocationRoomsAsync sets it to 0 on load so the first room
	 * starts selected.
	 */
	private int														locationroomSelected	= -1;

	/**
	 * Last search term from frmClientSearch, passed into each service schedule view model.
	 */
	private String													searchTerm;

	/**
	 * Flags read from the start intent: isReg selects the registration path, isUndefined edits an
	 * existing undefined registration, isClient marks an appointment started for a known client.
	 * isClean stays true until a registration time is picked and makes the start-time popup get
	 * the plusone extra.
	 */
	private boolean													isReg				= false;
	private boolean													isUndefined			= false;
	private boolean													isClient			= false, isClean = true;

	private List<Team>												teams;

	/**
	 * Team of the product chosen on the registration product step, passed to
	 * TeamAdapter.getTeamsToRecordOn; showChoices resets it to 0.
	 */
	private int														zopTeamID			= 0;
	/**
	 * Team whose employees the employee step lists; starts as the user's own team and follows the
	 * team spinner.
	 */
	private int														employeeSelectedTeam;

	/**
	 * Created with the activity and used by FinishAddItem to report back on the UI thread.
	 */
	private Handler													saveHandler			= new SaveHandler(this);
	/**
	 * Employees returned by the plan service for the chosen team and date; the employee list rows
	 * map to them by contract id.
	 */
	private List<ToaEmployee>										Employees;

	/**
	 * Every product loaded for the client, not only the ones shown. GetSelectedZopproducts looks
	 * up the selected ids here, so it must hold unfiltered data.
	 */
	private List<ZopProduct>										clientProducts		= new ArrayList<ZopProduct>();
	/**
	 * Appointment-path checkbox items for all products and for the competence-filtered subset;
	 * ToggleFilterProducts picks one by the appointment competence toggle.
	 */
	private List<CheckBoxItem>										clientAppProducts	= new ArrayList<CheckBoxItem>();
	private List<CheckBoxItem>										clientAppProductsFiltered	= new ArrayList<CheckBoxItem>();
	/**
	 * Comma-separated competence ids of the chosen products or moments. Employees get their
	 * competent flag from it, and CheckOwnContractCompetences parses it.
	 */
	private String													selectedClientProductCompetences = null;

	private ToaEmployee												selectedEmployee;
	/**
	 * Mirrors the "select all" row at position 0 of the activity list so a tap on it toggles all
	 * rows.
	 */
	private Boolean													checkAllAct			= false;

	private SortedSet<Team>											teamsEmployee;
	/**
	 * False while the employee list is loading, so the spinner's selection callbacks from setting
	 * a new adapter do not start another search.
	 */
	private Boolean													finishedLoadingTeams	= false;

	private CheckBoxListAdapter										employeesListAdapter, activityListAdapter;
	private List<CheckBoxItem>										activityListItems, employeesListItems;
	/**
	 * plannedView holds the items returned by the plan service, listPlanView is that list with the
	 * new appointment inserted in time order, and originalView is a copy of the service list.
	 */
	private List<AgendaPlanViewItem>								listPlanView, plannedView, originalView;

	/**
	 * Appointment loaded from the origApp extra; when present the wizard skips type choice and
	 * copies its title, address, resources and times.
	 */
	private Appointment												OriginalAppointment;
	/**
	 * Resource ids of OriginalAppointment, used to pre-check products and to find the location of
	 * its rooms.
	 */
	private List<Integer>											OriginalResources;

	private PlanAgendaViewAdapter									agendaAdapter;
	/**
	 * Comma-separated ids of the chosen resources and activities, passed unchanged to
	 * PlanAppointment; activityListString also goes into rec.setActivityList.
	 */
	private String													resourceListString,	activityListString;

	private ListView												EmpListView, PrdListView, ActListView, PlnListView;
	private ToggleButton											filterCompetence, filterSchedule, filterCompetenceAppointment, filterCompetenceRegistration, serviceScheduleToggle;

	private Boolean													allowPlanForEmployee	= false;
	private Boolean													useActivityRegistration	= false;
	/**
	 * User right code passed to hasUserRight and TeamAdapter.GetTeams when planning for other
	 * employees.
	 */
	private String													right					= "20.4.1";
	/**
	 * Set when the user accepts moving overlapping appointments. PlanAppointmentTask sends it, and
	 * any new time or date resets it.
	 */
	private boolean													needsMove			= false;
	/**
	 * Phone numbers of the chosen employee, filled in GetSelectedEmployee and used by
	 * OptionsDialPhone and ShowAgendaTimes.
	 */
	private List<phoneItem>											phoneNumbers;
	/**
	 * Lock object and flag behind TryLockClickAction and ReleaseClickAction.
	 */
	private Object													clickActionLock		= new Object();
	private boolean													inClickActionLock;
	/**
	 * Copied from the plan address and passed to the new agenda item when a client is involved.
	 */
	private byte													hasAlternativeAddress = 0;
	
	/**
	 * Moments loaded for the client on plannedDate; a checked list position indexes this list
	 * directly.
	 */
	private List<ServiceScheduleMomentResourceViewModel>			serviceScheduleMoments = new ArrayList<ServiceScheduleMomentResourceViewModel>();
	/**
	 * Moments picked on the product step when the service schedule toggle is on. Their count
	 * stands in for the product count when timing the appointment.
	 */
	private List<ServiceScheduleMomentResourceViewModel>			selectedMoments = new ArrayList<>();
	private ServiceScheduleMomentResourceListAdapter				serviceScheduleMomentresourceListAdapter;
	/**
	 * Read once from configuration on the first moment load, then reused.
	 */
	private Boolean													showReferenceNumber;	

	/**
	 * Claim identifier that keys the stored service schedule filter preference.
	 */
	private String													currentClaim;
	/**
	 * Whether PrdListView is registered for the context menu; only the moment list has one, so
	 * ToggleFilterProducts unregisters it.
	 */
	private boolean													registeredForContext;
	/**
	 * List position last long-pressed in the moment list; SelectOnResult checks it after the
	 * details screen returns OK.
	 */
	private Integer													selectedRow;
	/**
	 * Whether the product step currently works on service schedule moments instead of zop
	 * products.
	 */
	private boolean 												isServiceScheduleFilterChecked;
	/**
	 * Internal id of the undefined registration being edited, read from the intent.
	 */
	private long 													internalItemID;
	/**
	 * Date passed to the moment loader; set from current_date in onCreate and from every date
	 * picked in mDateSetListener.
	 */
	public Date 													plannedDate = DateTime.Today();
	/**
	 * True until the user has picked appointment times. GoAfterTimes refuses to continue while it
	 * is true, and the time popups get the plusone extra instead of an end time.
	 */
	private Boolean													appointmentCleanStart = true;
	
	/**
	 * List position of the new appointment within listPlanView, set by ReorderAgendaItems.
	 */
	int newRow = 0;

	/**
	 * Reads the intent extras into the path flags and dates, then builds the view and always
	 * starts the wizard at its first step.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to be called before setContentView, so it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState))
		{
			return; // Stop loading if the app was killed previously
		}

		setContentView(R.layout.frmdayadd);

		AppSwitchProtectionUtils.Protect(this);
		StatusBarUtils.EnsureStatusBarColor(this);

		Global global = ((Global) getApplicationContext());

		// Every step reads the current contract from Global, so without an employee the wizard
		// cannot run.
		if (global == null || global.getEmployee() == null)
		{
			finish();
			return;
		}

		ConfigAdapter configadap = new ConfigAdapter();
		// The stored flag decides whether a registration shows the activities step after its
		// product step.
		useActivityRegistration = configadap.getConfigurationValueBoolean("C64");

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// A missing or null date falls back to today, and the result is passed through
			// DateTime.getDate before use.
			current_date = (Date) extras.getSerializable("current_date");
			if (current_date == null)
			{
				current_date = DateTime.CurrentDate();
			}
			current_date = DateTime.getDate(current_date);
			
			// Cloned so that later changes to current_date do not alter plannedDate through a
			// shared object.
			plannedDate = (Date) current_date.clone();
			
			// The extras are ints where 1 means true; any other value or a missing key means
			// false.
			isReg = extras.getInt("isReg", 0) == 1;
			isUndefined = extras.getInt("isUndefined", 0) == 1;

			if (isUndefined)
			{
				// An undefined registration is loaded by its internal id and becomes rec before
				// the wizard starts.
				internalItemID = extras.getLong("internalItemID");
				rec = UndefinedRecordedAdapter.getUndefinedrecorded(this, internalItemID);
			}

			if (!isReg)
			{
				// origApp 0 means no appointment to copy.
				long origatId = extras.getLong("origApp", 0);
				allowPlanForEmployee = UserRightAdapter.hasUserRight(this, ((Global) getApplicationContext()).getEmployee()
						.getCurrentContract().getUserID(), right);
				if (origatId != 0)
				{
					OriginalAppointment = AppointmentAdapter.getAppointment(frmDayAdd.this, origatId);
				}
				// clientID is only read when present, because getInt on a missing key would yield
				// 0 rather than null.
				if (extras.containsKey("clientID"))
					personID = extras.getInt("clientID");
				if (personID != null)
					isClient = true;
			}

			// Both copies start equal to current_date; agenda_date is never changed afterwards.
			original_date = (Date) current_date.clone();
			agenda_date = (Date) current_date.clone();
		}
		
		ReadUserContext();
		createView();
		InitializeServiceScheduleFilter();
		

		if (savedInstanceState == null)
		{
			showIntro(true);
		}
		else
		{
			showIntro(true);
		}
	}

	/**
	 * Caches the current contract's user id, contract id (as string and int) and the user's claim
	 * identifier from Global.
	 */
	private void ReadUserContext()
	{
		user_id = ((Global) getApplicationContext()).getEmployee().getCurrentContract().getUserID();
		employeecontract_id = Integer.toString(((Global) getApplicationContext()).getEmployee().getCurrentContract().getID());
		employeecontractID = ((Global) getApplicationContext()).getEmployee().getCurrentContract().getID();
		currentClaim = ((Global) getApplicationContext()).getCurrentUser().getClaimIdentifier();
	}

	/**
	 * Looks up the shared views and wires every button and toggle to this activity, so onClick and
	 * onCheckedChanged can dispatch by view id.
	 */
	private void createView()
	{
		teamSpinner = (Spinner) findViewById(R.id.teamSpinner);
		teamSpinner.setOnItemSelectedListener(this);

		filterSchedule = (ToggleButton) findViewById(R.id.toggleSchedule);
		// The two employee filters use OnCheckedChangeListener, so any change immediately reloads
		// the employee list.
		filterSchedule.setOnCheckedChangeListener(this);

		filterCompetence = (ToggleButton) findViewById(R.id.toggleCompetence);
		filterCompetence.setOnCheckedChangeListener(this);

		// The product competence toggles use click listeners instead, so setChecked calls from
		// code do not trigger a reload.
		filterCompetenceAppointment = (ToggleButton) findViewById(R.id.competenceFilterAppointmentToggle);
		filterCompetenceAppointment.setChecked(false);
		filterCompetenceAppointment.setOnClickListener(this);

		filterCompetenceRegistration = (ToggleButton) findViewById(R.id.competenceFilterToggle);
		filterCompetenceRegistration.setChecked(false);
		filterCompetenceRegistration.setOnClickListener(this);

		serviceScheduleToggle = (ToggleButton) findViewById(R.id.serviceSchedulesFilterAppointmentToggle);
		serviceScheduleToggle.setOnClickListener(this);

		PrdListView = (ListView) findViewById(R.id.listViewZopproducts);
		PlnListView = (ListView) findViewById(R.id.listViewAgendaView);

		((Button) findViewById(R.id.buttonAddCancel)).setOnClickListener(this);
		((Button) findViewById(R.id.buttonAddNext)).setOnClickListener(this);

		((ImageButton) findViewById(R.id.buttonPlanDayNext)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.buttonPlanDayPrevious)).setOnClickListener(this);
		((Button) findViewById(R.id.buttonPlanDayDate)).setOnClickListener(this);
		((Button) findViewById(R.id.buttonPlanAppointmentStart)).setOnClickListener(this);
		((Button) findViewById(R.id.buttonPlanAppointmentEnd)).setOnClickListener(this);

		((Button) findViewById(R.id.buttonChooseDate)).setOnClickListener(this);
		(findViewById(R.id.buttonDialEmployee)).setOnClickListener(this);
	}

	/**
	 * Hides the service schedule toggle when the server API level lacks service schedule moments;
	 * otherwise it starts checked from the stored preference.
	 */
	private void InitializeServiceScheduleFilter()
	{
		if(serviceScheduleToggle == null)return;	
		serviceScheduleToggle.setVisibility(CanFilterOnServiceSchedules() ? View.VISIBLE : View.GONE);
		
		if(!CanFilterOnServiceSchedules())return;
		
		boolean filter = UserPreferenceUtils.GetBooleanValue("FILTER_SERVICESCHEDULES", currentClaim);
		serviceScheduleToggle.setChecked(filter);	
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Global global = ((Global) getApplicationContext());

		if (global == null || global.getEmployee() == null)
		{
			// cannot restore state if employee context is not available
			finish();
			return;
		}

		// onCreate always restarts the wizard at its first step, so the saved step is not applied.
	}

	/**
	 * The step is saved, but onCreate does not read it back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("currentview", currentview);
	}

	/**
	 * Takes a string resource id, not text.
	 */
	private void SetSubHeader(int i)
	{
		((TextView) findViewById(R.id.textAddTitle)).setText(i);
	}

	/**
	 * Entry into the wizard. Stepping back from here on a registration closes the activity;
	 * forward, a registration goes to type choice (keeping the loaded undefined registration), and
	 * an appointment always starts at the date step with a fresh Appointment.
	 */
	private void showIntro(boolean forward)
	{
		if (forward == false && (isReg || isUndefined))
		{
			finish();

		} else if (isReg || isUndefined)
		{
			rec = isUndefined ? rec : new Recorded();
			app = null;
			showChoices(true);

		} else
		{
			rec = null;
			app = new Appointment();
			showDate(true);
		}

	}

	/**
	 * Returns the index of the checked child rather than its id, since the radio buttons are
	 * created in code without fixed ids. Returns -1 when nothing is checked.
	 */
	private int getSelectedItem(RadioGroup rg)
	{
		for (int i = 0; i < rg.getChildCount(); i++)
		{
			View btn = rg.getChildAt(i);
			if (btn.getId() == rg.getCheckedRadioButtonId())
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Type choice step. It clears locationID, personID and zopTeamID on every entry, including
	 * stepping back, so a later search starts clean. With fill false the existing buttons and
	 * their selection stay.
	 */
	private void showChoices(boolean fill)
	{
		currentview = ACTION_CHOOSETYPE;

		int strID = R.string.add_header_registration;

		if (app != null)
		{
			strID = R.string.add_header_appointment;

		} else
		{
			strID = isUndefined ? R.string.empty_registration_define_title : R.string.add_header_registration;
		}

		SetSubHeader(strID);
		findViewById(R.id.addChooseRegType).setVisibility(View.VISIBLE);

		locationID = null;
		personID = null;
		zopTeamID = 0;

		if (fill)
		{
			regappoptions = new ArrayList<ListOptionItem>();

			// Each option appears only when the user holds the matching right; the first is
			// offered for registrations only.
			if ((rec != null && UserRightAdapter.hasUserRight(frmDayAdd.this, user_id, "2A.1.1")))
			{

				regappoptions.add(new ListOptionItem(6,
						  getResources().getString(R.string.dayitem_worktime_title)));
			}
			if ((UserRightAdapter.hasUserRight(frmDayAdd.this, user_id, "2A.2.1")))
			{

				regappoptions.add(new ListOptionItem(3,
						  getResources().getString(R.string.careinfo_title_client)));

			}
			if ((UserRightAdapter.hasUserRight(frmDayAdd.this, user_id, "2A.3.1")))
			{

				regappoptions.add(new ListOptionItem(4,
						  getResources().getString(R.string.add_option_officetask)));

			}
			if ((UserRightAdapter.hasUserRight(frmDayAdd.this, user_id, "2A.9.1")))
			{

				regappoptions.add(new ListOptionItem(9,
						  getResources().getString(R.string.add_option_location)));

			}

			// The extra option with id -1 leads to showEmptyRegistration and is offered only for a
			// new registration.
			if (isReg && !isUndefined)
			{
				// voeg nog een extra radiobox toe:
				// ongedefinieerde registratie toevoegen
				regappoptions.add(new ListOptionItem(-1, getResources().getString(R.string.add_option_undefined)));
			}

			RadioGroup list = (RadioGroup) findViewById(R.id.radioGroupAddChooseRegType);
			// The old buttons are removed first so repeated forward visits do not duplicate
			// options.
			list.removeAllViews();
			for (ListOptionItem item : regappoptions)
			{
				RadioButton button = new RadioButton(frmDayAdd.this);
				button.setText(item.getTitle());
				button.setTextColor(Color.BLACK);
				list.addView(button);
			}
		}

		hideViews(R.id.addChooseRegType);
	}

	/**
	 * Appointment date step; the chosen date is shown and changed through buttonChooseDate and
	 * CheckDate.
	 */
	private void showDate(boolean forward)
	{
		currentview = ACTION_CHOOSEDATE;
		findViewById(R.id.addChooseDate).setVisibility(View.VISIBLE);
		SetSubHeader(R.string.planappointment_add_subheader_choose_date);

		((Button) findViewById(R.id.buttonChooseDate)).setText(DateTime.FormatDayOfMonthLongWithYear(current_date));

		hideViews(R.id.addChooseDate);
	}

	/**
	 * Title step for a registration without a resource; first clears the text and renames Next to
	 * finish.
	 */
	private void showEmptyRegistration(boolean first)
	{
		currentview = ACTION_EMPTYTITLE;
		findViewById(R.id.addEmptyTitle).setVisibility(View.VISIBLE);
		SetSubHeader(R.string.add_header_undefined);

		if (first)
		{
			EditText edit = (EditText) findViewById(R.id.textEmptyRegistration);
			edit.setText("");
			((Button) findViewById(R.id.buttonAddNext)).setText(getString(R.string.nav_finish));
		}

		hideViews(R.id.addEmptyTitle);
	}

	/**
	 * Sets only the header and, when the user lacks the right while stepping back, returns to the
	 * intro; it does not change currentview.
	 */
	private void showEmployee(boolean forward)
	{
		boolean hasUserRights = UserRightAdapter.hasUserRight(this, user_id, "20.4.1");
		int intLabel = R.string.add_subheader_choose_employee;

		SetSubHeader(intLabel);

		if (!hasUserRights && !forward)
		{
			showIntro(false);
		}

	}

	/**
	 * Resource step. Only type 4 loads options, from OfficeTaskAdapter for the contract and
	 * current_date; any other type gets an empty list. The search field shows only for type 3.
	 */
	private void showResourceSearch(boolean forward)
	{
		currentview = ACTION_CHOOSERESOURCE;
		findViewById(R.id.addChooseResource).setVisibility(View.VISIBLE);
		
		int resourcetype_id = rec != null ? rec.getResourcetype_id() : app.getAppointmenttype_id();
		
		if (resourcetype_id == 4)
		{
			SetSubHeader(R.string.add_subheader_choose_resource_ot);
			
		} else if (resourcetype_id == 9)
		{
			SetSubHeader(R.string.add_subheader_choose_resource_lr);
		}
		
		if(forward)
		{
			resourceoptions = new ArrayList<ListOptionItem>();
			
			if (resourcetype_id == 4)
			{
				resourceoptions = (new OfficeTaskAdapter(frmDayAdd.this)).getOfficeTaskList(employeecontract_id, current_date);

			} 
			
			RadioGroup list = (RadioGroup) findViewById(R.id.radioGroupAddChooseResource);
			list.removeAllViews();
			for (ListOptionItem item : resourceoptions)
			{
				RadioButton button = new RadioButton(frmDayAdd.this);
				button.setText(item.getTitle());
				button.setTextColor(Color.BLACK);
				list.addView(button);
			}
		}

		findViewById(R.id.addChooseResourceSearch).setVisibility((resourcetype_id != 3) ? View.GONE : View.VISIBLE);
		hideViews(R.id.addChooseResource);
	}


	/**
	 * Times step for registrations. Going forward it resets start to current_date and end to one
	 * minute later, except for an undefined registration, which keeps its start and gets an end
	 * derived below. It also fills the status and team spinners and hides the remark for type 6.
	 */
	private void showTimes(boolean forward)
	{
		currentview = ACTION_CHOOSETIMES;
		findViewById(R.id.addChooseTimes).setVisibility(View.VISIBLE);
		SetSubHeader(R.string.add_subheader_choose_times);
		
		UpdateLayoutForPossibleRequiredRemark();
		
		
		if(forward)
		{
			isClean = true;
			((Button) findViewById(R.id.buttonAddNext)).setText(getString(R.string.nav_finish));

			if (app != null)
			{
				app.setRecorded_start(current_date);
				app.setRecorded_end(DateTime.AddMinute(current_date));
			} else
			{
				if (!isUndefined)
				{
					rec.setRecorded_start(current_date);
					rec.setRecorded_end(DateTime.AddMinute(current_date));

				} else
				{
					// When the undefined registration has no end, the current time is moved by the
					// day count from getDayDifference between its start date and today; if that is
					// not after the start it becomes start plus one minute. For example, start
					// 09:00 and a moved time of 08:30 give end 09:01.
					if (DateTime.IsNullOrMin(rec.getRecorded_end()))
					{
						Date now = DateTime.CurrentDateTime();
						DateTime recStartDate = DateTime.getDate(rec.getRecorded_start());
						Date today = DateTime.CurrentDate();
						int dayDifference = DateTime.getDayDifference(recStartDate, today);
						now = DateTime.AddDays(now, -dayDifference);

						if (rec.getRecorded_start().after(now) || now.getTime() == rec.getRecorded_start().getTime())
							now = DateTime.AddMinute(rec.getRecorded_start());

						rec.setRecorded_end(now);
					}
					// A second guard for an end that is still null or minimal after the step
					// above.
					rec.setRecorded_end(DateTime.IsNullOrMin(rec.getRecorded_end()) ? DateTime.AddMinute(rec.getRecorded_start()) : rec.getRecorded_end());
				}
			}

			Button startTime = ((Button) findViewById(R.id.registrationButtonStartTime));
			
			// Only an undefined registration shows real times; other types show "--:--", which
			// fillTimes rejects until both times are picked.
			if(isUndefined)
				startTime.setText(DateTime.FormatTime(rec.getRecorded_start()));
			else
				startTime.setText("--:--");

			startTime.setOnClickListener(this);

			Button endTime = ((Button) findViewById(R.id.registrationButtonEndTime));
			if(isUndefined)
				endTime.setText(DateTime.FormatTime(rec.getRecorded_end()));
			else
				endTime.setText("--:--");
				
			endTime.setOnClickListener(this);

			Button remarkButton = (Button) findViewById(R.id.buttonRemarkText);
			// The remark text is copied to the button only when it equals "-".
			if ((app != null) && (app.getRecorded_remark() != null && app.getRecorded_remark().equals("-")))
				remarkButton.setText(app.getRecorded_remark());
			else if ((rec != null) && (rec.getRecorded_remark() != null && rec.getRecorded_remark().equals("-")))
				remarkButton.setText(rec.getRecorded_remark());
			
			remarkButton.setOnClickListener(this);
			
			Button startDateBtn = ((Button) findViewById(R.id.registrationButtonStartDate));
			startDateBtn.setText(DateTime.FormatPrintRegistration(isUndefined ? rec.getRecorded_start() : current_date));
			startDateBtn.setOnClickListener(this);

			Button endDateBtn = ((Button) findViewById(R.id.registrationButtonEndDate));
			endDateBtn.setText(DateTime.FormatPrintRegistration(isUndefined ? rec.getRecorded_end() : DateTime.AddMinute(current_date)));
			endDateBtn.setOnClickListener(this);

			// The default status is looked up by code "G", and the available statuses depend on it
			// and on the type; the last argument differs between the appointment and registration
			// calls.
			AppointmentStatus defaultStatus = AppointmentStatusAdapter.getStatus(frmDayAdd.this, "G");

			if (app != null)
			{
				statuses = AppointmentStatusAdapter.getAvailableStatusesArray(frmDayAdd.this, defaultStatus.getId(), app.getAppointmenttype_id(), false);
			} else
			{
				statuses = AppointmentStatusAdapter.getAvailableStatusesArray(frmDayAdd.this, defaultStatus.getId(), rec.getResourcetype_id(), true);
			}

			Spinner statusSpinner = (Spinner) findViewById(R.id.spinner1);
			ArrayAdapter<AppointmentStatus> statusSpinnerAdapter = new ArrayAdapter<AppointmentStatus>(this, android.R.layout.simple_spinner_item, statuses);
			statusSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			statusSpinner.setAdapter(statusSpinnerAdapter);

			LoadTeams();

			// Type 6 has no remark field; every other type shows it.
			if (rec != null ? rec.getResourcetype_id() == 6 : app.getAppointmenttype_id() == 6)
			{
				findViewById(R.id.buttonRemarkText).setVisibility(View.GONE);
				findViewById(R.id.textRemarkShort).setVisibility(View.GONE);
				findViewById(R.id.textOptional).setVisibility(View.GONE);
			} else
			{
				findViewById(R.id.buttonRemarkText).setVisibility(View.VISIBLE);
				findViewById(R.id.textRemarkShort).setVisibility(View.VISIBLE);
				findViewById(R.id.textOptional).setVisibility(View.VISIBLE);
			}
		}

		hideViews(R.id.addChooseTimes);
	}

	/**
	 * Shows or hides the optional marker and picks the required or normal remark label, based on
	 * IsRemarkRequired.
	 */
	private void UpdateLayoutForPossibleRequiredRemark()
	{
		TextView optionalView = (TextView) findViewById(R.id.textOptional);
		TextView remarkShortView = (TextView) findViewById(R.id.textRemarkShort);
		
		if(optionalView != null)
			optionalView.setText( (IsRemarkRequired()) ? "" : getString(R.string.optionalindicator));
		
		if(remarkShortView != null)
			remarkShortView.setText( (IsRemarkRequired()) ? R.string.registration_remark_short_required : R.string.registration_remark_short);		
	}


	/**
	 * A remark is required only when the global setting asks for it and the item's type is a
	 * client type according to ResourceTypeAdapter.IsClient.
	 */
	private boolean IsRemarkRequired()
	{
		if(RequiredRemarkHelper.IsRemarkRequired())
		{
			if(app != null && ResourceTypeAdapter.IsClient(app.getAppointmenttype_id()) )
				return true;
			if(rec != null && ResourceTypeAdapter.IsClient(rec.getResourcetype_id()) )
				return true;
		}
		return false;	
	}


	/**
	 * Fills the team spinner of the times step with the teams the user can record on, narrowed by
	 * zopTeamID when a product was chosen. The second argument is the contract's user id.
	 */
	private void LoadTeams()
	{
		int user_teamid = ((Global) getApplicationContext()).getEmployee().getCurrentContract().getCurrentTeamID();
		int employeeContractID = ((Global) getApplicationContext()).getEmployee().getCurrentContract().getUserID();
		teams = new ArrayList<Team>();
		teams = TeamAdapter.getTeamsToRecordOn(frmDayAdd.this, user_teamid, employeeContractID, 0, zopTeamID);

		Spinner teamSpinner = (Spinner) findViewById(R.id.spinner2);
		ArrayAdapter<Team> teamAdapter = new ArrayAdapter<Team>(this, android.R.layout.simple_spinner_item, teams);
		teamAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		teamSpinner.setAdapter(teamAdapter);

	}

	/**
	 * Only sets the step and shows the overview panel; nextStep jumps straight from the times step
	 * to the save instead.
	 */
	@Deprecated
	private void showSummary()
	{
		currentview = ACTION_SUMMARY;
		findViewById(R.id.addOverView).setVisibility(View.VISIBLE);
		SetSubHeader(R.string.add_subheader_overview);

		hideViews(R.id.addOverView);
	}

	/**
	 * Checks the times step in this order: start after end or equal, then empty times (including
	 * "--:--" buttons), then a span over 1439 minutes, then a missing required remark. The first
	 * failure shows a toast and returns false. On success a registration gets times, team, remark
	 * and status; an appointment gets its start and end. Any exception returns false.
	 */
	private boolean fillTimes()
	{
		try
		{
			Date start = new Date();
			Date end = new Date();

			if (app != null)
			{
				start = app.getRecorded_start();
				end = app.getRecorded_end();
			} else
			{
				start = rec.getRecorded_start();
				end = rec.getRecorded_end();
			}

			if (start.equals(end) || start.after(end))
			{
				Toast errorMsg = Toast.makeText(this, R.string.error_endtime_before_starttime, Toast.LENGTH_LONG);
				errorMsg.show();
				return false;
			}

			if (DateTime.IsNullOrMin(start) || DateTime.IsNullOrMin(end) || ((Button) findViewById(R.id.registrationButtonStartTime)).getText().equals("--:--")
					|| ((Button) findViewById(R.id.registrationButtonEndTime)).getText().equals("--:--"))
			{
				Toast errorMsg = Toast.makeText(this, R.string.error_times_empty, Toast.LENGTH_LONG);
				errorMsg.show();
				return false;
			}
			
			// 1439 minutes is 23:59; a full 24 hours (1440) is rejected.
			if(DateTime.getMinuteDifferenceAsInt(end, start) > 1439)
			{
				Toast.makeText(this, R.string.registration_exceed_24, Toast.LENGTH_LONG).show();
				return false;
			}
			
			// The required remark is only enforced for registrations.
			if(IsRemarkRequired() && rec != null && StringUtils.IsNullOrWhiteSpace(rec.getRecorded_remark()))
			{
				Toast.makeText(this, R.string.registration_remark_required, Toast.LENGTH_LONG).show();
				return false;
			}

			Spinner statusSpinner = (Spinner) findViewById(R.id.spinner1);
			AppointmentStatus selectedStatus = (AppointmentStatus) statusSpinner.getItemAtPosition(statusSpinner.getSelectedItemPosition());
			int status = selectedStatus.getId();

			Spinner teamSpinner = (Spinner) findViewById(R.id.spinner2);
			Team team = (Team) teamSpinner.getItemAtPosition(teamSpinner.getSelectedItemPosition());
			int recorded_team = team.getID();

			// The remark is taken from the button text, which onActivityResult keeps in sync with
			// the popup result.
			String remark = ((Button) findViewById(R.id.buttonRemarkText)).getText().toString();

			if (rec != null)
			{
				rec.setRecorded_start(start);
				rec.setRecorded_end(end);
				rec.setTeam_id(recorded_team);
				rec.setRecorded_remark(remark);
				rec.setStatustype_id(status);
			} else
			{
				app.setAppointment_start(start);
				app.setAppointment_end(end);
			}

			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Redraws the product list after a competence toggle or a mode change. Registrations get radio
	 * buttons from the filtered or full options; appointments get a multi-choice checkbox list,
	 * with OriginalResources pre-checked. The context menu is dropped because it only applies to
	 * the moment list.
	 */
	private void ToggleFilterProducts()
	{
		boolean registrationFilter = ((ToggleButton) findViewById(R.id.competenceFilterToggle)).isChecked();
		boolean appointmentFilter = ((ToggleButton) findViewById(R.id.competenceFilterAppointmentToggle)).isChecked();

		if(registeredForContext)
		{ 
		    unregisterForContextMenu(PrdListView);
		    registeredForContext = false;    
	    }

		if (app == null)
		{
			// registratie
			List<ListOptionItem> zopproductItems = (registrationFilter) ? zopproductoptionsFiltered : zopproductoptions;
			RadioGroup zopproducts = (RadioGroup) findViewById(R.id.radioGroupAddChooseZopProducts);
			zopproducts.removeAllViews();

			if (zopproductItems != null)
			{
				for (ListOptionItem zopitem : zopproductItems)
				{
					RadioButton button = new RadioButton(frmDayAdd.this);
					button.setText(zopitem.getTitle());
					button.setTextColor(Color.BLACK);
					zopproducts.addView(button);
				}
			}

			int count = zopproductItems != null ? zopproductItems.size() : 0;
			findViewById(R.id.textViewNoRecordedProducts).setVisibility(count > 0 ? View.GONE : View.VISIBLE);

			zopproducts.check(zopproductSelected);

		} else
		{
			// afspraak
			List<CheckBoxItem> requestedAppItems = (appointmentFilter) ? clientAppProductsFiltered : clientAppProducts;

			zopproductListAdapter = new CheckBoxListAdapter(frmDayAdd.this, requestedAppItems);
			PrdListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			PrdListView.setAdapter(zopproductListAdapter);

			// Originele producten selecteren
			if (OriginalResources != null && requestedAppItems != null)
			{
				int pos = 0;
				for (CheckBoxItem product : requestedAppItems)
				{
					// getId is cast to int so contains matches the Integer elements; a long would
					// be boxed to Long and never compare equal.
					PrdListView.setItemChecked(pos, OriginalResources.contains((int) product.getId()));
					pos++;
				}
			}

			ShowHideNoZopproducts(requestedAppItems != null ? requestedAppItems.size() : 0);
		}
	}

	/**
	 * Saves the registration through RecordedAdapter or inserts the appointment locally, returning
	 * the adapter's success flag.
	 */
	private boolean saveAction()
	{
		boolean result = false;
		if (rec != null)
		{
			// GetSelectedActivities joins ids with ", ", so "1, 2, 3" becomes "1,2,3" before
			// storing.
			if(!StringUtils.IsNullOrWhiteSpace(activityListString))
				activityListString = activityListString.replace(" ", "");	// remove spaces
			rec.setActivityList(activityListString);
						
			result = RecordedAdapter.saveRecorded(frmDayAdd.this, rec);

		} else
		{
			result = AppointmentAdapter.insertAppointment(frmDayAdd.this, app);
		}

		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Re-applies the app locale after a configuration change.
		LocaleUtils.updateLocale(this);
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Wraps the base context so resources load in the locale chosen by LocaleUtils.
		super.attachBaseContext(LocaleUtils.updateLocale(newBase));
	}

	/**
	 * Returns true once and sets the flag; later calls return false until ReleaseClickAction
	 * clears it. The second check inside the lock stops two callers both passing the first check.
	 */
	private boolean TryLockClickAction()
	{
		if (!inClickActionLock)
		{
			synchronized (clickActionLock)
			{
				if (!inClickActionLock)
				{
					inClickActionLock = true;
					return true;
				}
			}
		}
		return false;
	}

	private void ReleaseClickAction()
	{
		synchronized (clickActionLock)
		{
			inClickActionLock = false;
		}
	}

	/**
	 * Both navigation buttons are disabled before the action runs, so taps during a slow step are
	 * ignored, and are re-enabled afterwards unless the action returned false.
	 */
	@Override
	public void onClick(View v)
	{
		findViewById(R.id.buttonAddCancel).setEnabled(false);
		findViewById(R.id.buttonAddNext).setEnabled(false);

		boolean succesful = true;

		switch (v.getId())
		{
			case R.id.buttonAddNext:
			{
				succesful = nextStep();
				break;
			}
			case R.id.buttonAddCancel:
			{
				succesful = prevStep();
				break;
			}
			case R.id.buttonRemarkText:
			{
				// The popup's result arrives as ACTIVITY_EDITREMARK and is written into rec or
				// app.
				Intent intent = new Intent(this, RegistrationRemarkPopup.class);
				if (app != null)
					intent.putExtra("remark", app.getRecorded_remark());
				else
					intent.putExtra("remark", rec.getRecorded_remark());
				startActivityForResult(intent, ACTIVITY_EDITREMARK);
				break;
			}
			case R.id.registrationButtonStartTime:
			{
				// The popup gets the current start and end; a registration that is still clean
				// also gets plusone.
				Intent intent = new Intent(this, RegistrationTimeEditPopup.class);
				if (app != null)
				{
					intent.putExtra("rec_id", 0);
					intent.putExtra("internal_id", 0);
					intent.putExtra("rec_start", app.getRecorded_start());
					intent.putExtra("rec_end", app.getRecorded_end());
				} else
				{
					intent.putExtra("rec_id", 0);
					intent.putExtra("internal_id", 0);
					intent.putExtra("rec_start", rec.getRecorded_start());
					intent.putExtra("rec_end", rec.getRecorded_end());
					
					if(isClean)
						intent.putExtra("plusone", true);
				}
				intent.putExtra("focusOnStart", true);
				startActivityForResult(intent, ACTIVITY_EDITTIME_START);
				break;
			}
			case R.id.registrationButtonEndTime:
			{
				Intent intent = new Intent(this, RegistrationTimeEditPopup.class);
				if (app != null)
				{
					intent.putExtra("rec_id", 0);
					intent.putExtra("internal_id", 0);
					intent.putExtra("rec_start", app.getRecorded_start());
					intent.putExtra("rec_end", app.getRecorded_end());
				} else
				{
					intent.putExtra("rec_id", 0);
					intent.putExtra("internal_id", 0);
					intent.putExtra("rec_start", rec.getRecorded_start());
					intent.putExtra("rec_end", rec.getRecorded_end());
				}
				intent.putExtra("focusOnStart", false);
				startActivityForResult(intent, ACTIVITY_EDITTIME_END);
				break;
			}

			case R.id.registrationButtonStartDate:
			{
				// The date dialog opens on the item's recorded start, or the current date when no
				// start is known.
				Calendar c = Calendar.getInstance();

				DateTime currentDate = DateTime.CurrentDateTime();
				DateTime start = ((app != null && app.getRecorded_start() != DateTime.MinDate())) ? DateTime.getDate(app.getRecorded_start()) : currentDate;
				start = ((rec != null && rec.getRecorded_start() != DateTime.MinDate())) ? DateTime.getDate(rec.getRecorded_start()) : start;
				c.setTime(start);

				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);

				// Stored so mDateSetListener knows this pick changes the registration start date.
				currentDatePicker = ACTIVITY_EDITDATE_START;
				DatePickerDialog datePickerDialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
				datePickerDialog.show();
				break;
			}
			case R.id.registrationButtonEndDate:
			{

				Calendar c = Calendar.getInstance();

				DateTime currentDate = DateTime.CurrentDateTime();
				DateTime end = ((app != null && app.getRecorded_end() != DateTime.MinDate())) ? DateTime.getDate(app.getRecorded_end()) : currentDate;
				end = ((rec != null && rec.getRecorded_end() != DateTime.MinDate())) ? DateTime.getDate(rec.getRecorded_end()) : end;
				c.setTime(end);

				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);

				currentDatePicker = ACTIVITY_EDITDATE_END;
				DatePickerDialog datePickerDialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
				datePickerDialog.show();
				break;
			}
			
			// Date of the appointment date step; the pick goes through CheckDate with choosingDate
			// true.
			case R.id.buttonChooseDate:
			{

				Calendar c = Calendar.getInstance();
				c.setTime(current_date);
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);

				currentDatePicker = ACTIVITY_EDITDATE_PLANSTART;
				DatePickerDialog datePickerDialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
				datePickerDialog.show();
				break;
			}

			// Opens the time popup for the appointment. resources is the product count (at least
			// 1), and the popup gets plusone until times have been picked, after that the current
			// EndTime.
			case R.id.buttonPlanAppointmentStart:
			{
				Intent intent = new Intent(this, RegistrationTimeEditPopup.class);
				intent.putExtra("rec_id", 0);
				intent.putExtra("internal_id", 0);
				intent.putExtra("rec_start", StartTime);
				intent.putExtra("isApp", true);
				int resources = 1;
				if (selectedProducts != null && selectedProducts.size() > 0)
					resources = selectedProducts.size();
				intent.putExtra("resources", resources);
				
				if(appointmentCleanStart)
					intent.putExtra("plusone", true);
				else
					intent.putExtra("rec_end", EndTime);
				
				intent.putExtra("focusOnStart", true);
				
				startActivityForResult(intent, ACTIVITY_EDITTIME_START);
				break;
			}
			// Uses the same request code as the start button, so both are handled by the same
			// onActivityResult branch; only focusOnStart differs once times exist.
			case R.id.buttonPlanAppointmentEnd:
			{
				Intent intent = new Intent(this, RegistrationTimeEditPopup.class);
				intent.putExtra("rec_id", 0);
				intent.putExtra("internal_id", 0);
				intent.putExtra("rec_start", StartTime);
				intent.putExtra("isApp", true);
				int resources = 1;
				if (selectedProducts != null && selectedProducts.size() > 0)
					resources = selectedProducts.size();
				intent.putExtra("resources", resources);
				
				if(appointmentCleanStart)
					intent.putExtra("plusone", true);
				else
					intent.putExtra("rec_end", EndTime);
				
				intent.putExtra("focusOnStart", appointmentCleanStart.booleanValue());
				
				startActivityForResult(intent, ACTIVITY_EDITTIME_START);
				break;
			}
			// Date picker for the plan times step; the pick goes through CheckDate with
			// choosingDate false.
			case R.id.buttonPlanDayDate:
			{
				Calendar c = Calendar.getInstance();
				c.setTime(current_date);

				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);

				currentDatePicker = ACTIVITY_EDITDATE_PLAN;
				DatePickerDialog datePickerDialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
				datePickerDialog.show();

				break;
			}
			// Arrows move the plan day by one day through the same validation as a picked date.
			case R.id.buttonPlanDayPrevious:
			{
				UpdateDate(false);
				break;
			}
			case R.id.buttonPlanDayNext:
			{
				UpdateDate(true);
				break;
			}
			case R.id.buttonDialEmployee:
			{
				OptionsDialPhone();
				break;
			}
			case R.id.competenceFilterToggle:
			{
				ToggleFilterProducts();
				break;
			}
			// The appointment competence toggle may also affect which moments load, so it goes
			// through UpdateLists instead of redrawing products directly.
			case R.id.competenceFilterAppointmentToggle:
			{
				UpdateLists();				
				break;
			}

			case R.id.serviceSchedulesFilterAppointmentToggle:
			{
				ToggleFilterServiceSchedules();				
				break;
			}
		}

		// Both expressions reduce to succesful, so both buttons end up enabled exactly when the
		// action returned true.
		findViewById(R.id.buttonAddCancel).setEnabled((false && succesful) || (!false && succesful));
		findViewById(R.id.buttonAddNext).setEnabled((!false && succesful) || (false && succesful));
	}

	/**
	 * No numbers does nothing; one number opens the dialer with it filled in; several show a
	 * chooser popup.
	 */
	private void OptionsDialPhone()
	{
		if (phoneNumbers.size() == 0)
		{
			return;
		}

		if (phoneNumbers.size() == 1)
		{
			// slechts een enkel nr, bel dit nummer
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumbers.get(0).getNumber().trim()));
			startActivity(intent);
		} else
		{
			// keuze van telefoonnummers
			new PhoneNumberUtils().showPopup(phoneNumbers, frmDayAdd.this);
		}
	}

	/**
	 * Reads the input of the step in currentview, stores it and shows the following step. It
	 * returns true except after starting the registration save, where false keeps the navigation
	 * disabled until SaveHandler responds.
	 */
	private boolean nextStep()
	{
		switch (currentview)
		{
			case ACTION_CHOOSEADD:
				// The first two radio positions start the employee step or a new registration;
				// anything else reports no selection.
				int selectedItem = getSelectedItem((RadioGroup) findViewById(R.id.radioGroupAddChoose));

				switch (selectedItem)
				{
					case 0:
						Toast.makeText(this, "To be added", Toast.LENGTH_LONG).show();
						showEmployee(true);
						break;

					case 1:
						rec = new Recorded();
						app = null;
						showChoices(true);
						break;

					default:
						Toast.makeText(this, R.string.nothing_selected_single, Toast.LENGTH_SHORT).show();
						break;
				}
				return true;

			case ACTION_CHOOSETYPE:
				selectedItem = getSelectedItem((RadioGroup) findViewById(R.id.radioGroupAddChooseRegType));
				if (selectedItem == -1)
				{
					Toast.makeText(this, R.string.nothing_selected_single, Toast.LENGTH_SHORT).show();

				} else
				{
					// The option's id, not the radio index, becomes the resource type, so the
					// order of options in showChoices does not matter here.
					int resourcetype_id = regappoptions.get(selectedItem).getId();

					if (app != null)
					{
						app.setAppointmenttype_id(resourcetype_id);

					} else
					{
						// The byte cast keeps -1 for the undefined option.
						rec.setResourcetype_id((byte) resourcetype_id);

					}

					switch (resourcetype_id)
					{
						case -1: // Ongedefinieerde registratie
							showEmptyRegistration(true);
							break;

						// Type 3 continues in frmClientSearch; the result comes back as
						// ACTIVITY_SEARCH_CLIENT.
						case 3:
							Intent intent = new Intent(this, frmClientSearch.class);
							intent.putExtra("IsAddRegistration", true);
							intent.putExtra("ResourceTypeID", rec != null ? rec.getResourcetype_id() : app.getAppointmenttype_id());
							intent.putExtra("SearchDate", current_date);
							startActivityForResult(intent, ACTIVITY_SEARCH_CLIENT);
							break;

						case 6:
							showTimes(true);
							break;

						case 4:
							showResourceSearch(true);
							break;

						// Type 9 continues in frmLocationSearch; the result comes back as
						// ACTIVITY_SEARCH_LOCATION.
						case 9:
							locationID = null;
							intent = new Intent(this, frmLocationSearch.class);
							intent.putExtra("IsAddRegistration", true);
							intent.putExtra("ResourceTypeID", rec != null ? rec.getResourcetype_id() : app.getAppointmenttype_id());
							startActivityForResult(intent, ACTIVITY_SEARCH_LOCATION);
							break;
					}

				}

				return true;

			case ACTION_CHOOSERESOURCE:
				selectedItem = getSelectedItem((RadioGroup) findViewById(R.id.radioGroupAddChooseResource));

				if (selectedItem == -1)
				{
					Toast.makeText(this, R.string.nothing_selected_single, Toast.LENGTH_SHORT).show();

				} else
				{
					// Resource id of the chosen office task option; for type 4 the task name and
					// mnemonic become the title and second line.
					int resourceId = resourceoptions.get(selectedItem).getId();

					String title = "";
					String address = "";
					if ((rec != null && rec.getResourcetype_id() == 4)
							|| (app != null && app.getAppointmenttype_id() == 4))
					{

						OfficeTaskAdapter adapter = new OfficeTaskAdapter(frmDayAdd.this);
						selectedOfficetask = adapter.getOfficeTaskByResource(resourceId);
						if (selectedOfficetask != null)
						{
							title = selectedOfficetask.getName();
							address = selectedOfficetask.getMnemonic();
						}
					}

					if (app != null)
					{
						resourceListString = Integer.toString(resourceId);
						app.setTitle(title);
						app.setAddress_1(address);
					
					} else 
					{
						rec.setResource_id(resourceId);

						if (rec.getResourcetype_id() == 4)
						{
							rec.setRow1(title);
							rec.setRow2(address);
						}
					}

					// Registrations continue to the times step, appointments to the employee step.
					if (rec != null)
					{
						showTimes(true);

					} else
					{
						showEmployees(true);
					}
				}

				return true;

			case ACTION_CHOOSETIMES:
				// Valid times jump straight to ACTION_SUMMARY and call nextStep again, which
				// starts FinishAddItem; the summary panel is not shown.
				if (fillTimes())
				{
					currentview = ACTION_SUMMARY;
					nextStep();
				}
				return true;

			case ACTION_SUMMARY:
				// Registratie opslaan
				FinishAddItem fai = new FinishAddItem();
				fai.execute();
				// false leaves both navigation buttons disabled while the save runs.
				return false;

			case ACTION_CHOOSEPRODUCTS:
				zopproductSelected = getSelectedItem((RadioGroup) findViewById(R.id.radioGroupAddChooseZopProducts));
				// The radio index refers to the list currently shown, so it is resolved against
				// the filtered or full list according to the toggle.
				List<ListOptionItem> shownZopproducts = ((ToggleButton) findViewById(R.id.competenceFilterToggle)).isChecked() ? zopproductoptionsFiltered : zopproductoptions;
				if (zopproductSelected < 0 || shownZopproducts == null || shownZopproducts.size() <= zopproductSelected)
				{
					Toast.makeText(getApplicationContext(), R.string.nothing_selected_single, Toast.LENGTH_SHORT).show();

					return true;
				}

				rec.setResource_id(shownZopproducts.get(zopproductSelected).getId());
				// The product's team narrows the teams offered on the times step.
				zopTeamID = shownZopproducts.get(zopproductSelected).getTeamID();

				if (useActivityRegistration)
				{
					showActivities(true);
				} else
				{
					showTimes(true);
				}

				return true;

			case ACTION_CHOOSEACTIVITIES:
				GetSelectedActivities();
				if (app != null)
				{
					showEmployees(true);

				} else if (rec != null)
				{
					showTimes(true);
				}
				return true;

			// Reached after a client search result. Both competence toggles are set from
			// configuration before the products load.
			case ACTION_CHOOSECLIENT:
				boolean filter = (new ConfigAdapter()).getConfigurationValueBoolean("A109");
				((ToggleButton) findViewById(R.id.competenceFilterToggle)).setChecked(filter);
				((ToggleButton) findViewById(R.id.competenceFilterAppointmentToggle)).setChecked(filter);

				showProducts(true);
				return true;

			case ACTION_CHOOSELOCATION:
				showRooms(true);
				return true;

			case ACTION_CHOOSEROOMS:
				// Rooms are shown in the product radio group, so the selection is read from there.
				locationroomSelected = getSelectedItem((RadioGroup) findViewById(R.id.radioGroupAddChooseZopProducts));
				if (locationroomSelected < 0 || locationroomoptions == null || locationroomoptions.size() <= locationroomSelected)
				{
					Toast.makeText(getApplicationContext(), R.string.nothing_selected_single, Toast.LENGTH_SHORT).show();

					return true;
				}

				if (rec != null)
				{
					rec.setResource_id(locationroomoptions.get(locationroomSelected).getId());
				} else
				{
					LocationRoomAdapter roomadapter = new LocationRoomAdapter(this);
					selectedRoom = roomadapter.getLocationRoom(locationroomoptions.get(locationroomSelected).getId());
					if (selectedRoom == null)
						return false;
					resourceListString = Integer.toString(selectedRoom.getID());
				}

				if (rec != null)
				{
					showTimes(true);

				} else
				{
					showEmployees(true);
				}

				return true;

			// The appointment wizard starts here: a copied appointment goes through
			// DecideNextStepForAppointment, a known client straight to products, and otherwise to
			// type choice.
			case ACTION_CHOOSEDATE: // start van de wizard voor afspraken
				if(OriginalAppointment != null)
				{
					DecideNextStepForAppointment();
				}				
				else if(isClient)
				{				
					SelectClientAndGoToProducts();
				}
				else
				{
					showChoices(true);
				}
				return true;

			// In moment mode at least one moment must be checked; otherwise at least one product.
			case ACTION_CHOOSEPRODUCTSAPP: // ga naar de activiteiten
				
				GetSelectedResources();
				
				// als we in filter modus zitten dan mag de selectie van zoprecord leeg zijn (selectie ook niet mogelijk)
				if(!isServiceScheduleFilterChecked && (selectedProducts == null || selectedProducts.size() == 0))
				{
					Toast.makeText(getApplicationContext(), R.string.nothing_selected_single, Toast.LENGTH_SHORT).show();
					return true;
				}
				if(isServiceScheduleFilterChecked && (selectedMoments == null || selectedMoments.size() == 0))
				{
					Toast.makeText(getApplicationContext(), R.string.nothing_selected_single, Toast.LENGTH_SHORT).show();
					return true;
				}

				showActivities(true);
				return true;

			case ACTION_CHOOSEEMPLOYEES:

				// false means an invalid own contract date or an open competence dialog whose Yes
				// button continues to the times step.
				if (GetSelectedEmployee())
				{
					ShowAgendaTimes(true);
				}
				return true;

			case ACTION_CHOOSEPLANTIMES: // naar de samenvatting

				GoAfterTimes();

				return true;

			// Starts the plan task; the navigation buttons come back when onClick returns true.
			case ACTION_APPOINTMENTSUMMARY: // voer de afspraak daadwerkelijk in
				BeginPlanAppointment();

				return true;

			// Needs a title; on success the activity closes.
			case ACTION_EMPTYTITLE:
				saveEmptyRegistration();
				return true;
		}

		return true;
	}
	

	/**
	 * Prefills the new appointment from OriginalAppointment and jumps to the step that fits its
	 * type. For client types each resource is mapped to a zop product id (type 8 through its care
	 * schedule, type 11 through its service schedule moment); for location types type 10 resources
	 * become room ids; for type 4 the first resource is the office task.
	 */
	private void DecideNextStepForAppointment()
	{

		if( OriginalAppointment != null)
		{
			OriginalResources = new ArrayList<Integer>();
			
			app.setTitle(OriginalAppointment.getTitle());
			app.setAddress_1(OriginalAppointment.getAddress_1());
			app.setAddress_2(OriginalAppointment.getAddress_2());
			
			
			if (ResourceTypeAdapter.IsClient(OriginalAppointment.getAppointmenttype_id()))
			{
				personID = AppointmentAdapter.GetClientID(this, OriginalAppointment.getInternalitem_id());
				
				List<AppointmentResource> opns = OriginalAppointment.getAppointmentResources();
				for(AppointmentResource opn : opns)
				{
					if(opn.getResourceType() == 8)
					{
						// Type 8 resources are care schedules whose zop product id is what the
						// product list is matched against.
						Integer zopproduct_id = CarescheduleAdapter.getCareschedule(this, opn.getResource_id()).getZopproductID();
						OriginalResources.add(zopproduct_id);
					} 
					else if(opn.getResourceType() == 11)
					{
						Integer zopproductId = ServiceScheduleAdapter.getZopproductFromServiceScheduleMomentID(this, opn.getResource_id());
						// Only positive zop product ids are kept, so moments without a product are
						// dropped.
						if(zopproductId != null && zopproductId > 0)
							OriginalResources.add(zopproductId);
					}
					else 
					{
						OriginalResources.add(opn.getResource_id());
					}
				}						
				app.setAppointmenttype_id(3);						
				showProducts(true);
			} 
			else if(ResourceTypeAdapter.IsLocation(OriginalAppointment.getAppointmenttype_id()))
			{
				List<AppointmentResource> opns = OriginalAppointment.getAppointmentResources();					
				for(AppointmentResource opn : opns)
				{
					if(opn.getResourceType() == 10)
					{
						int location_roomID = LocationScheduleAdapter.getLocationRoomID(opn.getResource_id(), this);
						OriginalResources.add(location_roomID);
					} else
					{
						OriginalResources.add(opn.getResource_id());
					}                       
				}
				
				// The location is taken from the first room, so a location appointment needs at
				// least one resource.
				locationID = LocationAdapter.GetLocationIDFromRoom(OriginalResources.get(0), this);
				
				app.setAppointmenttype_id(9);
				showRooms(true);
			}
			else if(OriginalAppointment.getAppointmenttype_id() == 4)
			{
				// A type 4 appointment's first resource is both the office task and the resource
				// list sent when planning.
				OriginalResources.add(OriginalAppointment.getAppointmentResources().get(0).getResource_id());
				selectedOfficetask  = (new OfficeTaskAdapter(frmDayAdd.this)).getOfficeTaskByResource(OriginalAppointment.getAppointmentResources().get(0).getResource_id());
				resourceListString = Integer.toString(OriginalAppointment.getAppointmentResources().get(0).getResource_id());
				app.setAppointmenttype_id(4);	
				showEmployees(true);
			}  
		}
	}


	/**
	 * Builds the title and two address lines for the known client and goes to products. The title
	 * is "surname, first name", falling back to initials, and the house number postfix is joined
	 * with "-". A missing client or address returns without leaving the date step.
	 */
	private void SelectClientAndGoToProducts()
	{
		Client client = ClientAdapter.getClient(personID);
		
		if(client == null)return;
		
		PersonAddress address = ClientAdapter.getClientAddress(personID, current_date);
		
		if(address == null)return;
				
		String name = client.getTitle() + ", " + (!StringUtils.IsNullOrWhiteSpace(client.getFirstName()) ? client.getFirstName() : client.getInitials());
		
		String adr_1 = address.getHousenumber() + ((!StringUtils.IsNullOrWhiteSpace(address.getHouseNumberPostfix())) ? "-" + address.getHouseNumberPostfix() : "") + ", " + address.getStreet();
		String adr_2 = address.getPostalCode() + " " + address.getCity();
		
		app.setTitle(name);
		app.setAddress_1(adr_1);
		app.setAddress_2(adr_2);
		
		app.setAppointmenttype_id(3);						
		showProducts(true);
	}



	/**
	 * Undoes the current step and shows the previous one, clearing the state that step had set.
	 * Always returns true.
	 */
	private boolean prevStep()
	{
		switch (currentview)
		{
			case ACTION_CHOOSETYPE:
				showIntro(false);
				break;

			case ACTION_CHOOSERESOURCE:
				selectedOfficetask = null;
				resourceoptions = null;
				showChoices(false);
				break;

			// Finds the previous step from the state left behind: activities if a list was built,
			// products for client registrations, then office task, then rooms, else type choice.
			case ACTION_CHOOSETIMES:
			{
				Button finishButton = (Button) findViewById(R.id.buttonAddNext);
				finishButton.setText(getString(R.string.nav_continue));

				if (activityListItems != null)
				{
					showActivities(false);

				} else if (isReg && rec.getResourcetype_id() == 3)
				{
					showProducts(false);

				} else if (resourceoptions != null)
				{
					showResourceSearch(false);

				} else if (locationroomoptions != null && locationroomoptions.size() > 0)
				{
					showRooms(false);

				} else
				{
					showChoices(false);
				}
				break;
			}
			case ACTION_SUMMARY:
				showTimes(false);
				break;

			case ACTION_CHOOSEACTIVITIES:

				// Clearing activityListItems makes a later step back from times skip the
				// activities step.
				activityListItems = null;
				selectedAactivities = new ArrayList<CheckBoxItem>();

				showProducts(false);
				break;

			// Drops the product selection and the title and address. A wizard not started from an
			// appointment or known client reopens the client search; the others return to the date
			// step.
			case ACTION_CHOOSEPRODUCTS:
			case ACTION_CHOOSEPRODUCTSAPP: // Wizard van afspraak
			{
				zopproductSelected = -1;
				zopproductoptions = null;
				selectedClientProductCompetences = null;
				selectedProducts = null;
				clientProducts = null;

				if (rec != null)
				{
					rec.setRows(null, null, null);

				} else
				{
					app.setTitle(null);
					app.setAddress_1(null);
					app.setAddress_2(null);
				}
				
				if(OriginalAppointment == null && !isClient)
				{

					Intent intent = new Intent(this, frmClientSearch.class);
					intent.putExtra("IsAddRegistration", true);
					intent.putExtra("ResourceTypeID", rec != null ? rec.getResourcetype_id() : app.getAppointmenttype_id());
					intent.putExtra("SearchDate", current_date);
					startActivityForResult(intent, ACTIVITY_SEARCH_CLIENT);	
				} 
				else
				{
					showDate(false);
				}

				break;
			}
			case ACTION_CHOOSECLIENT:
				personID = null;

				showChoices(false);
				break;

			case ACTION_CHOOSELOCATION:
				locationID = null;
				showChoices(false);
				break;

			// Room step back: a copied appointment returns to the date step; otherwise the
			// location search opens again.
			case ACTION_CHOOSEROOMS:
				zopproductSelected = -1;
				zopproductoptions = null;
				selectedRoom = null;

				if (rec != null)
				{
					rec.setRows(null, null, null);
				} else
				{
					app.setTitle(null);
					app.setAddress_1(null);
					app.setAddress_2(null);
				}
				
				if(OriginalAppointment != null)
				{
					showDate(false);
				}
				else
				{
				
					Intent intent = new Intent(this, frmLocationSearch.class);
					intent.putExtra("IsAddRegistration", true);
					intent.putExtra("ResourceTypeID", rec != null ? rec.getResourcetype_id() : app.getAppointmenttype_id());
					startActivityForResult(intent, ACTIVITY_SEARCH_LOCATION);
				}

				break;

			case ACTION_EMPTYTITLE:
				Button finishButton = (Button) findViewById(R.id.buttonAddNext);
				finishButton.setText(getString(R.string.nav_continue));

				showChoices(false);
				break;

			// Leaving the first appointment step closes the activity with RESULT_CANCELED.
			case ACTION_CHOOSEDATE: // wizard van afspraak

				ReturnActivityResult(false);
				break;

			// Goes back to the step that led here, by appointment type; a copied office-task
			// appointment returns to the date step.
			case ACTION_CHOOSEEMPLOYEES: // Wizard van de afspraak: terug van medewerker

				selectedEmployee = null;
				Employees = new ArrayList<ToaEmployee>();

				if (app.getAppointmenttype_id() == 4 && OriginalAppointment != null)
				{
					// terug naar het begin
					showDate(false);
				}
				else if (app.getAppointmenttype_id() == 3)
				{
					// terug naar activiteiten
					showActivities(false);
				}
				else if (app.getAppointmenttype_id() == 4)
				{
					// terug naar bedrijfsmiddel
					showResourceSearch(false);
				}
				else if (app.getAppointmenttype_id() == 9)
				{
					// terug naar ruimte
					showRooms(false);
				}

				break;

			case ACTION_CHOOSEPLANTIMES: // Wizard van de afspraak: terug van tijd kiezen, met originele datum

				// The plan day may have been moved with the arrows, so the date from the date step
				// is restored.
				current_date = (Date) original_date.clone();
				showEmployees(false);
				break;

			case ACTION_APPOINTMENTSUMMARY: // Wizard van afspraak
				finishButton = (Button) findViewById(R.id.buttonAddNext);
				finishButton.setText(getString(R.string.nav_continue));

				ShowAgendaTimes(false);

				break;

			case ACTION_CHOOSEADD:
				this.finish();
				break;

			default:
				break;
		}

		return true;
	}

	/**
	 * Product step. The local isClient is about the appointment type, not the field from the
	 * clientID extra; it chooses the checkbox list for client appointments and the radio group
	 * otherwise. Going forward it starts RetrieveProductsAsync for the item's start date.
	 */
	private void showProducts(boolean forward)
	{
		Boolean isClient = app != null && ResourceTypeAdapter.IsClient(app.getAppointmenttype_id());

		currentview = (isClient) ? ACTION_CHOOSEPRODUCTSAPP : ACTION_CHOOSEPRODUCTS;
		findViewById(isClient ? R.id.addChooseZopproductsAppointment : R.id.addChooseZopProducts).setVisibility(View.VISIBLE);

		SetSubHeader(app != null ? R.string.add_subheader_choose_resource_za_plan : R.string.add_subheader_choose_resource_za);

		if(app != null)
		{
			// The moment filter is reset from the stored preference on every visit of an
			// appointment product step.
			boolean filter = UserPreferenceUtils.GetBooleanValue("FILTER_SERVICESCHEDULES", currentClaim);		
			serviceScheduleToggle.setChecked(filter);	
			isServiceScheduleFilterChecked = filter;				
		}

		if (forward)
		{
			((RadioGroup) findViewById(R.id.radioGroupAddChooseZopProducts)).removeAllViews();

			// start with an empty list adapter
			zopproductListAdapter = new CheckBoxListAdapter(frmDayAdd.this, new ArrayList<CheckBoxItem>());
			PrdListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			PrdListView.setAdapter(zopproductListAdapter);

			Date downloadDate = null;
			if(app != null  )
				downloadDate = app.getAppointment_start();
			else if(rec != null)
				downloadDate = rec.getRecorded_start();
			else
				downloadDate = DateTime.Today();
				
			// A null start from app or rec falls back to current_date.
			downloadDate = downloadDate == null ? current_date : downloadDate;
				
			new RetrieveProductsAsync(downloadDate).execute(forward);

		}

		hideViews(!isClient ? R.id.addChooseZopProducts : R.id.addChooseZopproductsAppointment);
	}

	/**
	 * Starts at row 1 because row 0 is the "select all" row itself.
	 */
	private void SelectAllActivity(Boolean all)
	{
		for (int i = 1; i < ActListView.getCount(); i++)
		{
			ActListView.setItemChecked(i, all);
		}
		checkAllAct = all;
	}

	/**
	 * Builds selectedAactivities and a ", "-separated id string from the checked rows. Row 0 is
	 * skipped unless the list has only one row. For rows [all, A, B] with all three checked, the
	 * string is "idA, idB".
	 */
	private void GetSelectedActivities()
	{
		StringBuffer response = new StringBuffer("");

		SparseBooleanArray checked = ActListView.getCheckedItemPositions();
		if (checked == null)
		{
			Toast.makeText(frmDayAdd.this, "No selection info available", Toast.LENGTH_LONG).show();

			return;
		}

		selectedAactivities = new ArrayList<CheckBoxItem>();
		int size = checked.size();
		boolean first = true;
		for (int i = 0; i < size; i++)
		{
			int position = checked.keyAt(i);
			if (position <= 0 && ActListView.getCount() != 1)
			{
				continue; // skip the "select all" item
			}
			if (checked.valueAt(i))
			{
				if (first == false)
				{
					response.append(", ");
				}
				selectedAactivities.add(activityListItems.get(position));
				response.append(activityListItems.get(position).getId());

				first = false;
			}
		}

		activityListString = response.toString();
	}

	/**
	 * Reads the checked rows of the product list and hands them to the moment or product reader
	 * depending on the filter mode.
	 */
	private void GetSelectedResources()
	{
		SparseBooleanArray checked = PrdListView.getCheckedItemPositions();
		if (checked == null)
		{
			Toast.makeText(frmDayAdd.this, "No selection info available", Toast.LENGTH_LONG).show();

			return;
		}
		
		int size = checked.size();
		
		if(isServiceScheduleFilterChecked) 
			 GetSelectedMoments(checked, size);
		else 
			GetSelectedZopproducts(checked, size);

	}

	/**
	 * Maps each checked row to its product in clientProducts by id and joins the ids into
	 * resourceListString. The competences of all chosen products are joined with ", ".
	 */
	private void GetSelectedZopproducts(SparseBooleanArray checked, int size)
	{
		StringBuilder response = new StringBuilder(); 
		selectedProducts = new ArrayList<ZopProduct>();
		for (int i = 0; i < size; i++)
		{
			int position = checked.keyAt(i);
			if (checked.valueAt(i))
			{
				if (response.length() > 0)
					response.append(", ");
				
				// A checked position indexes the list that is shown, filtered or not. The
				// matching ZopProduct is found in clientProducts by its id.
				List<CheckBoxItem> shownItems = ((ToggleButton) findViewById(R.id.competenceFilterAppointmentToggle)).isChecked() ? clientAppProductsFiltered : clientAppProducts;
				CheckBoxItem shownItem = shownItems.get(position);
				response.append(shownItem.getId());
				for (ZopProduct product : clientProducts)
				{
					if (product.getID() == shownItem.getId())
					{
						selectedProducts.add(product);
						break;
					}
				}
			}
		}

		resourceListString = response.toString();

		selectedClientProductCompetences = "";
		for (ZopProduct product : selectedProducts )
		{
			if( product.getCompetenceIDs() == null)
				continue;
			
			if(selectedClientProductCompetences.length() > 0 )
				selectedClientProductCompetences += ", ";
			
			selectedClientProductCompetences += product.getCompetenceIDs();
		}

	}
	
	/**
	 * Collects the checked moments, builds resourceListString from each resource's getId2, and
	 * merges their activity ids without duplicates. For activity lists "5,7" and "7,9" the result
	 * is "5,7,9"; entries that do not parse as numbers are skipped.
	 */
	private void GetSelectedMoments(SparseBooleanArray checked, int size)
	{
		StringBuilder response = new StringBuilder(); 
		selectedMoments = new ArrayList<ServiceScheduleMomentResourceViewModel>();
		selectedProducts = new ArrayList<ZopProduct>();
		for (int i = 0; i < size; i++)
		{
			int position = checked.keyAt(i);
			if (checked.valueAt(i))
			{
				if (response.length() > 0)
					response.append(", ");
				
				response.append(serviceScheduleMoments.get(position).getResource().getId2());
				selectedMoments.add(serviceScheduleMoments.get(position)) ;	
			}
		}

		resourceListString = response.toString();
		
		List<Integer> activityIDs = new ArrayList<Integer>();
		activityListString = "";
		selectedClientProductCompetences = "";
		
		for (ServiceScheduleMomentResourceViewModel moment : selectedMoments )
		{
			if(moment.getResource().getActivityIds() != null)
			{
				String[] activities = moment.getResource().getActivityIds().split(",");
				
			    for(int i = 0; i < activities.length; i++)
			    {
			        try
			        {
			        	Integer activityID = Integer.parseInt(activities[i]);
			            if(!activityIDs.contains(activityID))
			            	activityIDs.add(activityID);
			        }
			        catch (NumberFormatException nfe) { }
			    }			    
			}		
			
			// Moments without competences add nothing to the competence string.
			if( StringUtils.IsNullOrEmpty(moment.getResource().getCompetenceIds()))
				continue;
			
			if(selectedClientProductCompetences.length() > 0 )
				selectedClientProductCompetences += ", ";
			
			selectedClientProductCompetences += moment.getResource().getCompetenceIds();
		}
		
		StringBuilder activityIdString = new StringBuilder();
		
		for(Integer activityID : activityIDs)
		{
			if(activityIdString.length() > 0)
				activityIdString.append(",");
			activityIdString.append(activityID);
        }
		
		activityListString = activityIdString.toString();	

	}

	/**
	 * Room step; the rooms load asynchronously into the product radio group, and both "no
	 * products" texts are hidden.
	 */
	private void showRooms(boolean forward)
	{
		currentview = ACTION_CHOOSEROOMS;
		findViewById(R.id.addChooseZopProducts).setVisibility(View.VISIBLE);
		SetSubHeader(R.string.add_subheader_choose_resource_lr);
		findViewById(R.id.textViewNoRecordedProducts).setVisibility(View.GONE);
		findViewById(R.id.textViewNoPlannableProducts).setVisibility(View.GONE);

		new RetrieveLocationRoomsAsync(forward).execute(forward);

		hideViews(R.id.addChooseZopProducts);
	}


	/**
	 * Activity step. Going forward clears the previous list; in moment mode activityListString is
	 * kept because it carries the moments' activity ids.
	 */
	private void showActivities(boolean forward)
	{
		currentview = ACTION_CHOOSEACTIVITIES;
		findViewById(R.id.addChooseActivities).setVisibility(View.VISIBLE);
		SetSubHeader(R.string.add_subheader_choose_activity);

		if (ActListView != null && forward)
		{
			if(!isServiceScheduleFilterChecked)
				activityListString = null;
			ActListView.clearChoices();
			ActListView.setAdapter(null);
		}

		new RetrieveActivitiesAsync().execute(forward);

		hideViews(R.id.addChooseActivities);
	}

	/**
	 * Employee step. Without the right to plan for others the step is skipped by calling nextStep
	 * or prevStep again with currentview already set, which selects the user's own contract going
	 * forward.
	 */
	private void showEmployees(boolean forward)
	{
		currentview = ACTION_CHOOSEEMPLOYEES;

		if (!allowPlanForEmployee)
		{
			if (forward)
			{
				nextStep();
			} else
			{
				prevStep();
			}
		} else
		{
			findViewById(R.id.addChooseEmployee).setVisibility(View.VISIBLE);

			SetSubHeader(R.string.planappointment_add_choose_employee);

			if (EmpListView != null && forward)
			{
				selectedEmployee = null;
				EmpListView.clearChoices();
				EmpListView.setAdapter(null);
			}

			if(forward)
			{
				// The competence filter only applies to client appointments.
				filterCompetence.setEnabled( (app.getAppointmenttype_id() == 3) );
				finishedLoadingTeams = false;
				int userteamid = ((Global) frmDayAdd.this.getApplicationContext()).getEmployee().getCurrentContract().getCurrentTeamID();
				int userID = ((Global) getApplicationContext()).getEmployee().getCurrentContract().getUserID();
	
				// The TreeSet ordered by TeamComparator holds the user's own team and the
				// connected teams, leaving out teams the comparator finds equal.
				Comparator<Team> comp = new TeamComparator(userteamid);
				teamsEmployee = new TreeSet<Team>(comp);
	
				Team team = TeamAdapter.GetTeam(getApplicationContext(), userteamid);
				teamsEmployee.add(team);
	
				List<Team> connectedTeams = TeamAdapter.GetTeams(getApplicationContext(), userID, right, userteamid);
				teamsEmployee.addAll(connectedTeams);
	
				Team[] teams = new Team[teamsEmployee.size()];
				teams = teamsEmployee.toArray(teams);
	
				ArrayAdapter<Team> teamAdapter = new ArrayAdapter<Team>(frmDayAdd.this, android.R.layout.simple_spinner_item, teams);
				teamAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				teamSpinner.setAdapter(teamAdapter);
	
				// The list first loads for the user's own team; the spinner changes it after
				// loading.
				employeeSelectedTeam = userteamid;
	
			}
			
			SearchEmployees(forward);

			hideViews(R.id.addChooseEmployee);
		}
	}

	/**
	 * Reads the chosen employee row and collects that employee's phone numbers. It returns false
	 * when the user's own contract is not valid on current_date, or while the competence warning
	 * dialog waits for an answer.
	 */
	private boolean GetSelectedEmployee()
	{
		int position = 0;
		phoneNumbers = new ArrayList<phoneItem>();
		ListView EmpListView = frmDayAdd.this.EmpListView;
		if (EmpListView != null)
		{
			position = EmpListView.getCheckedItemPosition();
		}

		// Row 0 is the "self" entry; every other row is matched to Employees by its contract id.
		// While no list exists, position stays 0 and "self" is used.
		if (position == 0)
		{
			selectedEmployee = null;
		} else if (Employees != null)
		{

			long contractID = employeesListItems.get(position).getId();
			for (ToaEmployee employee : Employees)
			{
				if (employee.getContractID() == contractID)
				{
					selectedEmployee = employee;
					break;
				}
			}

			if (selectedEmployee.getPhoneNumber() != null && !selectedEmployee.getPhoneNumber().equals(""))
			{
				phoneItem toasNumber = new phoneItem();
				toasNumber.setNumber(selectedEmployee.getPhoneNumber().trim());
				phoneNumbers.add(toasNumber);
			}

			if (selectedEmployee.getPhoneNumberMobile() != null && !selectedEmployee.getPhoneNumberMobile().equals(""))
			{
				phoneItem toasNumber = new phoneItem();
				toasNumber.setNumber(selectedEmployee.getPhoneNumberMobile().trim());
				toasNumber.setTitle(getString(R.string.phonenumber_mobile));
				phoneNumbers.add(toasNumber);
			}

			if (selectedEmployee.getPhoneNumberWork() != null && !selectedEmployee.getPhoneNumberWork().equals(""))
			{
				phoneItem toasNumber = new phoneItem();
				toasNumber.setNumber(selectedEmployee.getPhoneNumberWork().trim());
				toasNumber.setTitle(getString(R.string.phonenumber_work));
				phoneNumbers.add(toasNumber);
			}
		}

		if (selectedEmployee == null)
		{
			// gekozen voor "mijzelf"
			EmployeeContract myContract = ((Global) frmDayAdd.this.getApplicationContext()).getEmployee().getCurrentContract();

			// Planning for oneself needs the own contract to be valid on current_date.
			if (current_date.before(myContract.getValidFrom()) || current_date.after(myContract.getValidTo()))
			{
				Toast msg = Toast.makeText(frmDayAdd.this, R.string.planappointment_invalid_employee_self, Toast.LENGTH_LONG);
				msg.show();
				return false;
			}
		}

		// verify that employee or user has competences to perform the client products
		if ((selectedEmployee != null && selectedEmployee.getIsCompetent() == false) || (selectedEmployee == null && CheckOwnContractCompetences() == false))
		{
			// vraag om het akkoord van de recordar voor de ontbrekende competenties
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.attention).setMessage(
					getString(selectedEmployee != null ? R.string.planappointment_mismatch_competences_other : R.string.planappointment_mismatch_competences_self))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							ShowAgendaTimes(true);
							return;
						}
					}).setNegativeButton(R.string.no, null).show();

			// wacht op de reactie van de dialoog
			return false;
		}

		// Reached only when the chosen employee, or the user's own contract, has the required
		// competences.
		return true;

	}

	/**
	 * Returns true when no competences are required; otherwise every ", "-separated id must be in
	 * the contract's competences. For "3, 5" and contract competences [3], it returns false.
	 */
	private boolean CheckOwnContractCompetences()
	{
		if (selectedClientProductCompetences == null || selectedClientProductCompetences.length() == 0)
			return true;

		List<Integer> comps = ((Global) getApplicationContext()).getEmployee().getCurrentContract().getCompetences();
		String delims = ",";
		String[] tokens = selectedClientProductCompetences.split(delims, 0);

		for (String token : tokens)
			if (comps.contains(Integer.parseInt(token.trim())) == false)
				return false;

		return true;
	}


	/**
	 * The task clears and reloads the employee list, showing a progress dialog only going forward.
	 */
	private void SearchEmployees(Boolean forward)
	{
		RetrievePlanEmployeesTask employeeTask = new RetrievePlanEmployeesTask(frmDayAdd.this, forward);
		employeeTask.execute();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
	{
		// Ignores selection events until the first employee load has finished.
		if (finishedLoadingTeams)
		{
			employeeSelectedTeam = ((Team) adapterView.getSelectedItem()).getID();
			SearchEmployees(true);

		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0)
	{
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1)
	{
		// Both employee filter toggles reload the list on any change.
		SearchEmployees(true);
	}

	@SuppressLint("RtlHardcoded")
	private void ShowAgendaTimes(boolean forward)
	{
		currentview = ACTION_CHOOSEPLANTIMES;
		findViewById(R.id.addChoosePlanTimes).setVisibility(View.VISIBLE);
		SetSubHeader(R.string.planappointment_add_choose_times);

		Button datebtnPAS = ((Button) findViewById(R.id.buttonPlanDayDate));
		datebtnPAS.setText(DateTime.FormatPrintRegistration(current_date));

		if (forward)
		{
			if (OriginalAppointment == null)
			{
				((Button) findViewById(R.id.buttonPlanAppointmentStart)).setText("--:--"); // kies tijd
				((Button) findViewById(R.id.buttonPlanAppointmentEnd)).setText("--:--"); // kies tijd

				StartTime = DateTime.AddHours((Date) current_date.clone(), 7);

				// Two selected products give a 07:00 to 07:02 placeholder.
				int duration = 1;
				if (selectedProducts != null && selectedProducts.size() > 0)
					duration = selectedProducts.size();
				else if (selectedMoments != null && selectedMoments.size() > 0)
				{
					duration = selectedMoments.size();
				}
				EndTime = DateTime.AddMinutes(StartTime, duration);
				appointmentCleanStart = true;
			}
			else
			{
				appointmentCleanStart = false;
				StartTime = DateTime.mergeDateAndTime(current_date, OriginalAppointment.getAppointment_start());
				EndTime = DateTime.mergeDateAndTime(current_date, OriginalAppointment.getAppointment_end());

				// An end earlier than the start means the copied appointment ran past midnight, so
				// the end moves to the next day.
				if(EndTime.before(StartTime))
				{
					EndTime = DateTime.mergeDateAndTime(DateTime.AddDay(StartTime), EndTime);
				}

				int duration = 1;
				if (selectedProducts != null && selectedProducts.size() > 0)
					duration = selectedProducts.size();
				else if (selectedMoments != null && selectedMoments.size() > 0)
					duration = selectedMoments.size();
				
				// A copied appointment shorter than one minute per product is stretched to that
				// minimum.
				int timeDifference = DateTime.getMinuteDifferenceAsInt(EndTime, StartTime);
				if (timeDifference < duration)
				{
					EndTime = DateTime.AddMinutes(StartTime, duration);
				}
				((Button) findViewById(R.id.buttonPlanAppointmentStart)).setText(DateTime.FormatTime(StartTime));
				((Button) findViewById(R.id.buttonPlanAppointmentEnd)).setText(DateTime.FormatTime(EndTime));
			}

			TextView empName = (TextView) findViewById(R.id.labelPlannedEmployee);
			ImageButton dialBtn = (ImageButton) findViewById(R.id.buttonDialEmployee);

			if (selectedEmployee == null)
			{
				empName.setVisibility(View.GONE);
				dialBtn.setVisibility(View.GONE);

			} else
			{
				empName.setVisibility(View.VISIBLE);

				// The name is centred when there is nothing to dial, otherwise left-aligned next
				// to the dial button.
				empName.setGravity((phoneNumbers == null || phoneNumbers.size() == 0) ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT);
				dialBtn.setVisibility((phoneNumbers == null || phoneNumbers.size() == 0) ? View.GONE : View.VISIBLE);

				empName.setText(selectedEmployee == null ? "" : selectedEmployee.getTitle());
			}

			TextView distanceText = (TextView) findViewById(R.id.labelPlanDistance);
			distanceText.setVisibility((app.getAppointmenttype_id() == 4) ? View.GONE : View.VISIBLE);

			if (app.getAppointmenttype_id() == 3)
			{
				distanceText.setText(R.string.planappointment_distance_to_client);

			} else if (app.getAppointmenttype_id() == 9)
			{
				distanceText.setText(R.string.planappointment_distance_to_location);
			}
		}

		// With forward false the task loads nothing, and onPostExecute redraws the existing
		// plannedView.
		new RetrieveAgendaPlanViewTask(frmDayAdd.this).execute(forward);

		hideViews(R.id.addChoosePlanTimes);
	}

	/**
	 * Inserts the new appointment into plannedView before the first item that starts after
	 * StartTime and shows the result. For starts 08:00, 10:00 and 13:00 and a StartTime of 11:00,
	 * the new item takes position 2.
	 */
	private void ReorderAgendaItems()
	{
		AgendaPlanViewItem newItem = new AgendaPlanViewItem();
		newItem.setRow1(app.getTitle());
		newItem.setRow2(app.getAddress_1());
		newItem.setRow3(app.getAddress_2());
		newItem.setStart(StartTime);
		newItem.setEnd(EndTime);
		if(personID != null)
			newItem.setHasAlternativeAddress(hasAlternativeAddress);
		newItem.setIsNew(true);
		// get datasource, add new item (starttime en endtime toevoegen etc)
		listPlanView = new ArrayList<AgendaPlanViewItem>();
		int counter = 0;
		Boolean added = false;
		newRow = 0;
		for (AgendaPlanViewItem planItem : plannedView)
		{
			if (planItem.getStart().after(StartTime) && added == false)
			{
				newRow = counter;
				listPlanView.add(newItem);
				added = true;
			}
			listPlanView.add(planItem);
			counter++;
		}
		if (added == false)
		{
			listPlanView.add(newItem);
			newRow = counter;
		}

		agendaAdapter = new PlanAgendaViewAdapter(frmDayAdd.this);
		agendaAdapter.AgendaItems = new ArrayList<AgendaPlanViewItem>();
		for (AgendaPlanViewItem item : listPlanView)
		{
			agendaAdapter.AgendaItems.add(item);
		}
		PlnListView.setAdapter(agendaAdapter);
		PlnListView.post(new Runnable()
		{

			@Override
			public void run()
			{
				// Scrolls one row above the new item so the previous appointment stays visible,
				// for example row 1 when newRow is 2.
				int selectedRow = newRow > 1 ? newRow -1 : newRow;
				PlnListView.setSelection(selectedRow);

			}
		});
	}

	/**
	 * Checks in order: times picked, length at least one minute per product or moment, a
	 * connection to the server, then overlaps. An overlap asks whether to move the other
	 * appointments instead of continuing.
	 */
	private void GoAfterTimes()
	{
		if(appointmentCleanStart 
				|| StartTime == null
				|| EndTime == null)
		{
			Toast.makeText(this, R.string.registration_error_start_and_end, Toast.LENGTH_LONG).show();
			return;
		}	
		
		int timeDifference = DateTime.getMinuteDifferenceAsInt(EndTime, StartTime);
		int duration = 1;
		if (selectedProducts != null && selectedProducts.size() > 0)
			duration = selectedProducts.size();
		else if (selectedMoments != null && selectedMoments.size() > 0)
			duration = selectedMoments.size();
		
		if (timeDifference < duration)
		{
			// The message takes the minimum length in minutes as its format argument.
			String errorMessage = String.format(getString(R.string.planappointment_time_prox), duration);

			Toast.makeText(frmDayAdd.this, errorMessage, Toast.LENGTH_LONG).show();
		
		} else if ( ((Global) this.getApplicationContext()).getConnectionMonitor().getState() != ConnectionMonitor.State.CONNECTED)
		{
			Toast.makeText(frmDayAdd.this, R.string.wcf_offline, Toast.LENGTH_LONG).show();
	
		} else if (CheckPlannedTimes())
		{
			ShowAppointmentSummary(true);
		} else
		{
			// Plannen, maar overlapt.
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.attention).setMessage(getString(R.string.planappointment_overlap))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Records the user's consent so PlanAppointmentTask asks the server to
							// move the other appointments too.
							needsMove = true;
							MoveAppointmentsViewTask moveTask = new MoveAppointmentsViewTask(frmDayAdd.this);
							moveTask.execute();
							return;
						}
					}).setNegativeButton(R.string.no, null).show();
		}
	}

	/**
	 * Returns false when the new times overlap any existing item in listPlanView, ignoring the new
	 * item itself. One minute at each edge is tolerated: against 09:00 to 10:00, a new 09:59 to
	 * 10:30 passes.
	 */
	private Boolean CheckPlannedTimes()
	{

		if (listPlanView == null)
			return true;
		for (AgendaPlanViewItem planItem : listPlanView)
		{
			if (planItem.getIsNew() == false)
			{
				if ((StartTime.after(planItem.getStart()) && StartTime.before(DateTime.AddMinutes(planItem.getEnd(), -1)))
						|| (EndTime.after(DateTime.AddMinute(planItem.getStart())) && EndTime.before(planItem.getEnd()))
						|| ((StartTime.before(planItem.getStart()) || StartTime.equals(planItem.getStart()))
								&& (EndTime.after(planItem.getEnd()) || EndTime.equals(planItem.getEnd())))
						|| ((StartTime.after(planItem.getStart()) || StartTime.equals(planItem.getStart())) && EndTime.before(planItem.getEnd()))
						|| EndTime.equals(planItem.getEnd()))
				{

					return false;
				}
			}

		}
		return true;
	}

	/**
	 * Moves the plan day by one day and validates it as a plan-step date.
	 */
	private void UpdateDate(Boolean next)
	{
		CheckDate(DateTime.AddDays(current_date, next ? 1 : -1), false);
	}

	/**
	 * Handles every date dialog, stores the pick in plannedDate and applies it by
	 * currentDatePicker: registration start or end date (time kept), plan day, or date step. The
	 * month is zero-based in both DatePicker and GregorianCalendar, so it passes through
	 * unchanged.
	 */
	private DatePickerDialog.OnDateSetListener	mDateSetListener	= new DatePickerDialog.OnDateSetListener()
																	{
																		public void onDateSet(DatePicker view,
																				int year,
																				int monthOfYear,
																				int dayOfMonth)
																		{
																			// YEAR SELECTED
																			mYear = year;
																			// MONTH SELECTED
																			mMonth = monthOfYear;
																			// DAY SELECTED
																			mDay = dayOfMonth;
																			Calendar dat = new GregorianCalendar(mYear, mMonth, mDay);
																			
																			plannedDate = dat.getTime();
																			
																			if (currentDatePicker == ACTIVITY_EDITDATE_START)
																			{
																				if (app != null)
																					app.setAppointment_start(DateTime.mergeDateAndTime(dat.getTime(),
																							app.getRecorded_start()));

																				else
																					rec.setRecorded_start(DateTime.mergeDateAndTime(dat.getTime(),
																							rec.getRecorded_start()));

																				// update the text in the button
																				Button startDate = (Button) findViewById(R.id.registrationButtonStartDate);
																				startDate.setText(DateTime.FormatPrintRegistration(dat.getTime()));
																			}
																			else if (currentDatePicker == ACTIVITY_EDITDATE_END)
																			{
																				if (app != null)
																					app.setAppointment_end(DateTime.mergeDateAndTime(dat.getTime(), app
																							.getRecorded_end()));

																				else
																					rec.setRecorded_end(DateTime
																							.mergeDateAndTime(dat.getTime(), rec.getRecorded_end()));

																				// update the text in the button
																				Button endDate = (Button) findViewById(R.id.registrationButtonEndDate);
																				endDate.setText(DateTime.FormatPrintRegistration(dat.getTime()));
																			}
																			else if(currentDatePicker == ACTIVITY_EDITDATE_PLAN)
																			{
																				CheckDate(dat.getTime(), false);	
																			}
																			else if(currentDatePicker == ACTIVITY_EDITDATE_PLANSTART)
																			{
																				CheckDate(dat.getTime(), true)	;																		
																			}
																		}
																	};

	/**
	 * Validates a date before using it. With choosingDate false (plan step) the chosen employee or
	 * own contract, the products, the office task and the room must all be valid on it; with
	 * choosingDate true (date step) only the own contract is checked, and only when the user may
	 * not plan for others.
	 */
	private void CheckDate(Date date, boolean choosingDate)
	{
		if (choosingDate == false && selectedEmployee != null)
		{
			if (date.before(selectedEmployee.getValidFrom()) || date.after(selectedEmployee.getValidTo()))
			{
				Toast msg = Toast.makeText(frmDayAdd.this, R.string.planappointment_invalid_employee, Toast.LENGTH_LONG);
				msg.show();
				return;
			}
		} else if (allowPlanForEmployee == false || choosingDate == false)
		{
			EmployeeContract myContract = ((Global) frmDayAdd.this.getApplicationContext()).getEmployee().getCurrentContract();
			if (date.before(myContract.getValidFrom()) || date.after(myContract.getValidTo()))
			{
				Toast msg = Toast.makeText(frmDayAdd.this, R.string.planappointment_invalid_employee_self, Toast.LENGTH_LONG);
				msg.show();
				return;
			}
		}

		if (choosingDate == false)
		{
			if (selectedProducts != null && selectedProducts.size() > 0)
			{
				for (ZopProduct product : selectedProducts)
				{
					if (date.before(product.getValidFrom()) || date.after(product.getValidTo()))
					{
						Toast msg = Toast.makeText(frmDayAdd.this, R.string.planappointment_invalid_zopactivity, Toast.LENGTH_LONG);
						msg.show();
						return;
					}
				}
			}
		}

		if (choosingDate == false)
		{
			if (selectedOfficetask != null)
			{
				if (date.before(selectedOfficetask.getValidFrom()) || date.after(selectedOfficetask.getValidTo()))
				{
					Toast msg = Toast.makeText(frmDayAdd.this, R.string.planappointment_invalid_officetask, Toast.LENGTH_LONG);
					msg.show();
					return;
				}
			}
		}

		if (choosingDate == false)
		{
			if (selectedRoom != null)
			{
				if (date.before(selectedRoom.getValidFrom()) || date.after(selectedRoom.getValidTo()))
				{
					Toast msg = Toast.makeText(frmDayAdd.this, R.string.planappointment_invalid_locationroom, Toast.LENGTH_LONG);
					msg.show();
					return;
				}
			}
		}

		if (choosingDate)
		{
			// The date step also resets original_date, which prevStep restores from the plan step.
			current_date = date;
			original_date = (Date) current_date.clone();
			Button mButton = (Button) frmDayAdd.this.findViewById(R.id.buttonChooseDate);
			mButton.setText(DateTime.FormatDayOfMonthLongWithYear(current_date));
		} else
		{
			// On the plan step the times keep their clock time on the new day, the plan view
			// reloads and any earlier move consent is dropped.
			StartTime = DateTime.mergeDateAndTime(date, StartTime);
			EndTime = DateTime.mergeDateAndTime(date, EndTime);
			current_date = date;
			Button mButton = (Button) frmDayAdd.this.findViewById(R.id.buttonPlanDayDate);
			mButton.setText(DateTime.FormatPrintRegistration(current_date));
			new RetrieveAgendaPlanViewTask(frmDayAdd.this).execute(true);
									
			needsMove = false;
		}
	}

	/**
	 * Summary step: shows title, date and times, the employee when another one was chosen, and the
	 * chosen products or moments with their activities, then renames Next to the plan action.
	 */
	private void ShowAppointmentSummary(boolean forward)
	{
		currentview = ACTION_APPOINTMENTSUMMARY;
		findViewById(R.id.addAppointmentSummary).setVisibility(View.VISIBLE);
		SetSubHeader(R.string.planappointment_summary_title);

		TextView headerTV = (TextView) findViewById(R.id.planappointmentHeaderRow1);
		headerTV.setText(app.getTitle());

		String dateAndTimes = getString(R.string.planappointment_summary_date) + ": " + DateTime.FormatPrintRegistration(StartTime);
		dateAndTimes += "\n" + getString(R.string.planappointment_summary_time) + ": " + DateTime.FormatTime(StartTime) + " - " + DateTime.FormatTime(EndTime);

		TextView dateTimeTV = (TextView) findViewById(R.id.planAppointmentDateAndTimes);
		dateTimeTV.setText(dateAndTimes);

		TextView empLabel = (TextView) findViewById(R.id.planAppointmentEmployeeTitle);
		TextView empName = (TextView) findViewById(R.id.planAppointmentEmployeeValue);
		empLabel.setVisibility((selectedEmployee == null) ? View.GONE : View.VISIBLE);
		empName.setVisibility((selectedEmployee == null) ? View.GONE : View.VISIBLE);
		if (selectedEmployee != null)
		{
			empName.setText(selectedEmployee.getTitle());
		}

		TextView productHeader = (TextView) findViewById(R.id.planAppointmentProductHeader);
		TextView productValue = (TextView) findViewById(R.id.planAppointmentProductValue);
		TextView activityHeader = (TextView) findViewById(R.id.planAppointmentActivityHeader);
		TextView activityValue = (TextView) findViewById(R.id.planAppointmentActivityValue);
		
		if (selectedProducts != null && selectedProducts.size() > 0)
		{				
			productHeader.setVisibility(View.VISIBLE);
			productValue.setVisibility(View.VISIBLE);
			productHeader.setText(selectedProducts.size() <= 1 ? R.string.appointmentinfo_title_product_single : R.string.appointmentinfo_title_product_multiple);

			StringBuilder productTitles = new StringBuilder();
			int productCount = 0;
			for (ZopProduct zopproduct : selectedProducts)
			{
				productCount++;
				// A product without loaded details is filled in from ProductAdapter before its
				// name is used.
				if (zopproduct.getProduct() == null)
					zopproduct.setProduct(ProductAdapter.getClientProduct(frmDayAdd.this, zopproduct.getProductID()));
				
				Zop zop = ZopAdapter.getZop(frmDayAdd.this, zopproduct.getZopID());
				
				if(zop != null)
				{
					// Each line reads "zop number(category) | product name | mnemonic"; the
					// category part is left out when empty.
					productTitles.append(zop.getZopNumber());				
					if (!StringUtils.IsNullOrWhiteSpace(zop.getZopCategoryCode())) 
					{
						productTitles.append("(");
						productTitles.append(zop.getZopCategoryCode());
						productTitles.append(")");
					}

					productTitles.append(" | ");
					productTitles.append(zopproduct.getProduct().getName());
					productTitles.append(" | ");
					productTitles.append(zopproduct.getProduct().getMnemonic());
					if (productCount != selectedProducts.size())
						productTitles.append(System.getProperty("line.separator"));
					continue;

				}

				productTitles.append("Error retrieving information, try again");
			}
			productValue.setText(productTitles.toString());
			
			if (selectedAactivities != null && selectedAactivities.size() > 0)
			{
		
				activityHeader.setVisibility(View.VISIBLE);
				activityValue.setVisibility(View.VISIBLE);
				StringBuilder activityTitles = new StringBuilder();
				activityHeader.setText(selectedAactivities.size() <= 1 ? R.string.careinfo_sub_activity : R.string.careinfo_sub_activities);
				int activityCount = 0;
				for (CheckBoxItem item : selectedAactivities)
				{
					activityCount++;
					activityTitles.append(item.getCaption());
					if (activityCount != selectedAactivities.size())
					{
						activityTitles.append(System.getProperty("line.separator"));
					}
				}
	
				activityValue.setText(activityTitles.toString());	
	
			} else
			{
				activityHeader.setVisibility(View.GONE);
				activityValue.setVisibility(View.GONE);
			}

		}
		else if (selectedMoments != null && selectedMoments.size() > 0)
		{	
			productHeader.setVisibility(View.VISIBLE);
			productValue.setVisibility(View.VISIBLE);
			productHeader.setText(selectedMoments.size() <= 1 ? R.string.appointmentinfo_title_product_single : R.string.appointmentinfo_title_product_multiple);

			StringBuilder productTitles = new StringBuilder();
			
			for (ServiceScheduleMomentResourceViewModel serviceScheduleMomentResourceModel : selectedMoments)
			{
				if(productTitles.length() > 0)
					productTitles.append(System.getProperty("line.separator"));
								
				productTitles.append(serviceScheduleMomentResourceModel.getTitle());
			}
			productValue.setText(productTitles.toString());		
			
			if (selectedAactivities != null && selectedAactivities.size() > 0)
			{
		
				activityHeader.setVisibility(View.VISIBLE);
				activityValue.setVisibility(View.VISIBLE);
				StringBuilder activityTitles = new StringBuilder();
				activityHeader.setText(selectedAactivities.size() <= 1 ? R.string.careinfo_sub_activity : R.string.careinfo_sub_activities);
				for (CheckBoxItem item : selectedAactivities)
				{
					if(activityTitles.length() > 0)
						activityTitles.append(System.getProperty("line.separator"));
					
					activityTitles.append(item.getCaption());
				}
	
				activityValue.setText(activityTitles.toString());		
	
			} else
			{
				activityHeader.setVisibility(View.GONE);
				activityValue.setVisibility(View.GONE);
			}
			
		}
		else
		{
			productHeader.setVisibility(View.GONE);
			productValue.setVisibility(View.GONE);
			activityHeader.setVisibility(View.GONE);
			activityValue.setVisibility(View.GONE);
		}

		Button finishButton = (Button) findViewById(R.id.buttonAddNext);
		finishButton.setText(R.string.planappointment_plan_action);

		// hide any other views
		hideViews(R.id.addAppointmentSummary);
	}

	/**
	 * Runs PlanAppointmentTask, which closes the wizard on success.
	 */
	private void BeginPlanAppointment()
	{
		PlanAppointmentTask task = new PlanAppointmentTask(frmDayAdd.this);
		task.execute();
	}

	/**
	 * Inserts an undefined registration with the trimmed title, starting at current_date with the
	 * current time of day, for the user's contract and current team. An empty title or a failed
	 * insert shows a toast and keeps the step.
	 */
	private void saveEmptyRegistration()
	{
		EditText edit = (EditText) findViewById(R.id.textEmptyRegistration);
		String title = edit.getText().toString().trim();
		int planbord_id = ((Global) getApplicationContext()).getEmployee().getCurrentContract().getCurrentTeamID();

		if (StringUtils.IsNullOrWhiteSpace(title))
		{
			// geen titel meegekregen: mag niet!
			Toast error = Toast.makeText(this, getString(R.string.empty_registration_error_no_title), Toast.LENGTH_LONG);
			error.show();
			return;
		} else
		{
			if (UndefinedRecordedAdapter.InsertNewUndefinedRecorded(this,
					DateTime.mergeDateAndTime(current_date, DateTime.CurrentDateTime()),
					title,
					Integer.parseInt(employeecontract_id),
					planbord_id,
					false))
			{

				Toast msg = Toast.makeText(this, getString(R.string.empty_registration_added), Toast.LENGTH_LONG);
				msg.show();
				finish();

			} else
			{
				Toast error = Toast.makeText(this, getString(R.string.empty_registration_error_no_start), Toast.LENGTH_LONG);
				error.show();
				return;
			}
		}
	}

	/**
	 * Hides every wizard panel except the given one; a new panel must be added here or it stays
	 * visible beside the others.
	 */
	private void hideViews(long exception)
	{
		if (exception != R.id.addChooseRegType)
		{
			findViewById(R.id.addChooseRegType).setVisibility(View.GONE);
		}

		if (exception != R.id.addChooseTimes)
		{
			findViewById(R.id.addChooseTimes).setVisibility(View.GONE);
		}

		if (exception != R.id.addChooseZopProducts)
		{
			findViewById(R.id.addChooseZopProducts).setVisibility(View.GONE);
		}

		if (exception != R.id.addChooseResource)
		{
			findViewById(R.id.addChooseResource).setVisibility(View.GONE);
		}

		if (exception != R.id.addChooseActivities)
		{
			findViewById(R.id.addChooseActivities).setVisibility(View.GONE);
		}

		if (exception != R.id.addChoose)
		{
			findViewById(R.id.addChoose).setVisibility(View.GONE);
		}

		if (exception != R.id.addOverView)
		{
			findViewById(R.id.addOverView).setVisibility(View.GONE);
		}

		if (exception != R.id.addEmptyTitle)
		{
			findViewById(R.id.addEmptyTitle).setVisibility(View.GONE);
		}

		if (exception != R.id.addChooseDate)
		{
			findViewById(R.id.addChooseDate).setVisibility(View.GONE);
		}

		if (exception != R.id.addChooseEmployee)
		{
			findViewById(R.id.addChooseEmployee).setVisibility(View.GONE);
		}

		if (exception != R.id.addChooseZopproductsAppointment)
		{
			findViewById(R.id.addChooseZopproductsAppointment).setVisibility(View.GONE);
		}

		if (exception != R.id.addChoosePlanTimes)
		{
			findViewById(R.id.addChoosePlanTimes).setVisibility(View.GONE);
		}

		if (exception != R.id.addAppointmentSummary)
		{
			findViewById(R.id.addAppointmentSummary).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps through the wizard instead of closing it; from the first step prevStep closes
		// it.
		if( keyCode == KeyEvent.KEYCODE_BACK)
		{
			prevStep();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Asks the plan service to move existing appointments out of the way of StartTime to EndTime,
	 * then shows the resulting day. Exceptions are swallowed, which leaves moveResult null and
	 * shows the offline message.
	 */
	private class MoveAppointmentsViewTask extends AsyncTask<Boolean, Integer, Integer>
	{
		ProgressDialog dialog;

		Context context;

		AgendaMoveResult moveResult;

		public MoveAppointmentsViewTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected void onPreExecute()
		{

			Resources res = context.getResources();
			dialog = ProgressDialog.show(context, res.getString(R.string.process_moment), res.getString(R.string.process_moment));
		}

		@Override
		protected Integer doInBackground(Boolean... params)
		{
			try
			{
				// With no employee chosen the user's own contract is used.
				int empID = selectedEmployee == null ? employeecontractID : selectedEmployee.getContractID();

				OnOfflineManager ooManager = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext());
				moveResult = ooManager.MoveAppointments(empID, current_date, StartTime, EndTime, personID, locationID);

			} catch (Exception e)
			{
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result)
		{

			if (moveResult != null && moveResult.getAfterView() != null)
			{
				plannedView = new ArrayList<AgendaPlanViewItem>();
				for (AgendaPlanViewItem item : moveResult.getAfterView())
				{
					plannedView.add(item);
				}

				ReorderAgendaItems();

				// Reported as an error when the result code is not "OK" or the moved day still
				// overlaps the new times.
				Boolean error =  !(moveResult.getResultCode().equals("OK") && CheckPlannedTimes())  ;
				
				dialog.dismiss();
				
				if(error)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(frmDayAdd.this);
					builder.setMessage(getString(R.string.planappointment_move_error));
					builder.setNeutralButton(R.string.ok, null);
					builder.setTitle(getString(R.string.attention));
					builder.show();	
				}
			} else
			{
				dialog.dismiss();

				Toast msg = Toast.makeText(frmDayAdd.this, R.string.load_offline, Toast.LENGTH_LONG);
				msg.show();
			}

		}
	}

	/**
	 * Loads the day's plan view for the chosen employee and, for a client, the address to use,
	 * then inserts the new appointment in onPostExecute.
	 */
	private class RetrieveAgendaPlanViewTask extends AsyncTask<Boolean, Integer, Integer>
	{
		ProgressDialog dialog;

		Context context;

		private Boolean forward;

		AgendaPlanAddress planAddress;

		public RetrieveAgendaPlanViewTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected void onPreExecute()
		{
			Resources res = context.getResources();
			dialog = ProgressDialog.show(context, res.getString(R.string.process_moment), res.getString(R.string.process_moment));
		}

		@Override
		protected Integer doInBackground(Boolean... params)
		{

			forward = params[0];
			if (forward)
			{
				// Reset to an empty list before the call, so an exception leaves it empty rather
				// than null; the offline toast appears only when the service itself returns null.
				plannedView = new ArrayList<AgendaPlanViewItem>();
				originalView = new ArrayList<AgendaPlanViewItem>();

				try
				{
					int empID = selectedEmployee == null ? employeecontractID : selectedEmployee.getContractID();

					List<AgendaPlanViewItem> agendaPlanItems = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext())
							.RetrieveAgendaPlanView(empID, current_date, StartTime, EndTime, personID, locationID);

					plannedView = agendaPlanItems;
					for (AgendaPlanViewItem item : plannedView)
					{
						originalView.add(item);
					}


					if (personID != null)
					{
						planAddress = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext()).RetrieveAgendaPlanAddress(empID, current_date, StartTime, EndTime, personID);

						if (planAddress != null)
						{

							// The plan address replaces the address lines from the client search.
							app.setAddress_1(planAddress.getRow2());
							app.setAddress_2(planAddress.getRow3());
							
							hasAlternativeAddress = planAddress.getHasAlternativeAddress();
						}
					}

				} catch (Exception e)
				{
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			if (plannedView != null)
			{
				ReorderAgendaItems();
			} else
			{
				Toast msg = Toast.makeText(frmDayAdd.this, R.string.load_offline, Toast.LENGTH_LONG);
				msg.show();
			}

			dialog.dismiss();
		}
	}

	/**
	 * Sends the appointment to the plan service together with a message for the planned employee.
	 * The message reads "surname, first name (or initials) <text>:", a line break, then "<date>
	 * <start> - <end> | <title>".
	 */
	private class PlanAppointmentTask extends AsyncTask<Boolean, Integer, Integer>
	{
		ProgressDialog dialog;

		Context context;

		AgendaPlanResult planResult;

		public PlanAppointmentTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected void onPreExecute()
		{
			Resources res = context.getResources();
			dialog = ProgressDialog.show(context, res.getString(R.string.process_moment), res.getString(R.string.planappointment_plan_executing));
		}

		@Override
		protected Integer doInBackground(Boolean... params)
		{

			try
			{
				// maak een berichtcontent voor de medewerker
				StringBuilder content = new StringBuilder();

				Global global = ((Global) context.getApplicationContext());
				content.append(global.getEmployee().getTitle());
				content.append(", ");
				if (!StringUtils.IsNullOrWhiteSpace(global.getEmployee().getFirstName()))
				{
					content.append(global.getEmployee().getFirstName());
				} else
				{
					content.append(global.getEmployee().getInitials());
				}
				content.append(" ").append(context.getString(R.string.planappointment_message_to_employee)).append(":").append(System.getProperty("line.separator"));

				content.append(DateTime.FormatCorrection(StartTime)).append(" ");
				content.append(DateTime.FormatTime(StartTime));
				content.append(" - ");
				content.append(DateTime.FormatTime(EndTime));
				content.append(" | ");
				content.append(app.getTitle().trim());

				// Arguments in order: planned contract (own when none chosen), day, start, end,
				// move consent, the planning user's contract, a null, resource ids, activity ids
				// and message text.
				planResult = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext()).PlanAppointment(
						selectedEmployee == null ? employeecontractID : selectedEmployee.getContractID(),
						current_date,
						StartTime,
						EndTime,
						needsMove,
						employeecontractID,
						null,
						resourceListString,
						activityListString,
						content.toString());

			} catch (Exception e)
			{
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			dialog.dismiss();

			if (planResult == null)
			{
				Toast msg = Toast.makeText(context, getString(R.string.wcf_offline), Toast.LENGTH_LONG);
				msg.show();
			} else
			{

				Boolean error = false;

				// The move result counts only when a move was requested; the plan result must
				// always be "OK".
				if (needsMove && (StringUtils.IsNullOrWhiteSpace(planResult.getResultCodeMove()) || !planResult.getResultCodeMove().equals("OK")))
				{
					error = true;

				}
				if (StringUtils.IsNullOrWhiteSpace(planResult.getResultCodePlan()) || !planResult.getResultCodePlan().equals("OK"))
				{
					error = true;
				}

				if (error)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(frmDayAdd.this);
					// The move error takes priority; known plan codes get their own message, and
					// any other code is shown after a generic text.
					if (needsMove && (StringUtils.IsNullOrWhiteSpace(planResult.getResultCodeMove()) || !planResult.getResultCodeMove().equals("OK")))
					{
						builder.setMessage(getString(R.string.planappointment_move_error));

					} else if (planResult.getResultCodePlan().equals("CLIENT_OUT_OF_CARE"))
					{
						builder.setMessage(getString(R.string.planappointment_plan_error_outofcare));

					} else if (planResult.getResultCodePlan().equals("NO_MATCH_PLANBORDVIEW_ID"))
					{
						builder.setMessage(getString(R.string.planappointment_plan_error_noplanbordview));

					} else if (planResult.getResultCodePlan().equals("NO_FREE_SPACE"))
					{
						builder.setMessage(getString(R.string.planappointment_plan_error_nofreespace));

					} else if (planResult.getResultCodePlan().equals("VIEWCOLUMN_CREATION_FAILED"))
					{
						builder.setMessage(getString(R.string.planappointment_plan_error_viewcolumncreationfailed));

					} else if (planResult.getResultCodePlan().equals("INSERT_APPOINTMENT_FAILED"))
					{
						builder.setMessage(getString(R.string.planappointment_plan_error_insertappfailed));

					} else if (planResult.getResultCodePlan().equals("INSERT_OPN_FAILED"))
					{
						builder.setMessage(getString(R.string.planappointment_plan_error_opnfailed));

					} else if (planResult.getResultCodePlan().equals("RESOURCE_FAILED"))
					{
						builder.setMessage(getString(R.string.planappointment_plan_error_resourcefailed));

					} else if (planResult.getResultCodePlan().equals("RESOURCE_EC_FAILED"))
					{
						builder.setMessage(getString(R.string.planappointment_plan_error_resourceecfailed));

					} else if (planResult.getResultCodePlan().equals("VIEWCOLUMN_ATTACH_FAILED"))
					{
						builder.setMessage(getString(R.string.planappointment_plan_error_viewcolumnattachfailed));

					} else
					{
						builder.setMessage(getString(R.string.planappointment_plan_error) + " " + planResult.getResultCodePlan());
					}
					builder.setNeutralButton(R.string.ok, null);
					builder.setTitle(getString(R.string.attention));
					builder.show();
				} else
				{
					// terug naar de agenda
					ReturnActivityResult(true);
				}

			}
		}
	}

	/**
	 * Closes the activity with a result for the calling screen. forceRefresh is true only when the
	 * plan stayed on the day the wizard opened with and was for the user themself.
	 */
	private void ReturnActivityResult(boolean succesful)
	{
		Intent intent = new Intent();
		boolean forceRefresh = false;

		if (!agenda_date.equals(current_date) || selectedEmployee != null)
		{
			// new planning is added to another date than the agenda this activity was started from
			// or it was added to someone else
		} else
		{
			// new planning is added to the current agenda
			forceRefresh = true;
		}

		intent.putExtra("forceRefresh", forceRefresh);
		intent.putExtra("forOther", selectedEmployee != null);

		if (succesful)
		{
			// Static flags tell the client agenda, and for a refresh also the day view, to reload
			// when shown again.
			if (isClient || !isReg)
			{
				// new planning is added to a client agenda
				frmClientAgenda.RefreshOnReturn = true;

				if (forceRefresh)
				{
					// refresh the current recorder agenda
					frmDay.refreshOnReturn = true;
				}
			}

			setResult(RESULT_OK, intent);
		}
		else setResult(RESULT_CANCELED);

		finish();
		return;
	}

	/**
	 * Routes the results of the time and remark popups, the client and location searches and the
	 * service schedule details screen; extras stays null when no data came back.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		Bundle extras = null;
		if (data != null)
		{
			extras = data.getExtras();
		}

		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
			case ACTIVITY_EDITTIME_START:
			case ACTIVITY_EDITTIME_END:
				// keuze voor starttijd of eindtijd
				if (resultCode == RESULT_OK)
				{
					isClean = false;
					
					DateTime.CurrentDate();
					DateTime.CurrentDate();

					if (app != null)
					{
						needsMove = false;
						
						
						// Appointment path: the popup's times replace StartTime and EndTime, and
						// any earlier move consent is dropped.
						Date newStart = (Date) extras.getSerializable("rec_start");
						Date newEnd = (Date) extras.getSerializable("rec_end");
						
						StartTime = newStart; 
						EndTime = newEnd;
						
						if (EndTime != null)
						{
							// Equal times are widened to one minute per product or moment, for
							// example 09:00 to 09:00 with three products becomes 09:00 to 09:03.
							if(EndTime.compareTo(StartTime) == 0)
							{
								int duration = 1;
								
								if (selectedProducts != null && selectedProducts.size() > 0)
									duration = selectedProducts.size();
								else if (selectedMoments != null && selectedMoments.size() > 0)
								{
									duration = selectedMoments.size();
								}
								EndTime = DateTime.AddMinutes(EndTime, duration);
							}					
							

							((Button) findViewById(R.id.buttonPlanAppointmentStart)).setText(DateTime.FormatTime(StartTime));
							((Button) findViewById(R.id.buttonPlanAppointmentEnd)).setText(DateTime.FormatTime(EndTime));

							if(EndTime != null && StartTime.before(EndTime))
							{
								// An end more than a day after the start is put on the start's day
								// with its own clock time.
								if (DateTime.AddDay(StartTime).before(EndTime))
									EndTime = DateTime.mergeDateAndTime(StartTime, EndTime);
								
								new RetrieveAgendaPlanViewTask(frmDayAdd.this).execute(true);
														
								appointmentCleanStart = false;
							}
							else 
							{
								// An end before the start asks whether the appointment runs
								// overnight; Yes adds a day, so 22:00 to 06:00 ends at 06:00 the
								// next day.
								appointmentCleanStart = false;
															
								new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.attention).setMessage(getString(R.string.planappointment_overnight))
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										EndTime = DateTime.AddDay(EndTime);
										appointmentCleanStart = false;
										new RetrieveAgendaPlanViewTask(frmDayAdd.this).execute(true);
										return;
									}
								}).setNegativeButton(R.string.no, null).show();
							} 
						}
					}				
					else
					{
						// Registration path: the popup times are stored in rec and shown, with
						// "--:--" for a minimal start or an empty end.
						rec.setRecorded_start((Date) extras.getSerializable("rec_start"));
						rec.setRecorded_end((Date) extras.getSerializable("rec_end"));
		
						Date rstart = rec.getRecorded_start();
						Date rend = rec.getRecorded_end();
		
						((Button) findViewById(R.id.registrationButtonStartTime)).setText(rstart.equals(DateTime.MinDate()) ? "--:--" : DateTime.FormatTime(rstart));
						((Button) findViewById(R.id.registrationButtonEndTime)).setText((DateTime.IsNullOrMin(rend)) ? "--:--" : DateTime.FormatTime(rend));
					}
				}
				break;

			case ACTIVITY_EDITREMARK:
				if (resultCode == RESULT_OK)
				{
					String remark = extras.getString("remark");
					if (app != null)
					{
						app.setRecorded_remark(remark);
						((Button) findViewById(R.id.buttonRemarkText)).setText(app.getRecorded_remark());
					}
					if (rec != null)
					{
						rec.setRecorded_remark(remark);
						((Button) findViewById(R.id.buttonRemarkText)).setText(rec.getRecorded_remark());
					}
				}
				break;

			case ACTIVITY_SEARCH_CLIENT: // terug van frmClientSearch
				// currentview is set so the following nextStep or prevStep acts as the client
				// step: products on success, type choice otherwise.
				currentview = ACTION_CHOOSECLIENT;
				if (resultCode == RESULT_OK)
				{
					searchTerm = extras.getString("LastSearch");
				}
				else
				{
					searchTerm = null;
				}
				if (resultCode == RESULT_OK && extras != null && extras.getBoolean("isRecorded") == true)
				{
					personID = extras.getInt("PersonID");
					if (rec != null)
					{
						rec.setResourcetype_id(extras.getInt("ResourceTypeID"));
						rec.setRows(extras.getString("Row1"),
								extras.getString("Row2"),
								extras.getString("Row3"));
					} else
					{
						app.setAppointmenttype_id(extras.getInt("ResourceTypeID"));
						app.setTitle(extras.getString("Row1"));
						app.setAddress_1(extras.getString("Row2"));
						app.setAddress_2(extras.getString("Row3"));
					}
					nextStep();

				} else
				{
					personID = null;
					prevStep();
				}
				break;

			case ACTIVITY_SEARCH_LOCATION:
				// As for clients: success continues to the room step, anything else goes back to
				// type choice.
				currentview = ACTION_CHOOSELOCATION;
				if (resultCode == RESULT_OK && extras != null && extras.getBoolean("isRecorded") == true)
				{
					locationID = extras.getInt("locationID");
					if (rec != null)
					{
						rec.setResourcetype_id(9);
						rec.setRows(extras.getString("Row1"),
								extras.getString("Row2"),
								extras.getString("Row3"));
					} else
					{
						app.setAppointmenttype_id(9);
						app.setTitle(extras.getString("Row1"));
						app.setAddress_1(extras.getString("Row2"));
						app.setAddress_2(extras.getString("Row3"));
					}
					nextStep();

				} else
				{
					locationID = null;
					prevStep();
				}
				break;

			case ACTION_DETAILS: 	// Terug van post select detailscherm
				// Request code used by the context menu for the moment details screen.
				SelectOnResult(resultCode == Activity.RESULT_OK);							

				break;
				
			default:
				break;
		}

	}

	
	/**
	 * Loads the client's zop products for the product step and, for appointments with API support,
	 * the service schedule moments. Only products of zops whose team is in the user's scope and
	 * valid at startTime are kept, and each is marked in or out of competence.
	 */
	private class RetrieveProductsAsync extends AsyncTask<Boolean, String, Integer>
	{
		private ProgressDialog	pd;

		protected Boolean	forward			= true;

		private Date startTime;

		public RetrieveProductsAsync(Date startTime)
		{
			this.startTime = startTime;
		}

		@Override
		public void onPreExecute()
		{
			pd = ProgressDialog.show(frmDayAdd.this, getString(R.string.process_moment), getString(R.string.process_moment));
		}

		@Override
		protected void onProgressUpdate(String... progress)
		{
			super.onProgressUpdate(progress);
			
			// "offline" is a marker published when moments cannot load; every other value is a
			// progress message.
			if(progress[0] == "offline")
				Toast.makeText(frmDayAdd.this, R.string.load_offline, Toast.LENGTH_LONG).show();
			else
				pd.setMessage(progress[0]);
		}

		@Override
		protected Integer doInBackground(Boolean... params)
		{
			forward = params[0];
	

			if (forward)
			{
				if( clientProducts != null)
					clientProducts.clear();

				clientProducts = new ArrayList<ZopProduct>();
				
				if(clientAppProducts != null)
					clientAppProducts.clear();

				clientAppProducts = new ArrayList<CheckBoxItem>();
				
				// Going forward clears both the registration lists and the appointment lists
				// before they are refilled.
				zopproductSelected = -1;
				zopproductoptions = new ArrayList<ListOptionItem>();

				if(zopproductoptionsFiltered != null)
					zopproductoptionsFiltered.clear();
				
				if(clientAppProductsFiltered != null)
					clientAppProductsFiltered.clear();
				
				zopproductoptionsFiltered = new ArrayList<ListOptionItem>();
				clientAppProductsFiltered = new ArrayList<CheckBoxItem>();

				List<Integer> teamsForCompetences = UserScopeAdapter.GetScopeTeams(
						frmDayAdd.this,
						((Global) getApplicationContext()).getCurrentUser().getID(),
						"2A.2.1");


				List<Integer> employeeCompetences = Global.getGlobalApplicationContext().getEmployee().getCurrentContract().getCompetences();
				List<Integer> teamIDs = new ArrayList<Integer>();

				// collect the scope teams that are valid at the start time
				for (Integer scopeTeamID : teamsForCompetences)
				{
					Team team = TeamAdapter.getTeam(scopeTeamID, frmDayAdd.this);

					if (team == null)
						continue;

					// A team counts as valid from its start until one day after its end date.
					if (startTime.before(team.getValidFrom()) || startTime.after(DateTime.AddDay(team.getValidTo())))
					{
						// brigadedatum al voorbij
						continue;
					}
					teamIDs.add(scopeTeamID);
				}

				try
				{

					OnOfflineManager ooManager = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext());

					List<Zop> clientZopProducts = ooManager.RetrieveClientZopProducts(current_date, personID);

					for (Zop zop : clientZopProducts)
					{
						if (teamIDs.contains(zop.getTeamID()) == false)
							continue;

						for (ZopProduct product : zop.getZopProducts())
						{
							boolean inCompetence = true;
							// Competences are checked only when the employee has any, so an
							// employee with none sees every product as in competence. For a
							// product needing "3,5", competences [3,5,8] pass and [3] fail.
							if (employeeCompetences.size() > 0 && product.getCompetenceIDs() != null)
							{
								// verify that the employee has enough competences to be able to perform it
								String delims = ",";
								String[] tokens = product.getCompetenceIDs().split(delims);

								for (String token : tokens)
									if (employeeCompetences.contains(Integer.parseInt(token)) == false)
										inCompetence = false;
							}

							ClientProduct cp = product.getProduct();

							// Every kept product is stored, filtered or not, so a selected id can
							// always be resolved later.
							clientProducts.add(product);
							
							if (rec != null)
							{
								ListOptionItem option = new ListOptionItem(product.getID(),
										zop.getZopNumber() + " | " + cp.getMnemonic() + " | " + cp.getName(), zop.getTeamID());
								zopproductoptions.add(option);

								if (inCompetence)
									zopproductoptionsFiltered.add(option);

							} else
							{
								clientAppProducts.add(new CheckBoxItem(product.getID(),
										zop.getZopNumber() + " | " + cp.getMnemonic() + " | " + cp.getName()));

								if (inCompetence)
									clientAppProductsFiltered.add(new CheckBoxItem(product.getID(),
											zop.getZopNumber() + " | " + cp.getMnemonic() + " | " + cp.getName()));
							}
						}

					}

				} catch (Exception ex)
				{
					// On any failure both the registration list and the appointment list become
					// null. onPostExecute shows the offline message only when both are
					// null.
					zopproductoptions = null;
					clientAppProducts = null;
				}
			}
			
			// Moments load in the same task for appointments; an offline failure only shows a
			// toast, and the products stay usable.
			if(app != null
					 && CanFilterOnServiceSchedules())
			{
				publishProgress(getString(R.string.add_appointment_serviceschedules_loading));
		
				try
				{
					LoadServiceScheduleMoments();			
				} catch(CommunicationOfflineException e)
				{
					e.printStackTrace();
					publishProgress("offline");					
				}
			}
					
			return null;
		}

		@Override
		public void onPostExecute(Integer result)
		{
			if (pd != null)
			{
				pd.dismiss();
			}

			if(zopproductoptions == null && clientAppProducts == null)
			{
				Toast msg = Toast.makeText(frmDayAdd.this, R.string.load_offline, Toast.LENGTH_LONG);
				msg.show();
				return;
			}
		
			
			// Only a forward load redraws; registrations get radio buttons, appointments go
			// through UpdateLists, which shows moments or products by filter mode.
			if (forward)
			{

				boolean filter = ((ToggleButton) findViewById(R.id.competenceFilterToggle)).isChecked();

				if (app == null)
				{
					List<ListOptionItem> zopproductItems = (filter) ? zopproductoptionsFiltered : zopproductoptions;

					RadioGroup zopproducts = (RadioGroup) findViewById(R.id.radioGroupAddChooseZopProducts);
					zopproducts.removeAllViews();

					for (ListOptionItem zopitem : zopproductItems)
					{
						RadioButton button = new RadioButton(frmDayAdd.this);
						button.setText(zopitem.getTitle());						
						button.setTextColor(Color.BLACK);

						zopproducts.addView(button);
					}

					findViewById(R.id.textViewNoRecordedProducts).setVisibility(zopproductItems.size() > 0 ? View.GONE : View.VISIBLE);
					zopproducts.check(zopproductSelected);

				} else
				{
					UpdateLists();
				}

			}
		}
					
	}
	
	/**
	 * Builds the activity list for the activity step. In moment mode it comes from the ids in
	 * activityListString and always starts with a "select all" row; otherwise it comes from the
	 * chosen products' activities, with a "select all" row when some product has more than one.
	 */
	private class RetrieveActivitiesAsync extends AsyncTask<Boolean, Integer, Integer>
	{

		protected Boolean	forward	= true;
		protected Boolean	failed	= false;

		@Override
		protected Integer doInBackground(Boolean... params)
		{
			forward = params[0];

			if (forward)
			{
				checkAllAct = false;
			}

			if (ActListView == null)
			{
				ActListView = (ListView) findViewById(R.id.listViewActivities);
			}
			// The rows handle their own clicks; setItemsCanFocus(false) leaves them to the list
			// view.
			ActListView.setItemsCanFocus(false);

			if (forward)
			{
				activityListItems = new ArrayList<CheckBoxItem>();

				SortedSet<mch.careware.android.Classes.Activity> activities = new TreeSet<mch.careware.android.Classes.Activity>(new ActivityComparator());

				try
				{
					boolean showAllButton = true;

					if(isServiceScheduleFilterChecked)
					{	
						// Without activity ids in moment mode the list stays empty, and
						// onPostExecute then skips the step.
						if(StringUtils.IsNullOrWhiteSpace(activityListString))
							return null;
						
						
						String[] activityArray = activityListString.split(",");
						
						activityListItems.add(new CheckBoxItem(0, getString(R.string.planappointment_add_activities_all), true));
						
						for(String activityIDString : activityArray)
						{
							int activityID = Integer.parseInt(activityIDString);
							
							mch.careware.android.Classes.Activity activity = ActivityAdapter.getActivity(getApplicationContext(), activityID);
							if(activity != null)
							{
								CheckBoxItem activityItem = new CheckBoxItem(activity.getID(),
										 activity.getMnemonic() + " | " + activity.getName());
								activityListItems.add(activityItem);
							}
						}
					}
					
					else 
					{

						// A registration has one product, taken from its resource id.
						if (app == null && rec != null)
						{
							selectedProducts = new ArrayList<ZopProduct>();
							
							ZopProduct zopProduct = ZopProductAdapter.getZopProduct(getApplicationContext(),  rec.getResource_id());
							if(zopProduct != null)
								selectedProducts.add(zopProduct);					
						}
	
						
						// collect the activities of the selected products
						for (ZopProduct selectedProduct : selectedProducts)
						{
							int zopProductID = selectedProduct.getID();
	
							if (ActivityAdapter.hasZopProductActivities(getApplicationContext(), zopProductID))
							{
								List<mch.careware.android.Classes.Activity> productActivities = ActivityAdapter.getZopProductActivities(getApplicationContext(), current_date,
										zopProductID);
	
								if (productActivities.size() > 1 && showAllButton)
								{
									activityListItems.add(new CheckBoxItem(0, getString(R.string.planappointment_add_activities_all), true));
									showAllButton = false;
								}
	
								for (mch.careware.android.Classes.Activity act : productActivities)
								{
									if (!ListContainsActivity(act))
									{
										// Activities go into a TreeSet ordered by
										// ActivityComparator, which sorts them and drops those it
										// finds equal before they are added after the rows built
										// so far.
										activities.add(act);
									}
								}
	
							}
						}
					}

					for (mch.careware.android.Classes.Activity act : activities)
					{
						CheckBoxItem activityItem = new CheckBoxItem(act.getID(),
								act.getMnemonic() + " | " + act.getName());
						activityListItems.add(activityItem);
					}
				} catch (DataException ex)
				{
					// A data error marks the load as failed so an empty list is shown instead of
					// skipping the step; other exceptions keep what was built so far.
					failed = true;
				} catch (Exception e)
				{
				}
			}

			return null;
		}

		/**
		 * Returns whether any row already built has the activity's id.
		 */
		private Boolean ListContainsActivity(mch.careware.android.Classes.Activity activity)
		{
			for (CheckBoxItem item : activityListItems)
			{
				if (item.getId() == activity.getID())
					return true;
			}
			return false;
		}

		@Override
		public void onPostExecute(Integer result)
		{

			// An empty list skips the step in the current direction, unless loading failed.
			if (activityListItems.size() == 0 && forward && !failed)
			{
				nextStep();
			} else if (activityListItems.size() == 0 && !forward)
			{
				prevStep();

			} else if (forward)
			{
				activityListAdapter = new CheckBoxListAdapter(frmDayAdd.this, activityListItems);
				ActListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				ActListView.setAdapter(activityListAdapter);

				ActListView.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int selectedIndex, long id)
					{
						// A tap on row 0 toggles all rows; a tap on any other row unchecks the
						// "select all" row.
						activityListAdapter.SelectedPosition = ActListView.getPositionForView(view);

						if (activityListAdapter.SelectedPosition == 0)
						{
							// alles (de)selecteren
							SelectAllActivity(!checkAllAct);

						} else
						{
							// dit element klikken
							checkAllAct = false;
							ActListView.setItemChecked(0, false);
						}

					}
				});

				// Orig App items selecteren
				if (OriginalAppointment != null)
				{
					int cnt = 0;
					int pos = 0;
					for (CheckBoxItem activityItem : activityListItems)
					{

						for (mch.careware.android.Classes.Activity activity : OriginalAppointment.getActivities())
						{
							if(activity.getID() == (int)activityItem.getId())
							{
								ActListView.setItemChecked(pos, true);
								cnt++;
								break;
							}
						}

						pos++;
					}

					// When every row but "select all" matched the copied appointment, "select all"
					// is checked too; with four rows and three matches it is.
					if (cnt == (activityListItems.size() - 1))
					{
						ActListView.setItemChecked(0, true);
						checkAllAct = true;
					}
				} 
				else 
				if (rec != null)
				{
					
					// For registrations the configuration decides whether all activities start
					// checked.
					if( ConfigAdapter.RegisterAllActivities(false) )
					{
						checkAllAct = true;
						for(int i = 0; i<ActListView.getCount(); i++) 
						{
							ActListView.setItemChecked(i, true);
						}
						ActListView.setItemChecked(0, true);
					}
				} 
				else if(isServiceScheduleFilterChecked)
				{			
					// In moment mode every activity starts checked.
					checkAllAct = true;
					
					for(int i = 0; i<ActListView.getCount(); i++) 
					{
						ActListView.setItemChecked(i, true);
					}
			
				}
			}
		}
	}

	/**
	 * Loads the location's rooms for current_date into the product radio group. Buttons get ids 0
	 * to n-1, so checking locationroomSelected (0) selects the first room.
	 */
	private class RetrieveLocationRoomsAsync extends AsyncTask<Boolean, Integer, Integer>
	{
		protected Boolean	forward	= true;

		public RetrieveLocationRoomsAsync(Boolean forward)
		{
			this.forward = forward;
		}

		@Override
		protected Integer doInBackground(Boolean... params)
		{
			if (forward)
			{
				locationroomSelected = 0;
				locationroomoptions = new ArrayList<ListOptionItem>();

				try
				{
					OnOfflineManager ooManager = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext());

					for (LocationRoom room : ooManager.RetrieveLocationRooms(current_date, locationID))
					{
						locationroomoptions.add(new ListOptionItem(room.getID(), room.getCode() + " | " + room.getName()));
					}
				} catch (Exception e)
				{
					// A failed load becomes null, which onPostExecute reports as offline.
					locationroomoptions = null;
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(Integer result)
		{
			if (locationroomoptions == null)
			{
				Toast.makeText(frmDayAdd.this, R.string.load_offline, Toast.LENGTH_LONG).show();
				return;
			}

			if (forward)
			{
				RadioGroup rooms = (RadioGroup) findViewById(R.id.radioGroupAddChooseZopProducts);
				rooms.removeAllViews();

				int buttonId = 0;
				for (ListOptionItem roomitem : locationroomoptions)
				{
					RadioButton button = new RadioButton(frmDayAdd.this);
					button.setText(roomitem.getTitle());
					button.setTextColor(Color.BLACK);
					button.setId(buttonId++);
					rooms.addView(button);
					rooms.clearCheck();

					if (locationroomoptions.size() == 0)
						locationroomSelected = -1;
					else
						rooms.check(locationroomSelected);
				}
			}
		}
	}

	/**
	 * Loads the employees the user may plan for the chosen team and date and lists them below a
	 * "myself" row with id 0. When the competence toggle is on, employees not competent for the
	 * chosen products are left out.
	 */
	private class RetrievePlanEmployeesTask extends AsyncTask<Boolean, Integer, Integer>
	{
		ProgressDialog dialog;

		Context context;

		private Boolean forward;

		public RetrievePlanEmployeesTask(Context context, Boolean forw)
		{
			this.context = context;
			this.forward = forw;
		}

		@Override
		protected void onPreExecute()
		{
			if (forward)
			{
				Resources res = context.getResources();
				dialog = ProgressDialog.show(context, res.getString(R.string.process_moment), res.getString(R.string.process_moment));
			}
		}

		@Override
		protected Integer doInBackground(Boolean... params)
		{

			if (EmpListView == null)
			{
				EmpListView = (ListView) findViewById(R.id.listViewEmployees);
			}
			EmpListView.setItemsCanFocus(false);

			if (forward)
			{
				selectedEmployee = null;

				employeesListItems = new ArrayList<CheckBoxItem>();

				Employees = null;

				try
				{

					OnOfflineManager ooManager = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext());

					// The schedule toggle is passed as the last argument of the service call.
					Employees = ooManager.RetrievePlanPdaEmployees(employeecontractID, current_date, employeeSelectedTeam, filterSchedule.isChecked());

					if (Employees != null)
					{
						for (int i = 0; i < Employees.size(); i++)
						{
							// Each employee is marked competent or not from the chosen products'
							// competences.
							Employees.get(i).setIsCompetent(selectedClientProductCompetences);
						}
					}

				} catch (Exception ex)
				{
				}

				CheckBoxItem employeeItem = new CheckBoxItem(0, getString(R.string.planappointment_add_choose_employee_self));
				employeesListItems.add(employeeItem);

				if (Employees != null)
				{
					for (ToaEmployee employee : Employees)
					{
						// als de competentie filter aanstaat dan alleen competente medewerkers toevoegen
						if(employee.getIsCompetent() == false && filterCompetence.isChecked())
							continue;
												
						employeeItem = new CheckBoxItem(employee.getContractID(), employee.getTitle());

						employeesListItems.add(employeeItem);
					}
				}
				return 0;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			if (forward)
			{
				employeesListAdapter = new CheckBoxListAdapter(frmDayAdd.this, employeesListItems);
				EmpListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				employeesListAdapter.SetRadioButton();
				EmpListView.setAdapter(employeesListAdapter);

				if (employeesListItems.size() > 0)
				{

					// The "myself" row is preselected, so nextStep without a choice plans for the
					// user.
					EmpListView.setItemChecked(0, true);
				}

				// From now on team spinner changes reload the list.
				finishedLoadingTeams = true;

				dialog.dismiss();
			}
		}
	}

	/**
	 * Reloads the service schedule moments after a filter toggle and redraws the product list with
	 * them, with a cancelable progress dialog.
	 */
	private class LoadServiceSchedulesTask extends AsyncTask<Integer, String, Integer> implements OnCancelListener
	{
	    private ProgressDialog loadProgress;
 
		@Override
		public void onPreExecute()
		{
	        loadProgress = new ProgressDialog(frmDayAdd.this);

	        loadProgress.setTitle(R.string.process_moment);
	        loadProgress.setMessage(getString(R.string.add_appointment_serviceschedules_loading));
	        loadProgress.setCancelable(true);

	        loadProgress.setOnCancelListener(this);
	        loadProgress.show();
		}

		@Override
	    public void onCancel(DialogInterface dialog)
	    {
	    	cancel(true);
	    }

		@Override
		protected void onProgressUpdate(String... progress)
		{
			super.onProgressUpdate(progress);
			
			if(progress[0] == "offline")
				Toast.makeText(frmDayAdd.this, R.string.load_offline, Toast.LENGTH_LONG).show();
			else
				loadProgress.setMessage(progress[0]);
		}

		@Override
		protected Integer doInBackground(Integer... locZopIDs)
		{
			try
			{
				LoadServiceScheduleMoments();
			} catch(CommunicationOfflineException e)
			{
				e.printStackTrace();
				publishProgress("offline");					
			}
			return null;
		}

		@Override
		public void onPostExecute(Integer von)
		{				
			loadProgress.dismiss();
			
			if (isCancelled())
			{
				finish();
			}
			
			UpdateServiceScheduleMomentsTable();
		}
	}

	/**
	 * Sets the "no items" text for the current mode and shows it only when the list is empty.
	 */
	private void ShowHideNoZopproducts(int count)
	{
		UpdateNoItemsText(isServiceScheduleFilterChecked);

		findViewById(R.id.textViewNoPlannableProducts).setVisibility(count > 0 ? View.GONE : View.VISIBLE);
	}

	private void UpdateNoItemsText(boolean isServiceScheduleFilterChecked)
	{
		TextView noItemsTextView = (TextView) findViewById(R.id.textViewNoPlannableProducts);
		
		if(!isServiceScheduleFilterChecked)
		{
			noItemsTextView.setText(R.string.clients_no_products_plan);
		}
		else
		{
			noItemsTextView.setText(R.string.add_appointment_serviceschedules_none);
		}		
	}

	/**
	 * Stores the toggle state per user claim so the next product step starts the same way, then
	 * redraws the list.
	 */
	private void ToggleFilterServiceSchedules()
	{
		isServiceScheduleFilterChecked = serviceScheduleToggle.isChecked();
		UserPreferenceUtils.StoreBooleanValue("FILTER_SERVICESCHEDULES", currentClaim, isServiceScheduleFilterChecked);
		
		UpdateLists();	
	}

	/**
	 * In moment mode the moments reload; otherwise the product list redraws from the loaded data.
	 */
	private void UpdateLists()
	{
		if(CanFilterOnServiceSchedules() && isServiceScheduleFilterChecked)
		{
			LoadServiceSchedulesTask task = new LoadServiceSchedulesTask();
			task.execute();
		}
		else
		{
			ToggleFilterProducts();
		}
		
	}

	private boolean CanFilterOnServiceSchedules()
	{
		return ApiHelper.HasApiLevel(ApiLevel.ServiceScheduleMoments);
	}

	/**
	 * Shows the loaded moments with their own adapter and registers the context menu so a long
	 * press opens the details.
	 */
	private void UpdateServiceScheduleMomentsTable()
	{
		if ( !registeredForContext )
		{ 
			registerForContextMenu(PrdListView);
			registeredForContext = true;    
	    }
		
		serviceScheduleMomentresourceListAdapter = new ServiceScheduleMomentResourceListAdapter(frmDayAdd.this, serviceScheduleMoments);
		
		PrdListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		PrdListView.setAdapter(serviceScheduleMomentresourceListAdapter);
		
		ShowHideNoZopproducts(serviceScheduleMoments.size());		
	}

	/**
	 * Loads the client's moments for plannedDate, wraps each in a view model and sorts them with
	 * ServiceScheduleMomentResourceViewModelComparator. The appointment competence toggle is
	 * passed as the flag for today's ended schedules. A null result leaves an empty list; an
	 * offline failure is rethrown to the caller.
	 */
	private void LoadServiceScheduleMoments() throws CommunicationOfflineException
	{
		serviceScheduleMoments = new ArrayList<>();
				
		try
		{
							
			// The current user's id is passed as the loader's contract id argument.
			int employeeContractID = ((Global) getApplicationContext()).getCurrentUser().getID();
			
			boolean showTodaysEndedSchedules = ((ToggleButton) findViewById(R.id.competenceFilterAppointmentToggle)).isChecked();			
			List<ServiceScheduleMomentResource> moments = ServiceScheduleMomentResourceHelper.LoadServiceScheduleMoments(this, personID, employeeContractID, plannedDate, showTodaysEndedSchedules);									
			if(moments == null)
				return;
					 
			if(showReferenceNumber == null)
		    {
		  	  	ConfigAdapter adapter = new ConfigAdapter();    		
		  	  	showReferenceNumber =  adapter.getConfigurationValueBoolean("C87");
		    }
		    
			for (ServiceScheduleMomentResource moment : moments)
			{
				ServiceScheduleMomentResourceViewModel model = new ServiceScheduleMomentResourceViewModel(moment, this, showReferenceNumber, searchTerm);
				
				serviceScheduleMoments.add(model);
			}
			
			Collections.sort(serviceScheduleMoments, new ServiceScheduleMomentResourceViewModelComparator());
			
		}
		
		catch(CommunicationOfflineException e)
		{
			throw e;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) 
	{
		// Only the product list gets a menu; the long-pressed position is kept for SelectOnResult.
		if (v.getId()==R.id.listViewZopproducts) 
		{
		
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			
			ServiceScheduleMomentResourceViewModel model = serviceScheduleMoments.get(info.position);		
						
			selectedRow = info.position;
			
			menu.setHeaderTitle(model.getTitle());
			
			menu.add(Menu.NONE, 1, 1, R.string.serviceschedule_details);	
		}
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem aItem) 
	{
		// The details screen reads the model from a static field, so it is set before the screen
		// starts.
		ServiceScheduleMomentResourceViewModel model = serviceScheduleMoments.get(selectedRow);
				
		if (aItem.getItemId() == 1)
		{	
			frmServiceScheduleDetails.serviceScheduleMomentResource = model;		
			Intent intent = new Intent(this, frmServiceScheduleDetails.class);
			startActivityForResult(intent, ACTION_DETAILS);		
		}
	
		return true;
	}

	/**
	 * An OK from the details screen checks the long-pressed moment; anything else forgets it.
	 */
	private void SelectOnResult(boolean result)
	{	
		if(result && selectedRow != null)
		{
			PrdListView.setItemChecked(selectedRow, true);	
		} else
		{
			selectedRow = null;
		}
	}

	/**
	 * Step numbers as stored in currentview.
	 */
	private static final int ACTION_CHOOSEADD = 1;
	private static final int ACTION_CHOOSETYPE = 2;
	private static final int ACTION_CHOOSEEMPLOYEE = 3;
	private static final int ACTION_CHOOSERESOURCE = 4;
	private static final int ACTION_CHOOSETIMES = 9;
	private static final int ACTION_SUMMARY = 10;
	private static final int ACTION_CHOOSEPRODUCTS = 11;
	private static final int ACTION_CHOOSEACTIVITIES = 12;
	private static final int ACTION_CHOOSECLIENT = 13;
	private static final int ACTION_CHOOSELOCATION = 14;
	private static final int ACTION_CHOOSEROOMS = 15;
	private static final int ACTION_SELECTTYPE = 14;
	private static final int ACTION_EMPTYTITLE = 20;
	private static final int ACTION_CHOOSEDATE = 25;
	private static final int ACTION_CHOOSEPRODUCTSAPP = 26;
	private static final int ACTION_CHOOSEEMPLOYEES = 28;
	private static final int ACTION_CHOOSEPLANTIMES = 32;
	private static final int ACTION_APPOINTMENTSUMMARY = 34;
	private static final int ACTION_DETAILS = 36;
	
	/**
	 * Request codes for startActivityForResult. The ACTIVITY_EDITDATE_ values are never sent to
	 * another activity; they are stored in currentDatePicker to tell mDateSetListener which date
	 * was picked.
	 */
	private static final int ACTIVITY_EDITTIME_START = 1;
	private static final int ACTIVITY_EDITTIME_END = 2;
	private static final int ACTIVITY_EDITREMARK = 3;
	private static final int ACTIVITY_EDITDATE_START = 4;
	private static final int ACTIVITY_EDITDATE_END = 5;
	private static final int ACTIVITY_SEARCH_CLIENT = 6;
	private static final int ACTIVITY_SEARCH_LOCATION = 7;
	private static final int ACTIVITY_EDITDATE_PLAN = 8;
	private static final int ACTIVITY_EDITDATE_PLANSTART = 9;
	/**
	 * Same value as the item id 1 added in onCreateContextMenu and tested in
	 * onContextItemSelected.
	 */
	private static final int	MENU_DETAILS		=	1;
}
