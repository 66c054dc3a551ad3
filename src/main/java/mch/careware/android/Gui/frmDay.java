/*
 * Lists the appointments or registrations of one date for the current employee contract and drives
 * the actions on them: work time, appointment start and stop, kilometre registrations, hand-in or
 * recovery of the day, and appointment offers. UpdateAppointmentsTask reads the local adapters
 * into the static dayitems list, which EfficientAppAdapter renders, routing action-button taps to
 * ASyncActionTask. RefreshDayView asks SyncService to refresh the shown date, and the broadcast
 * receiver reloads the list when the matching reply arrives. Background work holds only a
 * WeakReference to the activity, while flags such as inRefresh, isMenuLocked and
 * isAutGenKMOptionBusy hold the menu until a reply or activity result clears them.
 */
package mch.careware.android.Gui;
import HelpLine.Forms.ViewModels.FormInFlowViewModel;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.Attachment;
import mch.careware.android.Classes.DayItem;
import mch.careware.android.Data.GenerateKMRegistrationManager;
import mch.careware.android.Global;
import mch.careware.android.Gui.Handlers.DetachableCancelListener;
import mch.careware.android.Gui.Handlers.DetachableClickListener;
import mch.careware.android.R;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.loginCareware;
import android.content.IntentFilter;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;
import java.util.Calendar;
import mch.careware.android.Adapter.AppointmentException;
import mch.careware.android.Adapter.ChartStatusAdapter;
import mch.careware.android.Adapter.EndBeforeStartWorkTimeException;
import mch.careware.android.Adapter.ExpenseAdapter;
import mch.careware.android.Adapter.InvalidHistoricWorkTimeException;
import mch.careware.android.Adapter.NoOpenWorkTimeException;
import mch.careware.android.Adapter.ResourceTypeAdapter;
import mch.careware.android.Adapter.WorkTimeAdapter;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Control.KmRegistrationPopup;
import mch.careware.android.Utils.AgendaUtils;
import mch.careware.android.Utils.BarcodeHelper;
import mch.careware.android.gridMenu;
import HelpLine.Application.Helpers.FormsInFlowHelper;
import HelpLine.Application.Utils.NavigationUtils;
import android.Manifest;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.PopupMenu;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Adapter.PdfForms.PdfAttachmentAdapter;
import mch.careware.android.Adapter.RecordedAdapter;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.GeoCoordinates;
import mch.careware.android.Data.AutomaticDownloader;
import mch.careware.android.Gui.Forms.FormsView;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.MenuButtonHelper;
import mch.careware.android.Utils.PdfHelper;
import mch.careware.android.Utils.PermissionUtils;
import mch.careware.android.ViewModels.Forms.InternalFormModel;
import org.json.JSONArray;
import org.json.JSONObject;
import android.content.res.Configuration;
import java.lang.ref.WeakReference;
import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.UndefinedRecordedAdapter;
import mch.careware.android.Adapter.UserRightAdapter;
import mch.careware.android.Classes.ChartStatusEditResult;
import mch.careware.android.Control.RegistrationRemarkPopup;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.ITaskListener;
import mch.careware.android.Task;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.RequiredRemarkHelper;
import android.os.AsyncTask;
import mch.careware.android.Adapter.ClientAdapter;
import mch.careware.android.Adapter.RecordedExpenseAdapter;
import mch.careware.android.Classes.Client;
import mch.careware.android.Classes.ExpenseItem;
import mch.careware.android.Utils.InvokeUtils;
import android.content.res.Resources;
import mch.careware.android.WCF.CommunicationOfflineException;
import android.annotation.SuppressLint;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import mch.careware.android.Utils.ColorHelper;
import android.graphics.Color;
import android.widget.ImageView;
import mch.careware.android.Adapter.CarescheduleAdapter;
import mch.careware.android.Adapter.ServiceScheduleAdapter;
import mch.careware.android.Adapter.ZopAdapter;
import mch.careware.android.Adapter.ZopProductAdapter;
import mch.careware.android.Classes.Careschedule;
import mch.careware.android.Classes.ServiceSchedule;
import mch.careware.android.Classes.Zop;
import mch.careware.android.Classes.ZopProduct;
import mch.careware.android.Utils.BackOfficeNoteIndicatorHelper;
import mch.careware.android.Utils.IntramuralHelper;
import android.widget.Filter;
import mch.careware.android.Adapter.AppointmentStatusAdapter;
import mch.careware.android.Adapter.ExpiredWorkTimeException;
import mch.careware.android.Adapter.MissingWorkTimeException;
import mch.careware.android.Adapter.OpenAppointmentException;

/**
 * Implements Runnable so editChartStatusThreaded can start a worker thread with the activity
 * itself as its body for the hand-in or recovery request. The context menu listener serves both
 * the list rows and the form-flow buttons that PdfStart registers for a moment.
 */
public final class frmDay extends ListActivity implements View.OnCreateContextMenuListener, Runnable {
	/**
	 * Static list shared by the activity, EfficientAppAdapter and the tasks.
	 * UpdateAppointmentsTask replaces it in onPostExecute on the UI thread, getCount treats null
	 * as an empty list, and onDestroy sets it back to null.
	 */
	private static List<DayItem> dayitems;

	/**
	 * Key used both for intent extras and for saved state. It holds VIEWAPPOINTMENTS (1) or
	 * VIEWREGISTRATIONS (2), and ReadSuppliedBundle falls back to VIEWAPPOINTMENTS when the key is
	 * absent.
	 */
	public static final String OPENVIEWKEY = "OPENVIEW";
	public static final int VIEWAPPOINTMENTS = 1;
	public static final int VIEWREGISTRATIONS = 2;
	/**
	 * Decides which list AppointmentAdapter.getAppointments loads, which tab button is selected,
	 * and which empty-list and separator texts appear. It changes through SetCurrentView and is
	 * restored from bundles.
	 */
	private int currentview = VIEWAPPOINTMENTS;

	/**
	 * Request codes for startActivityForResult. onActivityResult and HandlePositiveActivityResult
	 * dispatch on them, so every ACTIVITY_ value has to stay distinct from the others.
	 */
	private static final int ACTIVITY_STARTKM = 0;
	private static final int ACTIVITY_OFFERAPPOINTMENT = 1;
	private static final int ACTION_SUCCESS = 0;
	private static final int ACTION_FAILED = 1;
	/**
	 * Context menu item ids. onContextItemSelected treats any id of 100 or more as an index into
	 * formsList, so these ids must stay below 100.
	 */
	private static final int CONTEXTMENU_OPENINFO = 0;
	private static final int CONTEXTMENU_OPENREG = 1;
	private static final int CONTEXTMENU_TOA_OFFER = 2;
	private static final int CONTEXTMENU_TOA_REJECT = 3;
	private static final int CONTEXTMENU_TOA_ACCEPT = 4;
	private static final int CONTEXTMENU_TOA_CANCEL = 5;
	private static final int CONTEXTMENU_TOA_STATUS = 6;
	private static final int ACTIVITY_STATUSOFFER = 2;
	/**
	 * Options menu ids, all handled in one switch in onOptionsItemSelected. MENU_SCAN_BARCODE and
	 * MENU_STOP_REGISTRATION are also added to the per-item context menu and handled in
	 * onContextItemSelected.
	 */
	private static final int MENU_ADD_REG = 1;
	private static final int MENU_FOLD = 0;
	private static final int ACTIVITY_ADDAPPOINTMENT = 3;
	private static final int MENU_SUBMIT = 3;
	private static final int MENU_RECOVER = 4;
	private static final int MENU_ADD_APP = 5;
	private static final int MENU_GENERATE_KM =6;
	private static final int MENU_REVERT_GENERATED_KM =7;
	private static final int ACTIVITY_SIGNREGISTRATION = 4;
	private static final int ACTIVITY_GENERATEKMREGISTRATIONS = 5;
	private static final int ACTIVITY_APPOINTMENTINFO = 6;
	private static final int ACTIVITY_ADDREMARK = 7;
	private static final int MENU_REFRESH = 2;
	private static final int CONTEXTMENU_REMOVEREG = 8;
	private static final int CONTEXTMENU_OPENMAPS = 9;
	private static final int CONTEXTMENU_CLIENTINFO = 10;
	private static final int CONTEXTMENU_OPENNOTES = 11;
	private static final int CONTEXTMENU_CAREINFO = 12;
	private static final int CONTEXTMENU_DEFINE = 13;
	private static final int CONTEXTMENU_ADDAPPOINTMENT = 14;
	private static final int CONTEXTMENU_DELETEAPPOINTMENT = 15;
	private static final int CONTEXTMENU_NOTIFY = 16;
	private static final int ACTIVITY_ADDREMARKANDSTARTKM = 8;
	private static final int CONTEXTMENU_OPENEVENT = 18;
	private static final int MENU_SCAN_BARCODE = 19;
	private static final int ACTIVITY_SCANBARCODE = 9;
	private static final int MENU_STOP_REGISTRATION = 20;
	private static final int CONTEXTMENU_MINIMUM = 100;
	private static final int RESULT_ERROR = 0;
	private static final int RESULT_OK = 1;
	private static final int DATA_SUCCESS = 1;
	private static final int DATA_FAILED = 2;
	private static final int ACTION_EDITCHART = 12;
	private static final int ACTIVITY_PDF = 29;
	/**
	 * Static, so code outside this instance can set it. The next onResume then reruns
	 * InitializeTask and clears it. While it is true, an ACTIVITY_ADDAPPOINTMENT result skips its
	 * toast and forced refresh.
	 */
	public static boolean refreshOnReturn = false;
	/**
	 * Date whose agenda is shown. A fresh start sets it to today, then intent extras or saved
	 * state may overwrite it, and the date picker changes it. The receiver and RefreshDayView fall
	 * back to today through Coalescer when it is null.
	 */
	private Date currentDate;
	/**
	 * Dates sent with a hand-in or recovery. checkLocalConflicts and editChartStatus rebuild it
	 * with currentDate as its only entry, and its size picks the single-day or multiple-day
	 * wording of the messages.
	 */
	private List<Date> chartDates;
	/**
	 * Job selector for run(); ACTION_EDITCHART is the only value run() acts on.
	 */
	private int current_action;
	private int action_result;
	/**
	 * Written by the worker thread from editChartStatus, either DATA_SUCCESS or DATA_FAILED.
	 * DataHandler stores the new day state and shows the success toast only on DATA_SUCCESS.
	 */
	private int data_result;
	/**
	 * 0 builds the per-item menu and 1 builds the form-choice menu. PdfStart sets it to 1 only for
	 * the length of its openContextMenu call.
	 */
	private int contextMenuType = 0;
	private int user_id;
	private int employeeContractID;
	/**
	 * Code and message of the last ChartStatusEditResult returned by EditChartStatus, or -1 and -1
	 * when nothing came back. DataHandler branches on a code of 0, 1 or -1.
	 */
	private int result_code;
	private int result_message;
	private int resultStatus;

	/**
	 * Appointment, client id and (with formsList) the offered forms, kept by PdfStart so
	 * onContextItemSelected can open the form the user picks later, after the menu has closed.
	 */
	private Appointment selectedAppointment;
	private int selectedClientId;
	/**
	 * Priorities read from config A16 that are printed as "P<n>" on appointment rows.
	 * loadVisiblePriorities fills it once and keeps a non-null array.
	 */
	private int[] visiblePriorities;
	/**
	 * Item id recorded when the context menu is built: the Recorded's own id when one is attached,
	 * otherwise the day item's id. ScanBarCode passes it on as "internalItemId".
	 */
	private long internalItemId;
	/**
	 * Value of config C21. When it is 1, an open kilometre registration blocks a hand-in, and
	 * DataHandler also stores the cost-day state (type 2).
	 */
	private int settingC21;
	/**
	 * Config C63. When true, removing a registration first cleans up its stored attachment files.
	 */
	private boolean settingC63;
	/**
	 * Config C1; the kilometre generate and revert menu entries need it to be true.
	 */
	private boolean settingC01;
	/**
	 * Config A62. When true, starting work without a running kilometre registration, or ending
	 * work with one still running, opens the kilometre popup.
	 */
	private boolean autoKM;
	/**
	 * True when config A61 has any non-blank value. When false, UpdateAppointmentsTask hides the
	 * kilometre button.
	 */
	private boolean showKM;
	/**
	 * Right-based flags loaded by LoadConfigData. They decide which menu and context-menu entries
	 * appear.
	 */
	private boolean planAppointmentAllowed;
	private boolean canDeleteClientAppointment;
	private boolean hasRegistered;
	private boolean offerToaAllowed;
	private boolean offerToaAllowedToEmployee;
	private boolean handinPerDayAllowed;

	/**
	 * Set by UpdateAppointmentsTask when the user holds any one of five registration rights.
	 * Adding a registration and the add hint in the empty-list text depend on it.
	 */
	private boolean hasRegistrationRights;
	/**
	 * Set by UpdateAppointmentsTask from RecordedExpenseAdapter. CreateMenu shows the revert entry
	 * when it is true and the generate entry when it is false.
	 */
	private boolean hasGeneratedKMExpense=false;
	/**
	 * True from a successful TryLockAutGenKMOption until the generation flow ends. The refresh
	 * reply, a barcode or non-OK activity result, ValidateCanGenerateHandler, HandleRevertFinished
	 * or a refused refresh clear it.
	 */
	private boolean isAutGenKMOptionBusy=false;
	private Object autGenKMOptionLock=new Object();
	/**
	 * While true, onPrepareOptionsMenu returns false and the menu button ignores taps, so a second
	 * kilometre generation cannot be started from either menu.
	 */
	private boolean isMenuLocked;

	/**
	 * Progress dialog for the hand-in worker thread. ShowProgress creates a new one each time, and
	 * DataHandler receives it when it is built.
	 */
	private ProgressDialog pd;
	/**
	 * Recreated in editChartStatusThreaded, which runs on the UI thread, so the messages sent from
	 * run() are handled on that thread.
	 */
	private Handler handler;
	private boolean acceptToaAllowed;
	private static final int CONTEXT_DATA = 22;
	private boolean fold_out;
	/**
	 * 1 for hand-in and 0 for recovery. It is set just before editChartStatusThreaded and read by
	 * checkLocalConflicts, run(), editChartStatus, showErrorMessage and DataHandler.
	 */
	private int submit;
	/**
	 * Attachment waiting for the storage permission. onRequestPermissionsResult downloads it once
	 * the permission is granted, and ScheduleDownload clears it.
	 */
	private Attachment attachmentToDownload;
	/**
	 * Lock states of the shown day, written by UpdateAppointmentsTask: registrations (type 1),
	 * costs (type 2), and whether a handed-in day can be recovered.
	 */
	private boolean dayIsNotLocked;
	private boolean dayIsNotLockedCosts;
	private boolean dayIsRecoverable;
	/**
	 * Config C85 and C63 both true. Finished appointment rows that are not yet signed then get the
	 * pen icon and the signature action.
	 */
	private boolean mustSign;

	/**
	 * Config C195. It enables the notify icon, the notify context entry and the notify action for
	 * items whose action type has bit 1 set.
	 */
	private boolean showNotify;
	
	/**
	 * Spinner shown while a PDF form opens. onActivityResult closes it whenever any started
	 * activity returns.
	 */
	private ProgressDialog pdfLoadingDialog;
	private List<FormInFlowViewModel> formsList;
	/**
	 * Text shown by showAlert. Each caller sets it immediately before calling.
	 */
	private String alertMessage="";
	/**
	 * Set to "ACTION_DONE" by run() before its final message. DataHandler checks it for any
	 * message code it does not map to a progress text.
	 */
	String message;

	/**
	 * Date picker fields. ShowCalendar seeds them from currentDate and the listener stores the
	 * chosen date. Months are zero-based, as in Calendar, so month 0 is January.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Created on first resume and started or stopped with the activity's visibility. onResume also
	 * asks it for the local count of the current contract.
	 */
	private MessageCountTracker messageCountTracker;

	/**
	 * Kept so that showing a new remove or define dialog first dismisses the previous one, leaving
	 * only one on screen.
	 */
	private AlertDialog dialogRemoveRegistration;
	private AlertDialog dialogDefineRegistration;
	/**
	 * Carries the ids of the item targeted by the remove or define dialog. The button listeners
	 * read it when clicked, so it is filled before show. volatile because the dialogs replace it
	 * from the UI thread while earlier listeners may still hold the old one.
	 */
	private volatile Bundle dialogBundle;
	private boolean firstCreated = true;
	/**
	 * When true, the next onResume runs InitializeTask (configuration load plus a remote refresh)
	 * instead of a local reload. onResume resets it, and it is saved with the instance state.
	 */
	private boolean onModuleOpenRefresh;
	private AlertDialog agendaRefreshAlertDialog;
	private ProgressDialog agendaRefreshProgressDialog;
	/**
	 * True between a SyncService refresh accepted in RefreshDayView and the matching reply
	 * broadcast. The receiver closes the progress dialog only for replies that arrive while it is
	 * set.
	 */
	private boolean inRefresh;

	/**
	 * Adapter created once in onCreate. The date listener sets it as the list adapter again after
	 * a date change.
	 */
	private EfficientAppAdapter adap;
	/**
	 * Guards hasRegistered so that register and unregister calls from several lifecycle methods
	 * never add or remove the receiver twice.
	 */
	private Object hasRegisteredLock = new Object();
	/**
	 * True only when configs C105 and C108 both exist and both are true; it gates the kilometre
	 * generation menu entries.
	 */
	private boolean generateKMCostRegistrationsSupported;
	/**
	 * Runs the kilometre validation and revert calls asynchronously and reports through the
	 * ITaskListener objects passed in.
	 */
	private GenerateKMRegistrationManager generateKMRegistrationManager = new GenerateKMRegistrationManager();
	/**
	 * Progress and confirm dialogs reused across calls. CreateDialogs builds the progress dialogs
	 * once, HideProgressDialog only hides them, and onDestroy drops the references.
	 */
	private AlertDialog revertGeneratedKMDialog = null;
	private ProgressDialog revertingDialog;
	private ProgressDialog processMomentDialog;
	/**
	 * Permission request code. HasDownloadAccess and onRequestPermissionsResult use the literal 1,
	 * which equals this value.
	 */
	private final int REQUEST_ACCESS_STORAGE = 1;

	/**
	 * Only a picked day that differs from the shown one switches the screen. Both sides are
	 * compared as dates through DateTime.getDate. Picking the same day changes nothing.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			// GregorianCalendar takes the zero-based month the picker delivers, so the Date is
			// midnight of the chosen day, directly comparable with DateTime.getDate values.
			Date selectedDate = new GregorianCalendar(mYear, mMonth, mDay).getTime();
			if (!DateTime.getDate(currentDate).equals(selectedDate)) {
				currentDate = selectedDate;
				// SyncService learns the new date before RefreshDayView asks it to refresh that
				// same date.
				SyncService.SetDate(selectedDate);
				((TextView) findViewById(R.id.breadCrumb))
						.setText(getResources().getString(R.string.menu_bs_agenda_my) + " "
						+ getResources().getString(R.string.breadcrumb_agenda) + ": "
						+ DateTime.FormatPrint(currentDate));
				updateCalendarText(currentDate);
				// Starts a remote refresh, or a local reload when offline. The adapter is then set
				// again so the list rebinds to the shared dayitems.
				RefreshDayView();
				setListAdapter(adap);
			}
		}
	};

	/**
	 * Handles the three sync broadcasts registered in RegisterWatchers. A null or blank action is
	 * ignored, and only broadcasts whose "Date" extra equals the shown date (today when
	 * currentDate is null) change anything.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || StringUtils.IsNullOrWhiteSpace(intent.getAction())) {
				return;
			}
			String action = intent.getAction();
			Date broadcastDate = (Date) intent.getSerializableExtra("Date");
			Date shownDate = Coalescer.Coalesce(currentDate, DateTime.CurrentDate());
			// Exact Date equality, so the broadcast date has to carry the same time part as the
			// shown date. A missing extra never matches.
			boolean isForShownDate = broadcastDate != null && shownDate.equals(broadcastDate);

			if ((action.equals("mch.careware.android.Broadcast.Sync:AppointmentsRefreshed")
					|| action.equals("mch.careware.android.Broadcast.Sync:AppointmentsNoRefresh"))
					&& inRefresh && isForShownDate) {
				// Reply to a refresh that this screen requested
				inRefresh = false;
				// A refresh started after the kilometre generation wizard keeps the menu locked
				// until this reply, so the lock is released here together with inRefresh.
				if (isAutGenKMOptionBusy) {
					isAutGenKMOptionBusy = false;
					isMenuLocked = false;
				}
				// An AppointmentsNoRefresh reply skips the reload; a refreshed reply reloads the
				// list.
				if (!action.equals("mch.careware.android.Broadcast.Sync:AppointmentsNoRefresh")) {
					updateAppointments();
				}
				// RefreshDayView showed this dialog before setting inRefresh, so every reply that
				// clears inRefresh also closes it.
				agendaRefreshProgressDialog.dismiss();
			} else if (action.equals("mch.careware.android.Broadcast.Sync:AppointmentsRefreshFailed")
					&& inRefresh && isForShownDate) {
				inRefresh = false;
				if (isAutGenKMOptionBusy) {
					isAutGenKMOptionBusy = false;
					isMenuLocked = false;
				}
				// A failed remote refresh still reloads the list from the local database before
				// the error alert appears.
				updateAppointments();
				agendaRefreshProgressDialog.dismiss();
				showAgendaRefreshAlertDialog("Refresh failed for the requested date");
			} else if (action.equals("mch.careware.android.Broadcast.Sync:AppointmentsRefreshed")
					&& !inRefresh && isForShownDate) {
				// Refresh started elsewhere, e.g. by the background sync
				updateAppointments();
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, since Android accepts window
		// features only before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// When SavedInstanceHelper reports that the app was killed, creation stops here, before
		// any view or field is set up.
		if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState))
			return;
		AppSwitchProtectionUtils.Protect(this);

		// The layout has to be set before HideShowMenu, initiateLayout and InitializeRefresher
		// look up its views.
		setContentView(R.layout.appointmentlist);
		StatusBarUtils.EnsureStatusBarColor(this);
		HideShowMenu();

		// Only a fresh start defaults to today and asks for a full refresh on resume. A recreated
		// activity gets these values from onRestoreInstanceState.
		if (savedInstanceState == null) {
			currentDate = DateTime.CurrentDate();
			onModuleOpenRefresh = true;
		}
		// Intent extras override the defaults above. A present bundle replaces currentDate with
		// its "Date" extra, and reads onModuleOpenRefresh as false unless that extra is set true,
		// since Bundle.getBoolean defaults to false.
		ReadSuppliedBundle(getIntent().getExtras());
		// Without an employee that has a current contract the screen cannot load anything. The
		// exception path may send the user to login, and it always logs and finishes.
		try {
			user_id = ((Global) getApplicationContext()).getEmployee()
					.getCurrentContract().getUserID();
			employeeContractID = ((Global) getApplicationContext()).getEmployee()
					.getCurrentContract().getID();
		} catch (Exception e) {
			if (((Global) getApplicationContext()).isRestored()) {
				((Global) getApplicationContext()).setRestored(true);
				Intent login = new Intent(this, loginCareware.class);
				login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				login.putExtra("loggedout", true);
				startActivity(login);
			}
			LogUtils.LogError("onCreate crashed", e);
			finish();
		}

		// The receivers are registered before the first refresh can be requested, so its reply
		// broadcast is not missed.
		RegisterWatchers();
		getListView().setOnCreateContextMenuListener(this);
		registerForContextMenu(getListView());

		// Built with the application context for inflating. It reads the static dayitems list on
		// every getCount and getView.
		adap = new EfficientAppAdapter(this.getApplicationContext());
		this.setListAdapter(adap);

		// The dialogs must exist before initiateLayout and onResume, because RefreshDayView shows
		// agendaRefreshProgressDialog.
		CreateDialogs();
		initiateLayout();
		InitializeRefresher();
	}

	/**
	 * A pull starts RefreshDayView and clears the swipe spinner at once. The blocking
	 * agendaRefreshProgressDialog shows the progress instead.
	 */
	private void InitializeRefresher() {
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) this.findViewById(R.id.refreshLayoutPuller);
		refresh.setColorSchemeResources(R.color.focus_yellow, R.color.content_medium_blue, R.color.attention_orange);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				RefreshDayView();
				SwipeRefreshLayout refresh = (SwipeRefreshLayout) findViewById(R.id.refreshLayoutPuller);
				refresh.setRefreshing(false);
			}
		});
	}

	/**
	 * Reads date, onModuleOpenRefresh and view from intent extras or saved state. A null bundle
	 * leaves all three fields unchanged. The keys match SaveSuppliedState.
	 */
	private void ReadSuppliedBundle(Bundle extraBundle) {
		if (extraBundle != null) {
			currentDate = (Date) extraBundle.getSerializable("Date");
			onModuleOpenRefresh = extraBundle.getBoolean("onModuleOpenRefresh");
			currentview = extraBundle.getInt(OPENVIEWKEY, VIEWAPPOINTMENTS);
		}
	}

	/**
	 * Writes the three values that ReadSuppliedBundle reads back, so the keys of both methods must
	 * stay in step.
	 */
	private void SaveSuppliedState(Bundle outState) {
		if (outState != null) {
			outState.putSerializable("Date", currentDate);
			outState.putBoolean("onModuleOpenRefresh", onModuleOpenRefresh);
			outState.putInt(OPENVIEWKEY, currentview);
		}
	}

	/**
	 * Creates the tracker lazily on the first enable and reuses it afterwards; disabling only
	 * stops it. The method synchronizes on the activity so a start and a stop never interleave.
	 */
	private void EnableMessageCountTracker(boolean enabled) {
		synchronized (this) {
			if (enabled){
				if (messageCountTracker == null) {
					messageCountTracker = new MessageCountTracker(this);
				}
				messageCountTracker.Start();
			}else if (messageCountTracker != null){
				messageCountTracker.Stop();
			}
		}
	}

	private void handleRegisterMessageCounter(boolean resume){
		LogUtils.LogDebug("[frmDay][handleRegisterMessageCounter] Resume: " + (resume ? "true" : "false"));
		EnableMessageCountTracker(resume);
	}

	/**
	 * Replaces any open refresh alert so that only one is visible. The OK listener dismisses
	 * through the field, which holds the new dialog by the time a click can happen.
	 */
	private void showAgendaRefreshAlertDialog(String errorMessage) {
		if (agendaRefreshAlertDialog != null) {
			agendaRefreshAlertDialog.dismiss();
			agendaRefreshAlertDialog = null;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(R.string.error);
		builder.setMessage(errorMessage);
		String clickListenerTag = "agendaRefreshAlertDialogClickListener";
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				agendaRefreshAlertDialog.dismiss();
			}
		};
		DetachableClickListener detachableClickListener = DetachableClickListener.wrap(clickListenerTag, clickListener);
		builder.setPositiveButton(R.string.ok, detachableClickListener);
		agendaRefreshAlertDialog = builder.create();
		agendaRefreshAlertDialog.show();
		detachableClickListener.clearOnDetach(agendaRefreshAlertDialog);
	}

	/**
	 * Confirms deletion of a registration with a line such as "'Visit': <start> - <end>" after the
	 * confirm text; the end part is omitted while the end is unset. On OK, a
	 * RemoveRegistrationTask removes either an undefined registration or a regular one.
	 */
	private void showRemoveRegistrationDialog(DayItem dayitem) {
		if (dialogRemoveRegistration != null) {
			dialogRemoveRegistration.dismiss();
			dialogRemoveRegistration = null;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.note_delete);
		String positiveClickListenerTag = "dialogRemoveRegistrationPositiveClickListener";
		DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {

			@SuppressWarnings("synthetic-access")
			public void onClick(DialogInterface dialog, int id) {
				// The values come from dialogBundle at click time, not from the dayitem captured
				// when the dialog was built.
				long itemId = dialogBundle.getLong("InternalItemID");
				int type = dialogBundle.getInt("Type");
				boolean isEmptyReg = dialogBundle.getBoolean("isEmptyReg");
				new RemoveRegistrationTask(frmDay.this, isEmptyReg, itemId, type).execute();
			}
		};
		DetachableClickListener detachablePositiveButtonListener = DetachableClickListener.wrap(positiveClickListenerTag, positiveClickListener);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, detachablePositiveButtonListener);
		String negativeClickListenerTag = "dialogRemoveRegistrationNegativeClickListener";
		DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {

			@SuppressWarnings("synthetic-access")
			public void onClick(DialogInterface dialog, int id) {
			}
		};
		DetachableClickListener detachableNegativeButtonListener = DetachableClickListener.wrap(negativeClickListenerTag, negativeClickListener);
		builder.setNegativeButton(R.string.cancel, detachableNegativeButtonListener);
		// The message starts with a line break and an opening quote. The confirm text is inserted
		// in front of it once the item line is complete.
		StringBuilder message = new StringBuilder("\r\n'");
		// Items without a first row, such as work time, are named with the work time title.
		String row1 = StringUtils.IsNullOrWhiteSpace(dayitem.getRow1())
				? getString(R.string.dayitem_worktime_title)
				: dayitem.getRow1().trim();

		message.append(row1).append("': ");
		message.append(DateTime.FormatTime(dayitem.getRecorded_start()));

		if (!DateTime.IsNullOrMin(dayitem.getRecorded_end())) {
			message.append(" - " + DateTime.FormatTime(dayitem.getRecorded_end()));
		}

		message.insert(0, getResources().getString(R.string.registration_remove_confirm));
		builder.setMessage(message.toString());
		dialogRemoveRegistration = builder.create();
		// dialogBundle is filled before show so that the OK listener finds the ids, the type and
		// the undefined flag.
		dialogBundle = new Bundle();
		dialogBundle.putLong("InternalItemID", dayitem.getInternalItemID());
		dialogBundle.putInt("Type", dayitem.getDayitemType());
		dialogBundle.putBoolean("isEmptyReg", dayitem.IsUndefined());
		dialogRemoveRegistration.show();
		detachablePositiveButtonListener.clearOnDetach(dialogRemoveRegistration);
		detachableNegativeButtonListener.clearOnDetach(dialogRemoveRegistration);
	}

	/**
	 * Asks whether to define an undefined registration that has just been stopped; ASyncActionTask
	 * opens it with action 1. OK opens frmDayAdd with the item id and isUndefined=1, while cancel
	 * or back only closes the dialog.
	 */
	private void showDefineRegistrationDialog(DayItem dayitem) {
		if (dialogDefineRegistration != null) {
			dialogDefineRegistration.dismiss();
			dialogDefineRegistration = null;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String positiveClickListenerTag = "dialogDefineRegistrationPositiveClickListener";

		DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent myIntent = new Intent(frmDay.this, frmDayAdd.class);
				myIntent.putExtra("internalItemID", dialogBundle.getLong("InternalItemID"));
				myIntent.putExtra("isUndefined", 1);
				startActivity(myIntent);
			}
		};
		DetachableClickListener detachablePositiveButtonListener = DetachableClickListener.wrap(positiveClickListenerTag,positiveClickListener);
		String negativeClickListenerTag = "dialogDefineRegistrationNegativeClickListener";

		DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		};
		DetachableClickListener detachableNegativeButtonListener = DetachableClickListener.wrap(negativeClickListenerTag,negativeClickListener);
		String cancelListenerTag = "dialogDefineRegistrationCancelListener";

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		};
		DetachableCancelListener cancelListenerDetachable= DetachableCancelListener.wrap(cancelListenerTag, cancelListener);
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.empty_registration_stop_define_title);
		builder.setPositiveButton(R.string.ok, detachablePositiveButtonListener);
		builder.setNegativeButton(R.string.cancel, detachableNegativeButtonListener);
		builder.setOnCancelListener(cancelListenerDetachable);
		builder.setMessage(getResources().getString(R.string.empty_registration_stop_define_confirm));
		dialogDefineRegistration = builder.create();
		dialogBundle = new Bundle();
		dialogBundle.putLong("InternalItemID", dayitem.getInternalItemID());
		dialogBundle.putInt("isUndefined", 1);
		dialogDefineRegistration.show();
		detachablePositiveButtonListener.clearOnDetach(dialogDefineRegistration);
		detachableNegativeButtonListener.clearOnDetach(dialogDefineRegistration);
		cancelListenerDetachable.clearOnDetach(dialogDefineRegistration);
	}

	/**
	 * Creates the progress dialogs used by this screen
	 */
	public void CreateDialogs() {
		// The three progress dialogs are built once here and later shown and hidden.
		// HideProgressDialog uses hide rather than dismiss, so the same instances can be shown
		// again.
		InitializeProgressDialog();
		InitializeRevertKMAutoDialog();
		InitializeAgendaRefreshProgressDialog();
	}

	/**
	 * Not cancelable by the user, so it stays up until the receiver, the refused-refresh path in
	 * RefreshDayView, onResume or onPause dismisses it.
	 */
	private void InitializeAgendaRefreshProgressDialog() {
		agendaRefreshProgressDialog = new ProgressDialog(frmDay.this);
		agendaRefreshProgressDialog.setMessage(getResources().getString(R.string.load_agenda));
		agendaRefreshProgressDialog.setCancelable(false);
		agendaRefreshProgressDialog.setCanceledOnTouchOutside(false);
		agendaRefreshProgressDialog.setTitle(R.string.process_moment);
	}

	private void InitializeProgressDialog() {
		processMomentDialog = new ProgressDialog(frmDay.this);
		processMomentDialog.setMessage(getString(R.string.process_moment));
		processMomentDialog.setCancelable(false);
		processMomentDialog.setCanceledOnTouchOutside(false);
	}

	private void InitializeRevertKMAutoDialog() {
		revertingDialog = new ProgressDialog(frmDay.this);
		revertingDialog.setTitle(getString(R.string.process_moment));
		revertingDialog.setMessage(getString(R.string.generatekm_reverting));
		revertingDialog.setCancelable(false);
		revertingDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Registers the one receiver for the refreshed, no-refresh and failed broadcasts.
	 * hasRegistered under hasRegisteredLock keeps the calls from onCreate and onResume from
	 * registering it twice. Without a connection monitor the screen finishes instead.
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
	 * A single unregisterReceiver call removes all three filters. The flag makes the repeated
	 * calls from onPause, onStop and onDestroy harmless, since Android throws when a receiver that
	 * is not registered is unregistered.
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
		
	/**
	 * Fills the calendar tile with the day and the short month. Any exception while formatting
	 * leaves the tile as it was.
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
	 * Linear search that returns false while the list is not loaded. With A16 set to "1,3", it is
	 * true for priorities 1 and 3 only.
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

	/**
	 * Returns true only when SyncService accepted the refresh, leaving inRefresh set and the
	 * dialog open until the reply broadcast. Offline it reloads locally and returns false, and the
	 * kilometre and revert handlers release their locks when false comes back.
	 */
	private boolean RefreshDayView()
	{
		Global g = (Global) getApplicationContext();
		// A null connection monitor is not treated as offline, so the call falls through to the
		// sync request.
		if (g.getConnectionMonitor() != null && g.getConnectionMonitor().getState() != ConnectionMonitor.State.CONNECTED) {
			// offline: only reload from the local database
			updateAppointments();
			return false;
		}
		// The dialog goes up before the request, so a quick reply cannot arrive before it is
		// shown.
		agendaRefreshProgressDialog.show();
		if (SyncService.SetCanUpdateAppointments(Coalescer.Coalesce(currentDate, DateTime.CurrentDate()))) {
			inRefresh = true;
			return true;
		}
		agendaRefreshProgressDialog.dismiss();
		showAgendaRefreshAlertDialog("SyncService not available for refresh");
		return false;
	}
	
	/**
	 * Sets the breadcrumb and the calendar tile, marks the tab buttons without reloading, and
	 * wires the header buttons. The list itself is loaded later, from onResume.
	 */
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
		
		// Opens KmRegistrationPopup for the shown date. HandleStartKMResult swaps the wheel icon
		// once the popup returns OK.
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
											
		// Starts or stops the contract's work time at the current clock time moved onto the shown
		// day, then reloads. Example: at 01:30 with yesterday shown, the time three hours back
		// still falls on yesterday, so 01:30 today is used unshifted; with two days back shown,
		// the time is shifted by minus the day difference.
		findViewById(R.id.buttonWorkTimeAction).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int contractID = ((Global) getApplicationContext()).getEmployee().getCurrentContract().getID();
								
				final Date now = DateTime.CurrentDateTime();
				int difference = 0;
				if(!DateTime.CurrentDate().equals(currentDate))
				{
					difference = DateTime.getDayDifference(currentDate, DateTime.CurrentDateTime());
				}
				
				Date nowOnCurrentDate = now;
				
				if (difference != 0){
					if (currentDate.before(DateTime.getDate(now)) && !currentDate.equals(DateTime.getDate(DateTime.AddHours(now, -3))))
						nowOnCurrentDate = DateTime.AddDays(now, -difference);
					else if (currentDate.after(DateTime.getDate(now)) && !currentDate.equals(DateTime.getDate(DateTime.AddHours(now, 3))))
						nowOnCurrentDate = DateTime.AddDays(now, -difference);
				}
				
				// An open work time item at that moment means the tap stops it; no open item means
				// the tap starts one.
				DayItem dayItem = WorkTimeAdapter.getOpenWorkTimeItem(frmDay.this, contractID, nowOnCurrentDate);
				if (dayItem == null)
				{
					WorkTimeAdapter.startWorkTime(frmDay.this, contractID, nowOnCurrentDate);
					// With automatic kilometres on and no kilometre registration running, starting
					// work also opens the kilometre popup.
					if (autoKM && ExpenseAdapter.getCurrentKM(frmDay.this, contractID) == null)
						showKM();
					Toast.makeText(frmDay.this, R.string.worktime_action_started, Toast.LENGTH_SHORT).show();
				}
				else
				{
					// A stop at the exact start time would make a zero-length span, so one minute
					// is added. For example, a start at 07:00 stopped at 07:00 ends at 07:01.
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
						// The work time is too old to stop at this time, so it is stopped on its
						// own day instead. The kilometre check then runs as it does after a normal
						// stop.
						Toast.makeText(frmDay.this, R.string.worktime_too_old, Toast.LENGTH_SHORT).show();
						WorkTimeAdapter.stopWorkTimeOnSameDay(frmDay.this,
								((Global) getApplicationContext()).getEmployee().getCurrentContract().getID(),
								endTime, dayItem.getInternalItemID());
						if (autoKM && ExpenseAdapter.getCurrentKM(frmDay.this, contractID) != null)
							showKM();
					}
				}
				// The reload runs after every outcome, including the error toasts, so the button
				// icon and the work time text follow the stored state.
				updateAppointments();
			}
		});
		
		// The tab buttons switch the list between appointments and registrations and reload it for
		// the new view.
		findViewById(R.id.ButtonPlanned).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetCurrentView(VIEWAPPOINTMENTS, true);
			}
		});
		
		findViewById(R.id.ButtonRecorded).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetCurrentView(VIEWREGISTRATIONS, true);
			}
		});
		
		findViewById(R.id.ButtonMessage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(frmDay.this, frmCommunication.class);
				intent.putExtra("sender", frmCommunication.SENDER_DAYVIEW);
				intent.putExtra("date", currentDate);
				startActivity(intent);
			}
		});
		
		// The logo returns to the grid menu and finishes this screen.
		findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(frmDay.this, gridMenu.class);
				startActivity(intent);
				frmDay.this.finish();
			}
		});
	}
	
	/**
	 * Stores the view and updates the tab selection. With refresh=false only the buttons change,
	 * which is how initiateLayout uses it.
	 */
	private void SetCurrentView(int viewID, boolean refresh)
	{
		currentview = viewID;
		SetCurrentView(refresh);
	}
	
	private void SetCurrentView(boolean refresh)
	{
		findViewById(R.id.ButtonRecorded).setSelected(currentview == VIEWREGISTRATIONS);
		findViewById(R.id.ButtonPlanned).setSelected(currentview == VIEWAPPOINTMENTS);
		if (refresh)
			updateAppointments();
	}
	
	/**
	 * The result arrives as ACTIVITY_STARTKM. On RESULT_OK, HandleStartKMResult updates the
	 * kilometre icon.
	 */
	private void showKM()
	{
		Intent kmIntent = new Intent(this, KmRegistrationPopup.class);
		kmIntent.putExtra("date", currentDate);
		kmIntent.putExtra("isAgenda", true);
		startActivityForResult(kmIntent, ACTIVITY_STARTKM);
	}
	
	private void ShowCalendar()
	{//Show Calendar
		// The picker opens on the shown date. Calendar.MONTH is zero-based, as DatePickerDialog
		// expects.
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentDate);
		mYear = cal.get(Calendar.YEAR);
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dateDialog = new android.app.DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
		dateDialog.show();			   
	}
	
	/**
	 * Creates a fresh dialog on each call. editChartStatusThreaded passes it to DataHandler, which
	 * changes its text and cancels it.
	 */
	private void ShowProgress() {
		pd = new ProgressDialog(this);
		pd.setTitle(getString(R.string.process_moment));
		pd.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (pdfLoadingDialog != null && pdfLoadingDialog.isShowing()) {
			pdfLoadingDialog.dismiss();
		}
		
		if (requestCode == ACTIVITY_SCANBARCODE)
		{
			// A COUNTER_NUMBER result carries the number of saved barcodes under "Counter", which
			// is formatted into the toast.
			if(resultCode == frmScannedBarcodeTypes.COUNTER_NUMBER)
			{
				Bundle extras = data.getExtras();
				if(extras != null)
				{
					int count = extras.getInt("Counter");
					Toast.makeText(this, String.format(getString(R.string.Barcodes_Saved), count), Toast.LENGTH_LONG).show();
				}
			}
			isMenuLocked = false;
			isAutGenKMOptionBusy = false;
		}
		else if(resultCode != ListActivity.RESULT_OK)
		{
			isMenuLocked = false;
			isAutGenKMOptionBusy = false;
		}
		else
		{
			HandlePositiveActivityResult(requestCode, data);
		}
	}

	/**
	 * Handles OK results only. The cases that change server data ask for a remote refresh
	 * afterwards, and the remark cases continue through AddRemarkToRegistrationTask.
	 */
	private void HandlePositiveActivityResult(int requestCode, Intent data)
	{
		switch(requestCode)
		{
		case ACTIVITY_STARTKM:
			HandleStartKMResult();
			break;

		case ACTIVITY_ADDAPPOINTMENT:
			// onActivityResult runs before onResume, so when refreshOnReturn is set the full
			// refresh in onResume follows anyway. The toast and the forced refresh are then
			// skipped.
			if(!refreshOnReturn)
				HandleAddAppointmentResult(data);
			break;

		case ACTIVITY_ADDREMARK:
		// ACTIVITY_ADDREMARKANDSTARTKM means the kilometre popup should follow once the remark is
		// saved.
		case ACTIVITY_ADDREMARKANDSTARTKM:
			ExtractIntentAndAddRemark(data, requestCode == ACTIVITY_ADDREMARKANDSTARTKM);
			break;
			
		case ACTIVITY_OFFERAPPOINTMENT:
			RefreshDayView();
			break;
			
		case ACTIVITY_APPOINTMENTINFO:
			RefreshDayView();
			break;
			
		case ACTIVITY_STATUSOFFER:
			showMessage(getString(R.string.toa_cancel_succes));
			RefreshDayView();
			break;
			
		case ACTIVITY_GENERATEKMREGISTRATIONS:
			// When RefreshDayView returns true, the kilometre lock stays until the refresh reply
			// arrives; otherwise it is released at once.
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

	/**
	 * Saves the remark from the popup in the background. A missing "internalItemId" extra gives
	 * -1, and without extras nothing happens.
	 */
	private void ExtractIntentAndAddRemark(Intent data, boolean continueAfterComplete)
	{		
		if (data.getExtras() == null)
			return;

		long internalItemID = data.getExtras().getLong("internalItemId", -1);
		String remark = data.getExtras().getString("remark");
		new AddRemarkToRegistrationTask(this, internalItemID, remark, continueAfterComplete).execute();			
	}
	
	/**
	 * The icon shows whether a kilometre registration is still running for the current contract:
	 * the stop wheel when one is running, the play wheel otherwise.
	 */
	private void HandleStartKMResult()
	{
		if (ExpenseAdapter.getCurrentKM(this, ((Global) getApplicationContext()).getEmployee().getCurrentContract().getID()) != null)
			((ImageButton) findViewById(R.id.buttonKMRegAction)).setImageResource(R.drawable.wheel_stop);
		else
			((ImageButton) findViewById(R.id.buttonKMRegAction)).setImageResource(R.drawable.wheel_play);

	}
	
	/**
	 * The toast tells whether the appointment was planned for someone else ("forOther").
	 * "forceRefresh" additionally asks SyncService for new data.
	 */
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
	
	/**
	 * Local reload only: UpdateAppointmentsTask reads the local adapters for currentDate and the
	 * current view. A non-blank errorString is shown as a toast once the list is updated.
	 */
	private void updateAppointments() { updateAppointments(null); }
	private void updateAppointments(String errorString)
	{
		new UpdateAppointmentsTask(this, false, employeeContractID, user_id, currentDate, errorString).execute();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View source, ContextMenu.ContextMenuInfo menuInfo) {
		// Type 1 builds the form-choice menu opened by PdfStart. The else branch builds the
		// per-item menu, whose entries depend on item type, status, lock state and rights, with
		// the third add argument setting the order.
		if(contextMenuType == 1) {
			super.onCreateContextMenu(menu, source, menuInfo);
			menu.setHeaderTitle(R.string.attachments_form_in_flow_select_file);
			// Entries that are already present are not added again.
			if(menu.size() != 0)
				return;
			
			// Form i gets id i+100, which onContextItemSelected decodes back to an index into
			// formsList.
			for(int i = 0; i < formsList.size(); i++){
				FormInFlowViewModel form = formsList.get(i);
				menu.add(0, i + 100, i, form.GetTitle());
			}
		} else {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			DayItem item = (DayItem) getListAdapter().getItem(info.position);
			
			int itemType = item.getDayitemType();
			// Type 99 rows are separators and get no menu.
			if(itemType == 99)
				return;

			// Nullable references kept with the item by UpdateAppointmentsTask. rec supplies the
			// id that ScanBarCode later sends.
			final Appointment appointment = item.getAppointment();
			final Recorded rec = item.getRecorded();
			if(rec != null)
				internalItemId = rec.getInternalitem_id();
			else
				internalItemId = item.getInternalItemID();
			
	    	// Gates the entries that change the day; its starting value is the shown day's lock
	    	// state.
	    	boolean isLockedActionAllowed = dayIsNotLocked;
	    	if(dayIsNotLocked && item.getRecorded_start() != null && !item.getRecorded_start().equals(DateTime.MinDate())){
	    		    		
	    		if(!dayIsNotLocked && DateTime.SameDate(currentDate, item.getRecorded_start()))
	    			isLockedActionAllowed = ChartStatusAdapter.dayIsNotLocked(item.getRecorded_start(), employeeContractID, 1, frmDay.this);
	    		if(!isLockedActionAllowed && item.getRecorded_end() != null && !item.getRecorded_end().equals(DateTime.MinDate()) && !DateTime.SameDate(currentDate, item.getRecorded_end()) && !DateTime.SameDate(item.getRecorded_start(), item.getRecorded_end()))
	    			isLockedActionAllowed = ChartStatusAdapter.dayIsNotLocked(item.getRecorded_end(), employeeContractID, 1, frmDay.this);
	    		
	    	}

	    	// client_id holds getAppointmenttype_id(), the value that the ResourceTypeAdapter
	    	// checks below classify as client, location or office task.
	    	int client_id = item.getAppointmenttype_id();
			super.onCreateContextMenu(menu, source, menuInfo);
			menu.setHeaderTitle(StringUtils.IsNullOrWhiteSpace(item.getRow1()) ? getString(R.string.dayitem_worktime_title) : item.getRow1());
			
			// Notify is listed when showNotify is on, the item's action type has bit 1 set, and
			// nothing has been registered yet.
			if (showNotify && ((item.getActionType() & 1) == 1) && DateTime.IsNullOrMin(item.getRecorded_start())) {
				menu.add(0, CONTEXTMENU_NOTIFY, 0, R.string.notify_header);
	    	}
			
			// Information is listed only for type 1 rows; registrations are opened through the
			// registration entry below instead.
			if(itemType == 1){
				menu.add(0, CONTEXTMENU_OPENINFO, 1, R.string.context_openinfo);
	    	}
			
			if(!DateTime.IsNullOrMin(item.getRecorded_start()))
				menu.add(0, CONTEXTMENU_OPENREG, 2, R.string.context_openreg);

			if(item.CanContainCareInfo())
				menu.add(0, CONTEXTMENU_CAREINFO, 3, R.string.context_careinfo);
			
			if(item.CanContainNotes())
				menu.add(0, CONTEXTMENU_OPENNOTES, 4, R.string.context_notes);
			
			// Person information needs an appointment type that ResourceTypeAdapter counts as a
			// client.
			if(ResourceTypeAdapter.IsClient(client_id))
				menu.add(0, CONTEXTMENU_CLIENTINFO, 5, R.string.show_personinformation);
						
			//Offer actions
			
			if(DateTime.IsNullOrMin(item.getRecorded_start()) &&
					item.getAppointmentStatus() != null && item.getAppointmentStatus().getMnemonic().equals("OPN") &&
					isLockedActionAllowed && offerToaAllowed && !currentDate.before(DateTime.CurrentDate()) &&
					ResourceTypeAdapter.IsClient(client_id) && !AgendaUtils.IsEventAppointment(appointment) && !AgendaUtils.IsLTPAppointment(appointment))
				menu.add(0, CONTEXTMENU_TOA_OFFER, 7, R.string.context_offer);
			
			// Accept / reject TOA
			
			if ((item.getValidType() & 8) == 8)
			{
				// Accepting an incoming offer (valid type bit 8) needs a date that is not in the
				// past, the accept right and an unlocked day. Rejecting is always listed for such
				// items.
				if (!currentDate.before(DateTime.CurrentDate()) && acceptToaAllowed && isLockedActionAllowed)
					menu.add(0, CONTEXTMENU_TOA_ACCEPT, 8, R.string.toa_offer_set_accept);
				menu.add(0, CONTEXTMENU_TOA_REJECT, 9, R.string.toa_offer_set_reject);
			}
			
			// Withdraw TOA 
			
			else if (item.getAppointmentStatus().getMnemonic().equals("TOA"))
			{
				// An outgoing offer in TOA status can be withdrawn, or its status can be viewed.
				menu.add(0, CONTEXTMENU_TOA_CANCEL, 10, R.string.toa_offer_set_withdraw);
				menu.add(0, CONTEXTMENU_TOA_STATUS, 11, R.string.toa_offer_status);
			}
			
			// A started undefined registration can be turned into a real one through frmDayAdd.
			if(item.IsUndefinedStarted())
				menu.add(0, CONTEXTMENU_DEFINE, 20, R.string.empty_registration_define_context);
			
			// Removal is listed for started items of types 1, 4, 5, 6 and 12 when the day allows
			// changes. Undefined registrations can be removed even on a locked day.
			if( !DateTime.IsNullOrMin(item.getRecorded_start()) &&
					(itemType == 4 || itemType == 5 || itemType == 12 ||
					itemType == 6 || itemType == 1) && (isLockedActionAllowed || item.IsUndefined()))
				menu.add(0, CONTEXTMENU_REMOVEREG, 22, (itemType == 1 ? R.string.context_delete_registration_app : R.string.context_delete_registration));
			
			if(itemType == 1 && ResourceTypeAdapter.IsOfficeTask(item.getAppointmenttype_id()) && AgendaUtils.IsEventAppointment(appointment))
				menu.add(0, CONTEXTMENU_OPENEVENT, 22, R.string.event_planning_header_tab);
			
			// Planning and deleting appointments need a live connection. Delete also needs an
			// open, unregistered appointment created by this contract.
			if(itemType == 1 && planAppointmentAllowed &&
					((Global) getApplicationContext()).getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED)
			{
				menu.add(0, CONTEXTMENU_ADDAPPOINTMENT, 24, R.string.add_header_appointment);

				if(DateTime.IsNullOrMin(item.getRecorded_start()) &&
						item.getCreatedBy() == employeeContractID && item.getAppointmentStatus().getMnemonic().equals("OPN") &&
						(planAppointmentAllowed || (canDeleteClientAppointment && ResourceTypeAdapter.IsClient(client_id))))
					menu.add(0, CONTEXTMENU_DELETEAPPOINTMENT, 26, R.string.planappointment_delete_appointment);
			}
					
			// Clients and locations can be navigated to. onContextItemSelected uses coordinates
			// when they are known and otherwise passes the address rows.
			if(ResourceTypeAdapter.IsClient(client_id) || ResourceTypeAdapter.IsLocation(client_id))
				menu.add(0, CONTEXTMENU_OPENMAPS, 28, R.string.show_map);
			
			// Barcode scanning applies to started, defined registrations that are not work time,
			// on an unlocked day.
			if(BarcodeHelper.BarcodeScanningEnabled() && !DateTime.IsNullOrMin(item.getRecorded_start()) && !item.IsUndefined() && !item.IsWorkTime() && isLockedActionAllowed)
				menu.add(0, MENU_SCAN_BARCODE, 19, R.string.Reg_Menu_Scan_Barcode);
				
			//Appointment in flow actions
			if(item.getDayitemType() == 1 && item.getAppointmentStatus().getMnemonic().equals("IN") && !item.isAppointmentBarcodeShouldShowInFlow() && !item.shouldShowFormInFlow()) {
				// A running appointment (status IN) gets a plain stop entry only when neither
				// barcode flow nor form flow takes over its action button.
				menu.add(0, MENU_STOP_REGISTRATION, 19, R.string.context_stop_registration);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		if (itemId >= 100) {
			int childNr = item.getItemId() - 100;
			FormInFlowViewModel selectedForm = null;
			if (formsList != null && formsList.size() > childNr) {
				selectedForm = formsList.get(childNr);
				OpenSelectedForm(selectedAppointment, selectedClientId, selectedForm);
			}
			return true;
		}

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final Adapter adapter = this.getListAdapter();
		final DayItem dayitem = (DayItem) adapter.getItem(info.position);

		int itemID = item.getItemId();

		// Some actions are only allowed when the day(s) of the registration are not locked.
		Boolean dayIsValid = dayIsNotLocked;
		// dayIsValid narrows the shown day's state. A registration starting on another day checks
		// that start day, and an end on a third day checks the end day, with the later check
		// replacing the earlier result. Example: start on the shown day and end the next day, so
		// only the next day's lock decides.
		if (dayIsValid) {
			if (dayitem.getRecorded_start() != null && !dayitem.getRecorded_start().equals(DateTime.MinDate())) {
				if (!DateTime.SameDate(currentDate, dayitem.getRecorded_start())) {
					int contactypeId = 1;
					dayIsValid = ChartStatusAdapter.dayIsNotLocked(dayitem.getRecorded_start(), employeeContractID, contactypeId, this);
				}
				if (dayitem.getRecorded_end() != null && !dayitem.getRecorded_end().equals(DateTime.MinDate())) {
					if (!(DateTime.SameDate(currentDate, dayitem.getRecorded_end())) && !(DateTime.SameDate(dayitem.getRecorded_start(), dayitem.getRecorded_end()))) {
						int contactypeId = 1;
						dayIsValid = ChartStatusAdapter.dayIsNotLocked(dayitem.getRecorded_end(), employeeContractID, contactypeId, this);
					}
				}
			}
		}
		
		switch(itemID)
		{
			case CONTEXTMENU_OPENINFO: // appointment information
				Intent information = new Intent(frmDay.this, frmAppointmentInfo.class);
				information.putExtra("isAppointment", dayitem.IsAppointment());
				information.putExtra("internalitem_id", dayitem.getInternalItemID());
				information.putExtra("resourcetype", dayitem.getAppointmenttype_id());
				information.putExtra("type_id", dayitem.getDayitemType());
				information.putExtra("RegistrationAllowed", dayitem.IsRegistrationAllowed());
				information.putExtra("date", currentDate);
				information.putExtra("ClientName", dayitem.getRow1());
				information.putExtra("CurrentTab", "Information");
				startActivityForResult(information, ACTIVITY_APPOINTMENTINFO);
				break;
			case CONTEXTMENU_OPENREG: // registration
				Intent registration = new Intent(frmDay.this, frmAppointmentInfo.class);
				registration.putExtra("isAppointment", dayitem.IsAppointment());
				registration.putExtra("internalitem_id", dayitem.getInternalItemID());
				registration.putExtra("resourcetype", dayitem.getAppointmenttype_id());
				registration.putExtra("type_id", dayitem.getDayitemType());
				registration.putExtra("RegistrationAllowed", dayitem.IsRegistrationAllowed());
				registration.putExtra("date", currentDate);
				registration.putExtra("ClientName", dayitem.getRow1());
				registration.putExtra("CurrentTab", "Registration");
				startActivityForResult(registration, ACTIVITY_APPOINTMENTINFO);
				break;
			case CONTEXTMENU_TOA_OFFER: // offer toa to an employee or to the planner
				// Offering needs an unlocked day. With the employee right, a picker screen opens;
				// otherwise a yes/no dialog offers the appointment to the planner.
				if(dayIsValid) {
					if(offerToaAllowedToEmployee) {
						Intent OfferToEmployee = new Intent(frmDay.this, frmToaOfferEmployee.class);
						OfferToEmployee.putExtra("internalItemID", dayitem.getInternalItemID());
						OfferToEmployee.putExtra("date", currentDate);
						startActivityForResult(OfferToEmployee, ACTIVITY_OFFERAPPOINTMENT);
					} else {
						AlertDialog.Builder toaBuilder = new AlertDialog.Builder(this);
						toaBuilder.setMessage(getString(R.string.toa_offer_planner))
						.setCancelable(true)
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								new ASyncOfferToPlannerTask(frmDay.this, dayitem.getInternalItemID(), employeeContractID).execute();
							}
						}
								)
								.setNegativeButton(getString(R.string.no),
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
						AlertDialog toaAlert = toaBuilder.create();
						toaAlert.show();
					}
				}
				break;
			case CONTEXTMENU_TOA_REJECT: // reject toa
				// Rejecting runs without the dayIsValid check that accepting and withdrawing
				// apply.
				new ASyncRejectTOATask(this, dayitem.getInternalItemID(), employeeContractID).execute();
				break;
			case CONTEXTMENU_TOA_ACCEPT: // accept toa
				if(dayIsValid) {
					final ASyncAcceptTOATask task = new ASyncAcceptTOATask(this, dayitem.getInternalItemID(), employeeContractID);
					task.execute();
				}
				break;
			case CONTEXTMENU_TOA_CANCEL: // cancel toa
				if(dayIsValid) {
					final ASyncCancelTOATask task = new ASyncCancelTOATask(this, dayitem.getInternalItemID(), employeeContractID);
					task.execute();
				}

				break;
			case CONTEXTMENU_TOA_STATUS: // status of toa
				Intent toaStatus = new Intent(frmDay.this, frmToaStatus.class);
				toaStatus.putExtra("internalItemID", dayitem.getInternalItemID());
				startActivityForResult(toaStatus, ACTIVITY_STATUSOFFER);
				break;
			case CONTEXTMENU_REMOVEREG: // delete registration
				// Undefined registrations can be removed even when the day checks fail.
				if (dayIsValid || dayitem.IsUndefined()) {
					showRemoveRegistrationDialog(dayitem);
				}
				break;
			case CONTEXTMENU_OPENMAPS: // Navigate: Start the navigation Application
				GeoCoordinates destination = null;
				// A longitude of 0 counts as no coordinates, which leaves NavigationUtils with
				// only the two address rows.
				if (dayitem.getLongitude() != 0) {
					destination = new GeoCoordinates(dayitem.getLongitude(), dayitem.getLatitude());
				}
				NavigationUtils.NavigateTo(frmDay.this, destination, dayitem.getRow2(), dayitem.getRow3());
				break;
			case CONTEXTMENU_CLIENTINFO: // personal info
				Intent appointmentInfo = new Intent(frmDay.this, frmAppointmentInfo.class);
				appointmentInfo.putExtra("isAppointment", dayitem.IsAppointment());
				appointmentInfo.putExtra("internalitem_id", dayitem.getInternalItemID());
				appointmentInfo.putExtra("resourcetype", dayitem.getAppointmenttype_id());
				appointmentInfo.putExtra("type_id", dayitem.getDayitemType());
				appointmentInfo.putExtra("RegistrationAllowed", dayitem.IsRegistrationAllowed());
				appointmentInfo.putExtra("date", currentDate);
				appointmentInfo.putExtra("ClientName", dayitem.getRow1());
				appointmentInfo.putExtra("CurrentTab", "PersonalInfo");
				startActivityForResult(appointmentInfo, ACTIVITY_APPOINTMENTINFO);
				break;
			case CONTEXTMENU_OPENNOTES: // notes
				Intent registerAppointment = new Intent(frmDay.this, frmAppointmentInfo.class);
				registerAppointment.putExtra("isAppointment", dayitem.IsAppointment());
				registerAppointment.putExtra("internalitem_id", dayitem.getInternalItemID());
				registerAppointment.putExtra("resourcetype", dayitem.getAppointmenttype_id());
				registerAppointment.putExtra("type_id", dayitem.getDayitemType());
				registerAppointment.putExtra("RegistrationAllowed", dayitem.IsRegistrationAllowed());
				registerAppointment.putExtra("date", currentDate);	
				registerAppointment.putExtra("ClientName", dayitem.getRow1());
				registerAppointment.putExtra("CurrentTab", "Notes");
				startActivityForResult(registerAppointment, ACTIVITY_APPOINTMENTINFO);

				break;
			case CONTEXTMENU_CAREINFO: // careInfo
				Intent careInfo = new Intent(frmDay.this, frmAppointmentInfo.class);
				careInfo.putExtra("isAppointment", dayitem.IsAppointment());
				careInfo.putExtra("internalitem_id", dayitem.getInternalItemID());
				careInfo.putExtra("resourcetype", dayitem.getAppointmenttype_id());
				careInfo.putExtra("type_id", dayitem.getDayitemType());
				careInfo.putExtra("RegistrationAllowed", dayitem.IsRegistrationAllowed());
				careInfo.putExtra("date", currentDate);
				careInfo.putExtra("ClientName", dayitem.getRow1());
				careInfo.putExtra("CurrentTab", "CareInfo");
				startActivityForResult(careInfo, ACTIVITY_APPOINTMENTINFO);
				break;
			case CONTEXTMENU_DEFINE: //Create a new activity registration
				Intent RegUndefined = new Intent(frmDay.this, frmDayAdd.class);
				RegUndefined.putExtra("internalItemID", dayitem.getInternalItemID());
				RegUndefined.putExtra("isUndefined", 1);
				startActivity(RegUndefined);
				break;
			case CONTEXTMENU_ADDAPPOINTMENT: // Create new registration linked to this one
				Intent CreateLinkedReg = new Intent(frmDay.this, frmDayAdd.class);
				CreateLinkedReg.putExtra("isReg", 0);
				CreateLinkedReg.putExtra("current_date", currentDate);
				CreateLinkedReg.putExtra("origApp", dayitem.getInternalItemID());
				// The new appointment is linked to this one through "origApp"; its result is
				// handled as ACTIVITY_ADDAPPOINTMENT.
				startActivityForResult(CreateLinkedReg, ACTIVITY_ADDAPPOINTMENT);
				break;
			case CONTEXTMENU_DELETEAPPOINTMENT: // Remove Appointment
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.planappointment_delete_confirm))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The delete runs only after the user confirms.
						new AsyncDeleteAppointmentTask(frmDay.this, dayitem.getInternalItemID(), employeeContractID).execute();}
				}
						)
						.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {}});
				builder.setTitle(R.string.note_delete);
				AlertDialog alert = builder.create();
				alert.show();	
				break;
			case CONTEXTMENU_NOTIFY: // Notify
				Intent OfferToPlanner = new Intent(frmDay.this, frmNotify.class);
				OfferToPlanner.putExtra("internalItemID", dayitem.getInternalItemID());
				startActivity(OfferToPlanner);
				break;

			case CONTEXTMENU_OPENEVENT :
				Intent eventInfo = new Intent(frmDay.this, frmAppointmentInfo.class);
				eventInfo.putExtra("isAppointment", dayitem.IsAppointment());
				eventInfo.putExtra("internalitem_id", dayitem.getInternalItemID());
				eventInfo.putExtra("resourcetype", dayitem.getAppointmenttype_id());
				eventInfo.putExtra("type_id", dayitem.getDayitemType());
				eventInfo.putExtra("RegistrationAllowed", dayitem.IsRegistrationAllowed());
				eventInfo.putExtra("date", currentDate);
				eventInfo.putExtra("ClientName", dayitem.getRow1());
				eventInfo.putExtra("CurrentTab", "EventInfo");
				startActivityForResult(eventInfo, ACTIVITY_APPOINTMENTINFO);
				break;
			case MENU_SCAN_BARCODE: // Bar code scan
				ScanBarCode(dayitem);
				break;
			case MENU_STOP_REGISTRATION:
				// The stop runs on the UI thread here, and the list is reloaded right after. A
				// kilometre or remark popup started by StopAppointment comes on top of that.
				StopAppointment(dayitem);
				updateAppointments();
				break;
		}

		return true;
	}

	private void ScanBarCode(DayItem dayItem)
	{
		Intent intent = new Intent(this, frmScannedBarcodeTypes.class);
		intent.putExtra("employeecontract_id", employeeContractID);
		long internalrecordedID = GetInternalRecordedId(dayItem);
		intent.putExtra("internalrecorded_id", internalrecordedID);
		intent.putExtra("recorded_id", GetRecordedId(internalrecordedID));
		intent.putExtra("internalItemId", internalItemId);
		startActivityForResult(intent, ACTIVITY_SCANBARCODE);
	}

	private void DownloadAttachment(Attachment attachment) {
		// Without permission, the attachment is parked in attachmentToDownload while
		// HasDownloadAccess (which may request the permission with code 1) runs, and
		// onRequestPermissionsResult then downloads it. With access, an earlier denial only shows
		// a message.
		if(!HasDownloadAccess()) {
			attachmentToDownload = attachment;
		} else {
			if (HasDeniedAccess()) {
				showMessage(getString(R.string.permission_external_storage));
			} else {
				ScheduleDownload(attachment);
			}
		}
	}

	private void ScheduleDownload(Attachment attachment)
	{
		if (attachment == null) {
			return;
		}

		try {
			JSONObject jsonObj = new JSONObject(
					"{\"AttachmentID\": \"" + attachment.getIdentifier().toString() + "\", \"Extension\": \"" + attachment.getExtension() + "\"}");

			Collection<JSONObject> attachMents = new ArrayList<JSONObject>();

			attachMents.add(jsonObj);

			JSONArray attachmentsArray = new JSONArray(attachMents);
			new Thread(new AutomaticDownloader(attachmentsArray)).start();

			showMessage(getString(R.string.attachments_form_in_flow_download_started));
		} catch (Exception ignored) { }

		this.attachmentToDownload = null;
	}

	private boolean HasDownloadAccess()
	{
		return PermissionUtils.HasAccessIfNotRequestAccess(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 
				1, 
				getString(R.string.permission_external_storage));
	}

	private boolean HasDeniedAccess()
	{
		return PermissionUtils.HasPreviouslyDeniedAccess(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		if(requestCode == 1) {
			if(grantResults.length > 0 && PermissionUtils.AllPermissionsGranted(grantResults)) {
				AttachmentUtils.CheckAttachmentDirectories();

				if (attachmentToDownload != null) {
					ScheduleDownload(attachmentToDownload);
				}
			} else {
				showMessage(getString(R.string.permission_external_storage));
			}
		}
	}

	private void PdfStart(Appointment appointment, int clienId, View anchorView) {
		// Resumes a form that is already being worked on. Otherwise it opens the only offered form
		// directly, or, when there are several, shows a context menu on the tapped button so the
		// user picks one. When nothing is offered, nothing happens.
		InternalFormModel returningForm = FormsInFlowHelper.GetCurrentWorkingForm(appointment.getInternalitem_id(), appointment.getAppointment_id());
		if(returningForm != null) {
			OpenDynamicForm(appointment, returningForm);
			return;
		}

		List<FormInFlowViewModel> formsInFlow = FormsInFlowHelper.GetFormsInFlowOptions(appointment.getInternalitem_id());
		if(formsInFlow == null) {
			return;
		}

		final int amountOfItems = formsInFlow.size();
		if(amountOfItems == 0) {
			return;
		}
		else if(amountOfItems == 1) {
			FormInFlowViewModel first = formsInFlow.get(0);
			OpenSelectedForm(appointment, clienId, first);
		} else {
			// Let the user choose the form through a context menu
			registerForContextMenu(anchorView);
			// These fields stay set after the menu closes, because the choice arrives later in
			// onContextItemSelected.
			formsList = formsInFlow;
			selectedAppointment = appointment;
			selectedClientId = clienId;
			contextMenuType = 1;

			// openContextMenu builds the menu synchronously through onCreateContextMenu, so
			// contextMenuType can be reset and the view unregistered right after it.
			openContextMenu(anchorView);

			contextMenuType = 0;
			unregisterForContextMenu(anchorView);
		}
	}

	private void OpenSelectedForm(Appointment appointment, int clienId, FormInFlowViewModel formToOpen)
	{
		if(formToOpen.Attachment != null) {
			OpenPdfForm(appointment, clienId, formToOpen.Attachment);
		} else if(formToOpen.Form != null) {
			OpenDynamicForm(appointment, formToOpen.Form);
		}
	}

	private void OpenPdfForm(Appointment appointment, int clientId, Attachment attachmentToOpen)
	{
		if (!attachmentToOpen.HasDownload()) {
			DownloadAttachment(attachmentToOpen);
			return;
		}

		if (!EnsureFileExistsOtherwiseQueue(attachmentToOpen)) {
			return;
		}

		// Show a blocking dialog while the form is being opened.
		this.pdfLoadingDialog = new ProgressDialog(this);
		this.pdfLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		this.pdfLoadingDialog.setMessage(getResources().getString(R.string.attachments_form_open_form));
		this.pdfLoadingDialog.setTitle(R.string.process_moment);
		this.pdfLoadingDialog.setIndeterminate(true);
		this.pdfLoadingDialog.show();

		startActivityForResult(PdfHelper.MakeIntent(this, attachmentToOpen, appointment, clientId), ACTIVITY_PDF);
	}

	private void OpenDynamicForm(Appointment appointment, InternalFormModel formToOpen)
	{
		if(appointment != null && formToOpen != null) {
			Intent dynamicFormIntent = new Intent(this, FormsView.class);

			dynamicFormIntent.putExtra("formId", formToOpen.getId().toString());
			dynamicFormIntent.putExtra("formName", formToOpen.getName());
			dynamicFormIntent.putExtra("readonly", false);
			dynamicFormIntent.putExtra("internalAppointmentId", appointment.getInternalitem_id());
			dynamicFormIntent.putExtra("date", currentDate);

			startActivity(dynamicFormIntent);
		}
	}

	private boolean EnsureFileExistsOtherwiseQueue(Attachment attachment)
	{
		if(!AttachmentUtils.FileExistsAndNotEmpty(attachment)) {
			AttachmentAdapter.UpdateDownloadStatus(attachment.getInternalIdentifier(), 0);
			DownloadAttachment(attachment);
			return false;
		}

		return true;
	}

	private int GetRecordedId(long internalRecordedId)
	{
		Recorded recorded = RecordedAdapter.getRecorded(this, internalRecordedId);
		if(recorded == null) {
			return 0;
		}
		return recorded.getRecorded_id();
	}

	private long GetInternalRecordedId(DayItem dayItem)
	{
		if(dayItem.IsAppointment()) {
			Appointment appointment = AppointmentAdapter.getAppointment(this, dayItem.getInternalItemID());
			if(appointment == null || appointment.getAppointmentResources() == null || appointment.getAppointmentResources().size() == 0) {
				return 0;
			}

			AppointmentResource firstResource = appointment.getAppointmentResources().get(0);
			if(firstResource.getRecorded() == null) {
				return 0;
			}
			return firstResource.getRecorded().getInternalitem_id();
		} else {
			return dayItem.getInternalItemID();			
		}
	}

	private void executeResetForm(Appointment appointment, Attachment attachment)
	{
		File currentWorkingFile = new File(PdfAttachmentAdapter.getFullWorkingFileNameFor(appointment, attachment));
		if(currentWorkingFile.exists()) {
			currentWorkingFile.delete();
		}
	}

	private void RemoveRegistration(long internalItemID, int days) {
		// days carries the day-item type: 1 clears the appointment's registration, and any other
		// type deletes the recorded row. The outcome text is shown as a toast after the reload.
		boolean successfullyRemoved;
		if(days == 1) {
			successfullyRemoved = AppointmentAdapter.ClearRegistration(this, internalItemID);
		} else {
			successfullyRemoved = RecordedAdapter.deleteRecorded(this, internalItemID);
		}

		String head;
		if(successfullyRemoved) {
			head = getString(R.string.registration_removed);
		}
		else {
			head = getString(R.string.registration_cannot_remove);
		}

		updateAppointments(head);
	}

	private Menu CreateMenu(Menu menu) {
		// Shared by the options menu and the popup menu. Adding a registration needs an unlocked
		// day and rights; the kilometre pair needs support, settingC01 and an unlocked cost day;
		// hand-in appears for an unlocked day and recover for a locked but recoverable one.
		menu.clear();

		((Global) getApplicationContext()).getEmployee().getCurrentContract().getID();

		Boolean dayLocked = !dayIsNotLocked;
		Boolean dayLockedCosts = !dayIsNotLockedCosts;

		if (fold_out) {
			menu.add(0, MENU_FOLD, 0, R.string.menu_foldin).setIcon(R.drawable.arrow_up_green);
		} else {
			menu.add(0, MENU_FOLD, 0, R.string.menu_foldout).setIcon(R.drawable.arrow_down_blue);
		}
		if (!dayLocked && hasRegistrationRights) {
			menu.add(0, MENU_ADD_REG, 1, R.string.menu_add_reg).setIcon(R.drawable.add);
		}
		if (planAppointmentAllowed) {
			menu.add(0, MENU_ADD_APP, 1, R.string.menu_add_app).setIcon(R.drawable.add);
		}
		menu.add(0, MENU_REFRESH, 2, R.string.menu_refresh).setIcon(R.drawable.refresh);

		if(this.generateKMCostRegistrationsSupported && settingC01 && !dayLockedCosts){
			// Only one of the two kilometre entries appears: generate before anything was
			// generated for the day, revert afterwards.
			if (!hasGeneratedKMExpense) {
				menu.add(0, MENU_GENERATE_KM, 1, R.string.generatekm_optionmenu).setIcon(R.drawable.km_day);
			} else {
				menu.add(0, MENU_REVERT_GENERATED_KM, 1, R.string.generatekm_optionmenu_revert).setIcon(R.drawable.km_day_back);
			}
		}

		if (handinPerDayAllowed) {
			if (dayIsNotLocked) {
				menu.add(0, MENU_SUBMIT, 1, R.string.menu_handin).setIcon(R.drawable.submit);
			} else if (dayIsRecoverable) {
				menu.add(0, MENU_RECOVER, 1, R.string.menu_recover).setIcon(R.drawable.recover);
			}
		}
		return menu;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = !isMenuLocked;

		if (result) {
			menu.clear();
			CreateMenu(menu);
		}
		return result;
	}

	private void HideShowMenu() {
		// Devices that need an on-screen menu button get it wired to the popup, which respects
		// isMenuLocked. Otherwise the button is hidden and the message button moves to its place.
		if (MenuButtonHelper.NeedsMenuButton(this)) {
			View menuButton = findViewById(R.id.ButtonMenu);
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isMenuLocked) {
						ShowPopupMenuFromMenu(v);
					}
				}
			});
		} else {
			findViewById(R.id.ButtonMenu).setVisibility(View.GONE);
			MenuButtonHelper.AlignRightButton(findViewById(R.id.ButtonMessage));
		}
	}

	private void ShowPopupMenuFromMenu(View view) {
		// Popup selections go through onOptionsItemSelected, so both menus share one handler.
		PopupMenu popup = new PopupMenu(this, view);

		CreateMenu(popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		popup.show();
	}

	private boolean TryLockAutGenKMOption() {
		// Check-and-set under autGenKMOptionLock: the first caller gets true and sets the busy
		// flag, and later callers get false until a flow end clears it.
		synchronized (this.autGenKMOptionLock) {
			if(this.isAutGenKMOptionBusy){
				return false;
			} else {
				this.isAutGenKMOptionBusy = true;
				return true;
			}				
		}
	}

    /**
     * Every outcome ends in HandleRevertFinished. A cancel passes the task's exception as the
     * error.
     */
    private class RevertGeneratedKMResultHandler implements ITaskListener<Boolean>
    {
        public void Completed(Task<Boolean> task, Boolean taskResult)
        {
            HandleRevertFinished(null);
        }

        public void Faulted(Task<Boolean> task, Exception ex)
        {
            HandleRevertFinished(ex);
        }

        public void Canceled(Task<Boolean> task)
        {
            HandleRevertFinished(task.GetException());
        }
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // submit 1 hands the day in and 0 recovers it. run(), editChartStatus,
            // showErrorMessage and DataHandler read it to choose texts and the stored day state.
            case MENU_SUBMIT:
                // action handin...
                submit = 1;
                editChartStatusThreaded();
                break;

            case MENU_RECOVER:
                // action submit-undo...
                submit = 0;
                editChartStatusThreaded();
                break;

            case MENU_FOLD:
                // action fold...
                fold_out = !fold_out;
                // Every item gets the same collapsed state, and getView shows or hides each row's
                // expand area from it.
                for (DayItem dayItem : dayitems)
                {
                    dayItem.setCollapsed(!fold_out);
                }
                adap.notifyDataSetChanged();
                break;

            case MENU_REFRESH:
                // action r...
                RefreshDayView();
                break;

            case MENU_ADD_REG:
                // action reg...
                Intent newIntentRecorde = new Intent(this, frmDayAdd.class);
                newIntentRecorde.putExtra("isReg", 1);
                newIntentRecorde.putExtra("current_date", currentDate);
                startActivity(newIntentRecorde);
                break;

            case MENU_ADD_APP:
                // action plan...
                Intent newIntentAppointment = new Intent(this, frmDayAdd.class);
                newIntentAppointment.putExtra("isReg", 0);
                newIntentAppointment.putExtra("current_date", currentDate);
                startActivityForResult(newIntentAppointment, ACTIVITY_ADDAPPOINTMENT);
                break;

            case MENU_GENERATE_KM:
                // Only one kilometre generation can be in progress. The menu stays locked until
                // the validation fails, or until the wizard's result and the following refresh
                // reply arrive.
                if (TryLockAutGenKMOption())
                {
                    isMenuLocked = true;
                    ShowProcessMomentDialog();
                    generateKMRegistrationManager.ValidateCanGenerateAsync(employeeContractID, currentDate,
                            new ValidateCanGenerateHandler());
                }
                break;

            case MENU_REVERT_GENERATED_KM:
                ShowConfirmRevertGeneratedKM();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void editChartStatusThreaded()
    {
      if (!checkLocalConflicts())
      {
        ShowProgress();
        Thread a_thread = new Thread(this);
        current_action = ACTION_EDITCHART;
        this.handler = new DataHandler(new WeakReference<frmDay>(this), pd);
        a_thread.setName("ACTION_EDITCHART");
        a_thread.start();
      }

    }

    private void ShowConfirmRevertGeneratedKM()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.generatekm_popupheader_confirm_revert);
        builder.setMessage(R.string.generatekm_popup_confirm_revert);

        DetachableClickListener clickListener = DetachableClickListener.wrap("ShowConfirmRevertGeneratedKM",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        RevertGeneratedKM();
                    }
                });

        builder.setPositiveButton(R.string.yes, clickListener);
        builder.setNegativeButton(R.string.no, null);
        revertGeneratedKMDialog = builder.create();
        revertGeneratedKMDialog.show();
        clickListener.clearOnDetach(revertGeneratedKMDialog);
    }

    private void RevertGeneratedKM()
    {
        ShowRevertingDialog();
        generateKMRegistrationManager.RevertGeneratedKMRegistrationsAsync(employeeContractID, currentDate,
                new RevertGeneratedKMResultHandler());
    }

    private Boolean checkLocalConflicts()
    {
      Boolean result = true;
      if (submit == 1)
      {
        // multiday submit

        chartDates = new ArrayList<Date>();
        chartDates.add(currentDate);

        if (UndefinedRecordedAdapter.hasUndefinedRegistration(this, employeeContractID, chartDates))
        {
          if (chartDates.size() > 1)
          {
            alertMessage = getString(R.string.empty_registration_submit_open_multiple);
          }
          else
          {
            alertMessage = getString(R.string.empty_registration_submit_open_single);
          }
          showAlert(getString(R.string.menu_handin));
          return result;
        }

        if (settingC21 == 1 && ExpenseAdapter.hasOpenKMRegistration(this, employeeContractID, chartDates))
        {
          if (chartDates.size() > 1)
          {
            alertMessage = getString(R.string.km_registration_submit_open_multiple);
          }
          else
          {
            alertMessage = getString(R.string.km_registration_submit_open_single);
          }
          showAlert(getString(R.string.menu_handin));
          return result;
        }
      }
      return false;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are dropped, then references to the adapter and dialogs. The shared list is
        // cleared only after super.onDestroy.
        UnregisterWatchers();

        adap = null;
        dialogRemoveRegistration = null;
        dialogDefineRegistration = null;
        processMomentDialog = null;
        revertingDialog = null;
        agendaRefreshProgressDialog = null;
        agendaRefreshAlertDialog = null;
        revertGeneratedKMDialog = null;

        super.onDestroy();

        dayitems = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Global global = (Global) this.getApplicationContext();
        if (global == null || global.getEmployee() == null)
        {
            LogUtils.LogWtf("onRestoreInstanceState global = NULL or employee = NULL");
            finish();
        }
        else
        {
            ReadSuppliedBundle(savedInstanceState);
        }
    }

    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        SaveSuppliedState(savedInstanceState);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        handleRegisterMessageCounter(true);

        if (onModuleOpenRefresh || refreshOnReturn)
        {
            new InitializeTask(this).execute();

            onModuleOpenRefresh = false;
            refreshOnReturn = false;
        }
        else
        {
            try
            {
                if (agendaRefreshProgressDialog != null)
                {
                    agendaRefreshProgressDialog.dismiss();
                }
            }
            catch (Exception ignored)
            {
            }

            updateAppointments();
        }

        RegisterWatchers();

        if (messageCountTracker != null)
        {
            messageCountTracker.getLocalCount((Global) getApplicationContext(), employeeContractID);
        }

        TextView breadCrumb = (TextView) findViewById(R.id.breadCrumb);
        breadCrumb.setText(getResources().getString(R.string.menu_bs_agenda_my) + " " +
                getResources().getString(R.string.breadcrumb_agenda) + ": " + DateTime.FormatPrint(currentDate));
        updateCalendarText(currentDate);

        super.onResume();
    }


    private void LoadConfigData()
    {
        ConfigAdapter adapter = new ConfigAdapter();

        showKM = !StringUtils.IsNullOrWhiteSpace(adapter.getConfigurationValue("A61"));
        autoKM = adapter.getConfigurationValueBoolean("A62");
        // Hand-in per day is allowed unless C3, trimmed, is "H".
        handinPerDayAllowed = !adapter.getConfigurationValue("C3").trim().equals("H");
        // Offering and accepting need both the user right and C73 to be true.
        offerToaAllowed = UserRightAdapter.hasUserRight(this, user_id, "20.2.1") && adapter.getConfigurationValueBoolean("C73");
        offerToaAllowedToEmployee = UserRightAdapter.hasUserRight(this, user_id, "20.2.1.1") && adapter.getConfigurationValueBoolean("C73");
        acceptToaAllowed = UserRightAdapter.hasUserRight(user_id, "20.2") && adapter.getConfigurationValueBoolean("C73");
        planAppointmentAllowed = UserRightAdapter.hasUserRight(user_id, "20.4");
        canDeleteClientAppointment = UserRightAdapter.hasUserRight(user_id, "20.6");
        showNotify = adapter.getConfigurationValueBoolean("C195");
        mustSign = adapter.getConfigurationValueBoolean("C85") && adapter.getConfigurationValueBoolean("C63");
        generateKMCostRegistrationsSupported = IsGenerateKMCostRegistrationsSupported();
        settingC01 = adapter.getConfigurationValueBoolean("C1");
        settingC63 = adapter.getConfigurationValueBoolean("C63");
        settingC21 = adapter.getConfigurationValueInt("C21");
    }

    private void loadVisiblePriorities()
    {
        if (visiblePriorities != null)
        {
            return;
        }

        ConfigAdapter adapter = new ConfigAdapter();
        String configCargoUserAppointmentTypes = adapter.getConfigurationValue("A16");

        if (configCargoUserAppointmentTypes == null)
        {
            configCargoUserAppointmentTypes = "1"; // default when not configured
        }
        String[] priorities = configCargoUserAppointmentTypes.split(",");
        int[] array = new int[priorities.length];
        for (int i = 0; i < priorities.length; i++)
        {
            try
            {
                // Unparsable entries leave 0, which the priority > 0 check never shows; for
                // example, "1, 3,x" gives [1, 3, 0].
                array[i] = Integer.parseInt(priorities[i].trim());
            }
            catch (NumberFormatException e)
            {
            }
        }

        visiblePriorities = array;
    }

    private boolean IsGenerateKMCostRegistrationsSupported()
    {
        ConfigAdapter adapter = new ConfigAdapter();
        boolean parametersExist = adapter.HasConfiguration("C108") && adapter.HasConfiguration("C105");
        if (parametersExist)
        {
            return adapter.getConfigurationValueBoolean("C105") & adapter.getConfigurationValueBoolean("C108");
        }

        return parametersExist;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        findViewById(R.id.ButtonPlanned).setSelected(currentview == VIEWAPPOINTMENTS);
        findViewById(R.id.ButtonRecorded).setSelected(currentview == VIEWREGISTRATIONS);
        updateCalendarText(currentDate);

        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateLocale(this);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Every context the activity gets is wrapped with the app's locale.
        super.attachBaseContext(LocaleUtils.updateLocale(newBase));
    }

    public String[] getProducts(DayItem item)
    {
        if (item.IsAppointment())
        {
            return AppointmentAdapter.getAppointmentProducts(getApplicationContext(), item.getInternalItemID());
        }
        return null;
    }

    public String formatProductsText(String[] items, boolean truncate)
    {
        if (items == null) return null;
        StringBuilder result = new StringBuilder();
        int maxIndex = truncate ? 4 : items.length;
        for (int i = 0; i < items.length && i <= maxIndex; i++)
        {
            if (truncate && result.length() + items[i].length() > 18)
            {
                result.append("...");
                break;
            }

            if (i != 0 && i < maxIndex)
            {
                result.append(truncate ? "|" : " | ");
            }
            if (i == maxIndex)
            {
                result.append("...");
            }
            else
            {
                result.append(items[i]);
            }
        }

        return result.toString();
    }

    @Override
    protected void onPause()
    {
        UnregisterWatchers();
        handleRegisterMessageCounter(false);
      if (agendaRefreshProgressDialog != null) agendaRefreshProgressDialog.dismiss();
      super.onPause();
    }

    @Override
    protected void onStop()
    {
        UnregisterWatchers();
        super.onStop();
    }

    @Override
    public void run()
    {

      if (current_action == ACTION_EDITCHART)
      {
          handler.sendEmptyMessage(1);
          if (submit == 1)
              handler.sendEmptyMessage(11);
          else
              handler.sendEmptyMessage(13);
          data_result = (editChartStatus() ? DATA_SUCCESS : DATA_FAILED);

          message = "ACTION_DONE";
          handler.sendEmptyMessage(0);
      }

    }

    private Boolean editChartStatus()
    {
        List<ChartStatusEditResult> result;

        chartDates = new ArrayList<Date>();
        chartDates.add(currentDate);

        result = CommunicationFactory.getOnOffLineInstance((Global) getApplicationContext())
                .EditChartStatus(employeeContractID, chartDates, 1, submit);

        if (result != null && result.size() > 0)
        {
            result_code = result.get(result.size() - 1).getCode();
            result_message = result.get(result.size() - 1).getMessage();
            return true;
        }
        else
        {
            result_code = -1;
            result_message = -1;
            return false;
        }

    }

    private void showMessage(final String message)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(frmDay.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showAlert(String title)
    {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setMessage(alertMessage);
        if (!StringUtils.IsNullOrWhiteSpace(title))
        {
            alertBox.setTitle(title);
        }

        alertBox.setNeutralButton(R.string.ok, null);
        alertBox.show();
    }

    private void showErrorMessage(int code)
    {
        switch (code)
        {
            case 1:
                alertMessage = getResources().getString(R.string.result_error_empty_day);
                showAlert(getString(R.string.menu_handin));
                break;

            case 6: //empty period
                alertMessage = getResources().getString(R.string.result_error_empty_period);
                showAlert(getString(R.string.menu_handin));
                break;

            case 2:
                if (chartDates.size() > 1)
                {
                    alertMessage = getResources().getString(R.string.result_error_toa_multiple);
                }
                else
                {
                    alertMessage = getResources().getString(R.string.result_error_toa_single);
                }
                showAlert(getString(R.string.menu_handin));
                break;

            case 3:
                if (chartDates.size() > 1)
                {
                    alertMessage = getResources().getString(R.string.result_error_overlap_time_multiple);
                }
                else
                {
                    alertMessage = getResources().getString(R.string.result_error_overlap_time_single);
                }
                showAlert(getString(R.string.menu_handin));
                break;

            case 4:
                if (chartDates.size() > 1)
                {
                    alertMessage = getResources().getString(R.string.result_error_overlap_cost_multiple);
                }
                else
                {
                    alertMessage = getResources().getString(R.string.result_error_overlap_cost_single);
                }
                showAlert(getString(R.string.menu_handin));
                break;

            case 5:
                if (chartDates.size() > 1)
                {
                    alertMessage = getResources().getString(R.string.result_error_in_multiple);
                }
                else
                {
                    alertMessage = getResources().getString(R.string.result_error_in_single);
                }
                showAlert(getString(R.string.menu_handin));
                break;

            case 500:
                if (chartDates.size() > 1)
                {
                    alertMessage = getResources().getString(R.string.result_error_unsup_multiple);
                }
                else
                {
                    alertMessage = getResources().getString(R.string.result_error_unsup_single);
                }
                showAlert(getString(submit == 1 ? R.string.menu_handin : R.string.menu_recover));
                break;

            case 10:
            case 11:
                alertMessage = getResources().getString(R.string.result_error_insert_submitted);
                showAlert(getString(R.string.menu_handin));
                break;

            case 12:
            case 13:
                alertMessage = getResources().getString(R.string.result_error_insert_empty);
                showAlert(getString(R.string.menu_handin));
                break;
        }
    }

    private void StopAppointment(DayItem item)
    {
        DateTime tinyCarewareTime = DateTime.CurrentDateTime();
        int correction = 0;
        if (!DateTime.CurrentDate().equals(currentDate))
        {
            correction = DateTime.getDayDifference(currentDate, DateTime.CurrentDateTime());
        }
        // Shift the stop time onto the shown day unless it lies within 3 hours of it
        if (correction != 0 && (currentDate.before(DateTime.getDate(tinyCarewareTime)) &&
                !currentDate.equals(DateTime.getDate(DateTime.AddHours(tinyCarewareTime, -3))) ||
                (currentDate.after(DateTime.getDate(tinyCarewareTime)) &&
                        !currentDate.equals(DateTime.getDate(DateTime.AddHours(tinyCarewareTime, 3))))))
        {
            // Same window as the header work time button: a shown date within three hours of now
            // keeps the real time.
            tinyCarewareTime = DateTime.AddDays(tinyCarewareTime, -correction);
        }
        // In case the start of the registration lies after the (possibly corrected) stop time.
        if (item.getRecorded_start().after(tinyCarewareTime))
        {
            // Keeps the stop after the start. Example: started at 22:00 on the shown day, with the
            // stop moved to 21:50 of that day, the stop becomes 21:50 the next day.
            tinyCarewareTime = DateTime.AddDay(tinyCarewareTime);
        }
        else if (tinyCarewareTime.getTime() == item.getRecorded_start().getTime())
        {
            // This can happen if the start time is equal to the current time. For example if the start time is 7:00 and the current time is also 7:00, the stop time would also be 7:00.
            tinyCarewareTime = DateTime.AddMinute(tinyCarewareTime);
        }

        // Comparing the open work time before and after the stop tells whether this stop closed
        // it.
        DayItem workTimeItemBegin = WorkTimeAdapter.getOpenWorkTimeItem(this, employeeContractID, tinyCarewareTime);

        try
        {
            if (AppointmentAdapter.stopAppointment(this, item, tinyCarewareTime, tinyCarewareTime))
            {
                DayItem workTimeItemEnd = WorkTimeAdapter.getOpenWorkTimeItem(this, employeeContractID, tinyCarewareTime);
                boolean remarkRequired = DetermineStartRemark(item);
                // Kilometres are asked for only when this stop closed an open work time, automatic
                // kilometres are on, and a kilometre registration is still running.
                boolean kmRequired = workTimeItemEnd == null && workTimeItemBegin != null && autoKM && ExpenseAdapter.getCurrentKM(this, employeeContractID) != null;
                // kmResult encodes both needs: 1 is kilometres only, 2000 a remark only, 2001
                // both. The remark popup opens first, and for 2001, ACTIVITY_ADDREMARKANDSTARTKM
                // lets AddRemarkToRegistrationTask open the kilometre popup after saving.
                int kmResult = kmRequired ? 1 : 0;

                if (remarkRequired)
                    kmResult += 2000;
                if (kmResult > 0)
                {
                    if (kmResult == 1)
                        showKM();
                    else
                    {
                        Intent intent = new Intent(this, RegistrationRemarkPopup.class);
                        intent.putExtra("internalItemId", item.getInternalItemID());
                        intent.putExtra("isRequired", true);

                        startActivityForResult(intent, kmResult == 2001 ? ACTIVITY_ADDREMARKANDSTARTKM : ACTIVITY_ADDREMARK);
                    }
                }
            }
        }
        catch (AppointmentException e)
        {
            e.printStackTrace();
        }
    }

    private boolean DetermineStartRemark(DayItem item)
    {
        // Check rights
        // Check is clientAppointment, check if appointment is client
        if (!RequiredRemarkHelper.IsRemarkRequired() || !item.IsAppointment() || !ResourceTypeAdapter.IsClient(item.getAppointmenttype_id()))
        {
            return false;
        }

        for (AppointmentResource appointmentResource : AppointmentAdapter.getAppointment(getApplicationContext(),
                item.getInternalItemID()).getAppointmentResources())
        {
            if (appointmentResource.getRecorded() != null && StringUtils.IsNullOrWhiteSpace(appointmentResource.getRecorded().getRecorded_remark()))
            {
                return true;
            }
        }

        return false;
    }

    private void ShowRevertingDialog()
    {
        ShowProgressDialog(revertingDialog);
    }

    private void ShowProcessMomentDialog()
    {
        ShowProgressDialog(processMomentDialog);
    }

	private void ShowProgressDialog(final ProgressDialog dialog){
		// Re-posts itself through runOnUiThread when InvokeUtils.InvokeRequired() is true, so the
		// dialog is only shown from the branch where it is false. A null dialog is skipped.
		if(!InvokeUtils.InvokeRequired()){
			if(dialog != null)
				dialog.show();
		}
		else{
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShowProgressDialog(dialog);
				}
			});
		}
	}

	private void HideRevertingDialog(){
		HideProgressDialog(this.revertingDialog);
	}

	private void HideProcessMomentDialog(){
		HideProgressDialog(this.processMomentDialog);
	}

	private void HideProgressDialog(final ProgressDialog dialog){
		// Uses hide instead of dismiss, so the dialogs from CreateDialogs can be shown again. It
		// re-posts to the UI thread in the same way as ShowProgressDialog.
		if(!InvokeUtils.InvokeRequired()){
			if(dialog != null)
				dialog.hide();
		}
		else{
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HideProgressDialog(dialog);
				}
			});
		}
	}

	void ShowToast(int resource){
		// Resolves the string and shows it through the thread-aware overload.
		ShowToast(this.getString(resource));
	}
	void ShowToast(final String message){
		if(!InvokeUtils.InvokeRequired()){
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		else{
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShowToast(message);
				}
			});
		}
	}

	void HandleRevertFinished(final Exception error){
		// The body runs on the UI thread. It clears the busy flag and hides the dialog, then
		// refreshes after a successful revert so that hasGeneratedKMExpense, and with it the menu
		// entry, is reloaded.
		if(InvokeUtils.InvokeRequired()){
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HandleRevertFinished(error);
				}
			});
		}
		else{
			isAutGenKMOptionBusy = false;
			HideRevertingDialog();
			if(error == null){
				Toast.makeText(this, R.string.generatekm_reverted,
						Toast.LENGTH_SHORT).show();
				RefreshDayView();
			}
			else{
				Toast.makeText(this, R.string.generatekm_reverted_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Adds a remark to the registrations of an appointment in the background.
	 */
	private static class AddRemarkToRegistrationTask extends AsyncTask<Integer, Integer, Integer> {
		private WeakReference<frmDay> activityReference;
		private long internalItemId;
		private String remark;
		private boolean showKm;

		AddRemarkToRegistrationTask(frmDay activityContext, long internalItemId, String remark,boolean showKm){
			// only retain a weak reference to the activity
			activityReference =  new WeakReference<frmDay>(activityContext);
			this.internalItemId = internalItemId;
			this.remark = remark;
			this.showKm = showKm;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			AddRemarkToRegistration(internalItemId, remark);
			return null;
		}

		private void AddRemarkToRegistration(long currentItem, String remark)
		{
			frmDay activity = activityReference.get();
			if ((activity != null) && !activity.isFinishing()) {
				Appointment appointment = AppointmentAdapter.getAppointment(activity, currentItem);
				if (appointment != null && appointment.getAppointmentResources() != null) {
					for (AppointmentResource resource : appointment.getAppointmentResources()) {
						if (resource.getRecorded() != null && StringUtils.IsNullOrWhiteSpace(resource.getRecorded().getRecorded_remark()))
							resource.getRecorded().setRecorded_remark(remark);
					}

					// Save appointment to local database
					AppointmentAdapter.saveAppointmentRegistration(activity, appointment);
				}
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			// returns null if activity has since been claimed by the GC...
			frmDay activity = activityReference.get();
			if ((activity != null) && !activity.isFinishing()) {
				if (showKm)
					activity.showKM();
				else {
					activity.RefreshDayView();
				}
				super.onPostExecute(result);
			}
		}

		@Override
		protected void finalize() throws Throwable {
			activityReference = null;
			super.finalize();
		}
	}

	/**
	 * Remove the appointment in the background
	 */
	private static class RemoveRegistrationTask
			extends AsyncTask<Integer, Integer, Integer> {

		private WeakReference<frmDay> activityReference;
		private int dayItemType;
		private boolean isEmptyReg;
		private long internalItemId;

		// only retain a weak reference to the activity
		RemoveRegistrationTask(frmDay activityContext, boolean emptyReg, long internalItemId, int dayItemType) {
			activityReference = new WeakReference<frmDay>(activityContext);
			isEmptyReg = emptyReg;
			this.internalItemId = internalItemId;
			this.dayItemType = dayItemType;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Remove();
			return null;
		}

		private void Remove() {
			// Undefined registrations go through UndefinedRecordedAdapter. Others first have their
			// attachment files cleaned when settingC63 is on and the working copies of all
			// attachments deleted, then their registration removed.
			frmDay activity = activityReference.get();
			if ((activity != null) && !activity.isFinishing()) {
				if (isEmptyReg) {
					boolean result;
					result = UndefinedRecordedAdapter.removeUndefinedRecorded(activity, internalItemId);
					activity.updateAppointments(activity.getString(result ? R.string.registration_removed : R.string.registration_cannot_remove));
				} else {
					if (activity.settingC63) {
						// Delete file(s) from local storage
						Appointment appointment = null;
						Recorded recorded = null;
						// Type 1 items are appointments and are looked up there; every other type
						// is cleaned through its recorded row.
						if (dayItemType == 1) {
							appointment = AppointmentAdapter.getAppointment(activity, internalItemId);
						} else {
							recorded = RecordedAdapter.getRecorded(activity, internalItemId);
						}
						AttachmentUtils.CleanUpAttachmentFiles(activity, appointment, recorded);
					}

					// Reset all forms in flow for this appointment when the appointment gets removed
					Appointment appointment = AppointmentAdapter.getAppointment(activity, internalItemId);
					if (appointment != null) {
						List<Attachment> attachments = AttachmentAdapter.GetAppointmentAttachments(activity, appointment.getInternalitem_id());
						if (attachments != null && attachments.size() > 0) {
							for (Attachment attachment : attachments) {
								activity.executeResetForm(appointment, attachment);
							}
						}
					}

					// Delete the registration
					activity.RemoveRegistration(internalItemId, dayItemType);
				}
			}
		}

		@Override
		protected void finalize() throws Throwable {
			activityReference = null;
			super.finalize();
		}
	}

	/**
	 * Prepares the ListView in the background
	 */
	private static class InitializeTask extends AsyncTask<Integer, Integer, Integer> {

		private WeakReference<frmDay> activityReference;
		private long timeSpan;

		// only retain a weak reference to the activity
		InitializeTask(frmDay activityContext) {
			activityReference = new WeakReference<frmDay>(activityContext);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			timeSpan = new Date().getTime();
			LogUtils.LogDebug("InitializeTask: doInBackground started");
			frmDay activity = activityReference.get();
			if ((activity != null) && !activity.isFinishing()) {
				activity.LoadConfigData();
				activity.loadVisiblePriorities();

				LogUtils.LogDebug("InitializeTask: doInBackground finished");
				return 1;
			} else
				return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			LogUtils.LogDebug("InitializeTask: OnPostExecute started");
			// returns null if activity has since been claimed by the GC...
			frmDay activity = activityReference.get();
			if ((activity != null) && !activity.isFinishing()) {
				activity.RefreshDayView();
				LogUtils.LogDebug("InitializeTask: OnPostExecute finished, execution time: " + (new Date().getTime() - timeSpan) + "ms");
			}
		}

		@Override
		protected void finalize() throws Throwable {
			activityReference = null;
			super.finalize();
		}
	}

	/**
	 * Loads in the background everything the list and the header need, and applies it in
	 * onPostExecute. The flags it writes on the activity, such as dayIsNotLocked, are read by the
	 * menus and the context menu afterwards.
	 */
	private static class UpdateAppointmentsTask extends AsyncTask<Boolean, Integer, Integer> {
		private WeakReference<frmDay> activityReference;
		private boolean showLoading = false;
		private ProgressDialog dialog;
		private DayItem workTime;
		private String workTimeString;
		private ExpenseItem currentExpenseKm;
		private Date curDateTime;
		private String maleShort;
		private String femaleShort;
		private int employeeContractId;
		private int userId;
		private Date currentDate;
		private String message;
		private long timeSpan;
		private List<DayItem> loadedItems;

		// only retain a weak reference to the activity
		UpdateAppointmentsTask(frmDay activityContext, Boolean showLoading, int employeeContractId, int userId, Date currentDate, String message) {
			this.showLoading = showLoading;
			this.employeeContractId = employeeContractId;
			this.userId = userId;
			this.currentDate = currentDate;
			this.message = message;
			// The current time is captured at creation and may later be moved onto the shown day.
			curDateTime = DateTime.CurrentDateTime();
			activityReference = new WeakReference<frmDay>(activityContext);
		}

		@Override
		protected Integer doInBackground(Boolean... params) {
			timeSpan = new Date().getTime();
			LogUtils.LogDebug("UpdateAppointmentsTask: doInBackground started");
			frmDay activity = activityReference.get();
			if ((activity != null) && !activity.isFinishing()) {
				// Lock states use type 1 for registrations and type 2 for costs.
				activity.dayIsNotLocked =
					ChartStatusAdapter.dayIsNotLocked(currentDate, employeeContractId, 1, activity);

				activity.dayIsRecoverable =
					ChartStatusAdapter.dayIsRecoverable(currentDate, Integer.toString(employeeContractId), 1, activity);

				activity.dayIsNotLockedCosts =
					ChartStatusAdapter.dayIsNotLocked(currentDate, employeeContractId, 2, activity);

				int dayDif = 0;
				if (!DateTime.CurrentDate().equals(this.currentDate)) {
					dayDif = DateTime.getDayDifference(this.currentDate, DateTime.CurrentDateTime());
				}

				if (dayDif != 0) {
					// Same three-hour window as StopAppointment. A shown day three hours behind or
					// ahead of now keeps the real time for the work time lookup.
					if ((this.currentDate.before(DateTime.getDate(curDateTime)) && !(this.currentDate.equals(DateTime.getDate(DateTime.AddHours(curDateTime, -3)))))
							|| (this.currentDate.after(DateTime.getDate(curDateTime)) && !(this.currentDate.equals(DateTime.getDate(DateTime.AddHours(curDateTime, 3)))))) {
						curDateTime = DateTime.AddDays(curDateTime, -dayDif);
					}
				}
				workTime = WorkTimeAdapter.getOpenWorkTimeItem(activity, employeeContractId, curDateTime);
				if (workTime != null) {
					workTimeString = WorkTimeAdapter.getOpenWorkTimeString(activity, employeeContractId, curDateTime);
				}

				currentExpenseKm = ExpenseAdapter.getCurrentKM(activity, employeeContractId);

				activity.hasGeneratedKMExpense =
					RecordedExpenseAdapter.HasGeneratedKMExpense(currentDate, employeeContractId);
				activity.hasRegistrationRights = UserRightAdapter.hasOneOfUserRights(activity, userId,
					new String[] { "2A.1.1", "2A.2.1", "2A.3.1", "2A.9.1", "2B.1.1" });
				// Items for currentDate in the current view. Each gets its appointment and
				// recorded rows attached, plus form-flow and barcode flags and a gender prefix for
				// clients.
				loadedItems = AppointmentAdapter.getAppointments(activity,
					currentDate, employeeContractId, activity.currentview);
				for (DayItem item : loadedItems) {
					long itemId = item.getInternalItemID();
					Appointment appointment = AppointmentAdapter.getAppointment(activity, itemId);
					Recorded recorded = RecordedAdapter.getRecorded(activity, itemId);
					item.setAppointment(appointment);
					item.setRecorded(recorded);

					if (appointment != null) {
						item.setShouldShowFormInFlow(FormsInFlowHelper.ShouldShowFormInFlow(itemId));
						item.setAppointmentBarcodeShouldShowInFlow(BarcodeHelper.AppointmentShouldShowInFlowAsync(activity, itemId));
						if (ResourceTypeAdapter.IsClient(appointment.getAppointmenttype_id())) {
							UpdateGenderAbbreviation(item, AppointmentAdapter.GetClientID(activity, itemId));
						}
					}
					else if (recorded != null){
						if (ResourceTypeAdapter.IsClient(recorded.getResourcetype_id())) {
							UpdateGenderAbbreviation(item, RecordedAdapter.GetClientID(itemId));
						}
					}
				}
				LogUtils.LogDebug("UpdateAppointmentsTask: doInBackground finished");
				return 0;
			} else
				return 0;
		}

		private void UpdateGenderAbbreviation(DayItem item, Integer clientId) {
			// Only "m" or "f", in any case, set a prefix. Unknown clients or other values leave
			// the item unchanged, and maleShort and femaleShort come from onPreExecute.
			if (clientId == null)
				return;

			Client client = ClientAdapter.getClient(clientId);
			if (client == null || client.getGender() == null ||
				!(client.getGender().equalsIgnoreCase("m") || client.getGender().equalsIgnoreCase("f"))) {
				//this row has no clientInfo, skip processing
				return;
			}
			item.setGenderAbbreviation(client.getGender().equalsIgnoreCase("m") ? maleShort : femaleShort);
		}

		@Override
		protected void onPostExecute(Integer result) {
			LogUtils.LogDebug("UpdateAppointmentsTask: OnPostExecute started");
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			// returns null if activity has since been claimed by the GC...
			frmDay activity = activityReference.get();
			if ((activity != null) && !activity.isFinishing()) {
				DateTime time = DateTime.CurrentDate();
				LogUtils.LogDebug("CurrentDate " + DateTime.FormatDateTime(currentDate) + " : " + DateTime.FormatDateTime(time));

				ImageButton buttonWorkTimeAction = (ImageButton) activity.findViewById(R.id.buttonWorkTimeAction);
				// Hide work time button for future dates or when the day is locked
				TextView workTime = (TextView) activity.findViewById(R.id.textCurrentWorktime);
				// The work time button is hidden when the (shifted) date lies after today or the
				// day is locked. Otherwise it shows run or stop, with the open work time text
				// beside it.
				if ((!((DateTime.getDate(curDateTime)).before(time))
						&& !((DateTime.getDate(curDateTime)).equals(time)))
						|| !activity.dayIsNotLocked) {
					buttonWorkTimeAction.setVisibility(View.INVISIBLE);
				} else {
					buttonWorkTimeAction.setVisibility(View.VISIBLE);
					{
						if (activity.dayIsNotLocked) {
							if (this.workTime == null) {
								buttonWorkTimeAction.setImageResource(R.drawable.step_run);
								workTime.setText("");
							} else {
								buttonWorkTimeAction.setImageResource(R.drawable.step_stop);
								workTime.setText(workTimeString);
							}
						}
					}
				}

				ImageButton buttonAction = (ImageButton) activity.findViewById(R.id.buttonKMRegAction);
				// The kilometre button is hidden without showKM or on a locked cost day. Otherwise
				// it shows the stop wheel while a kilometre registration runs.
				if (!activity.showKM || !activity.dayIsNotLockedCosts)
					buttonAction.setVisibility(View.INVISIBLE);
				else {
					buttonAction.setVisibility(View.VISIBLE);
					if (this.currentExpenseKm != null) {
						((ImageButton) activity.findViewById(R.id.buttonKMRegAction)).setImageResource(R.drawable.wheel_stop);
					} else {
						((ImageButton) activity.findViewById(R.id.buttonKMRegAction)).setImageResource(R.drawable.wheel_play);
					}
				}

				// The loaded list replaces the shared one before the adapter is notified, so
				// getCount and getView read the new items.
				frmDay.dayitems = loadedItems;
				((frmDay.EfficientAppAdapter) activity.getListAdapter()).notifyDataSetChanged();
				TextView textViewNoApp = (TextView) activity.findViewById(R.id.textViewNoAppointments);
				// A null list, left when the activity was gone during loading, skips the empty
				// text and the toast.
				if (frmDay.dayitems == null)
					return;
				if (frmDay.dayitems.size() > 0)
					textViewNoApp.setVisibility(View.INVISIBLE);
				else {
					String text;
					// The empty text names the view and adds the hint on how to add only when the
					// user may plan appointments or may register on an unlocked day.
					if (activity.currentview == VIEWAPPOINTMENTS) {
						text = activity.getString(R.string.dayview_no_appointments);
						if (activity.planAppointmentAllowed) {
							text = text + " " + activity.getString(R.string.dayview_no_appointments_add);
						}
					} else {
						text = activity.getString(R.string.dayview_no_registrations);
						if (activity.hasRegistrationRights && activity.dayIsNotLocked) {
							text = text + " " + activity.getString(R.string.dayview_no_registrations_add);
						}
					}
					textViewNoApp.setText(text);
					textViewNoApp.setVisibility(View.VISIBLE);
				}
				if (!StringUtils.IsNullOrWhiteSpace(message)) {
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				}
				LogUtils.LogDebug("UpdateAppointmentsTask: OnPostExecute finished, execution time: " + (new Date().getTime() - timeSpan) + "ms");
				super.onPostExecute(result);
			}
		}

		@Override
		protected void onPreExecute() {
			frmDay activity = activityReference.get();
			if ((activity != null) && !activity.isFinishing()) {
				maleShort = activity.getString(R.string.gender_abbrev_male);
				femaleShort = activity.getString(R.string.gender_abbrev_female);
				if (showLoading) {
					Context context = Global.getGlobalApplicationContext();
					dialog = ProgressDialog.show(context, context.getResources().getString(R.string.process_moment),
						context.getResources().getString(R.string.process_moment));
				}
			}
		}

		@Override
		protected void finalize() throws Throwable {
			activityReference = null;
			super.finalize();
		}
	}

	/**
	 * Result of the check before the kilometre generation wizard. Success opens the wizard;
	 * failure or cancel shows the reason and unlocks the menu.
	 */
	private class ValidateCanGenerateHandler implements ITaskListener<Boolean>{
		public ValidateCanGenerateHandler() {}

		@Override
		public void Completed(Task<Boolean> sender, Boolean result){
			HandleCompletedOnMainThread();
		}

		private void HandleCompletedOnMainThread(){
			if(InvokeUtils.InvokeRequired()){
				frmDay.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						HandleCompletedOnMainThread();
					}
				});
			}
			else{
				// The dialog is hidden just before the wizard starts; its result comes back as
				// ACTIVITY_GENERATEKMREGISTRATIONS.
				ActivityFactory factory = ActivityFactory.GetDefaultInstance();
				Intent intent = factory.CreateGenerateKMWizard(currentDate);
				HideProcessMomentDialog();
				startActivityForResult(intent, ACTIVITY_GENERATEKMREGISTRATIONS);
			}
		}

		@Override
		public void Faulted(Task<Boolean> sender, Exception exception){
			// ShowToast and HideProcessMomentDialog switch to the UI thread themselves, so this
			// callback may arrive on any thread.
			HideProcessMomentDialog();
			ShowToast(GenerateKMRegistrationManager.
					CreateMessageFromValidateError(getApplicationContext(), exception));
			SetAutGenKMOptionAvailable();
		}

		@Override
		public void Canceled(Task<Boolean> sender){
			HideProcessMomentDialog();
			ShowToast(GenerateKMRegistrationManager.
					CreateMessageFromValidateError(getApplicationContext(), sender.GetException()));
			SetAutGenKMOptionAvailable();
		}

		private void SetAutGenKMOptionAvailable(){
			isAutGenKMOptionBusy = false;
			isMenuLocked = false;
		}
	}
    /**
     * Deletes an appointment on the server by its server id. "OK" means success; anything else,
     * including no answer when offline, shows an error dialog, and the day is refreshed either
     * way.
     */
    private static class AsyncDeleteAppointmentTask extends AsyncTask<Integer, Integer, Integer> {
        long internalItemId;
        int employeeContractId;
        ProgressDialog dialog;
        WeakReference<frmDay> activityReference;
        String resultCode;

        AsyncDeleteAppointmentTask(frmDay activity, long internalItemId, int employeeContractId) {
            this.internalItemId = internalItemId;
            this.employeeContractId = employeeContractId;
            activityReference = new WeakReference<frmDay>(activity);
        }

        @Override protected void onPreExecute() {
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            Resources res = activity.getResources();
            dialog = ProgressDialog.show(activity, res.getString(R.string.process_moment), res.getString(R.string.planappointment_delete_executing));
        }

        @Override protected Integer doInBackground(Integer... arg0) {
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return 0;
            try {
                Appointment appointment = AppointmentAdapter.getAppointment(activity, internalItemId);
                // A missing local appointment counts as a failed delete.
                if (appointment != null) {
                    Global global = (Global) activity.getApplicationContext();
                    resultCode = CommunicationFactory.getOnOffLineInstance(global).DeleteAppointment(employeeContractId, appointment.getAppointment_id());
                } else
                    resultCode = "NOT_OK";
            } catch (CommunicationOfflineException ex) {
                activity.showMessage(activity.getString(R.string.wcf_offline));
            }
            return 0;
        }

        @Override protected void onPostExecute(Integer result) {
            if (dialog != null)
                dialog.dismiss();
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            if ((resultCode != null) && resultCode.equals("OK"))
                activity.showMessage(activity.getString(R.string.planappointment_delete_completed));
            else {
                AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                dlg.setTitle(activity.getString(R.string.error));
                dlg.setMessage(activity.getString(R.string.planappointment_delete_error));
                DetachableClickListener listener = DetachableClickListener.wrap("AsyncDeleteAppointmentTask", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {}
                });
                dlg.setPositiveButton(activity.getString(R.string.ok), listener);
                listener.clearOnDetach(dlg.show());
            }
            activity.RefreshDayView();
        }

        @Override protected void finalize() throws Throwable {
            dialog = null;
            activityReference = null;
            super.finalize();
        }
    }

    /**
     * Offers the appointment to the planner. Status 1 succeeds, 0 shows an error and skips the
     * refresh, and other values refresh without a message.
     */
    private static class ASyncOfferToPlannerTask extends AsyncTask<Integer, Integer, Integer> {
        long internalItemId;
        int employeeContractId;
        int resultStatus;
        ProgressDialog dialog;
        WeakReference<frmDay> activityReference;

        ASyncOfferToPlannerTask(frmDay activity, long internalItemId, int employeeContractId) {
            activityReference = new WeakReference<frmDay>(activity);
            this.internalItemId = internalItemId;
            this.employeeContractId = employeeContractId;
        }

        @Override protected void onPreExecute() {
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            Resources res = activity.getResources();
            dialog = ProgressDialog.show(activity, res.getString(R.string.process_moment), res.getString(R.string.process_moment));
        }

        @Override protected Integer doInBackground(Integer... arg0) {
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return 0;
            // The offer message joins two resource strings with a space.
            String message = activity.getString(R.string.toa_offer_message_to_system) + " " + activity.getString(R.string.toa_offer_message_to_system_planner);
            try {
                Global global = (Global) activity.getApplicationContext();
                resultStatus = CommunicationFactory.getOnOffLineInstance(global).SetAppointmentToa(employeeContractId,
                        Integer.toString(AppointmentAdapter.getAppointment(activity, internalItemId).getAppointment_id()), null, 0, message, "");
            } catch (CommunicationOfflineException ex) {
                resultStatus = 0;
                activity.showMessage(activity.getString(R.string.wcf_offline));
            }
            return resultStatus;
        }

        @Override protected void onPostExecute(Integer result) {
            if (dialog != null)
                dialog.dismiss();
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            if (resultStatus == 1)
                activity.showMessage(activity.getString(R.string.toa_offer_succes_planner));
            else if (resultStatus == 0) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                dlg.setTitle(activity.getString(R.string.error));
                dlg.setMessage(activity.getString(R.string.toa_offer_error));
                dlg.setPositiveButton(activity.getString(R.string.ok), null);
                dlg.show();
                return;
            }
            activity.RefreshDayView();
        }

        @Override protected void finalize() throws Throwable {
            activityReference = null;
            dialog = null;
            super.finalize();
        }
    }

    /**
     * Accepts an offered appointment. resultStatus 0 (OK) means success; any other value is shown
     * as the matching constant name after the error text, and the day is refreshed either way.
     */
    private static class ASyncAcceptTOATask extends AsyncTask<Integer, Integer, Integer> {
        private final static int OK = 0;
        private final static int SANITY_CHECK1_FAILED = 1;
        private final static int NEXT_PLANBORDVIEW_FAILED = 2;
        private final static int NEXT_PLANBORDVIEW_DURATION_FAILED = 3;
        private final static int VIEWCOLUMN_CREATION_FAILED = 4;
        private final static int TOA_CHECK_FAILED = 5;
        private final static int INSERT_APPOINTMENT_FAILED = 6;
        private final static int INSERT_OPN_FAILED = 7;
        private final static int RESOURCE_COPY_FAILED = 8;
        private final static int RESOURCE_CONTRACT_FAILED = 9;
        private final static int APPOINTMENT_ACTIVITY_FAILED = 10;
        private final static int APPOINTMENT_MESSAGE_FAILED = 11;
        private final static int VIEWCOLUMN_ATTACH_FAILED = 12;
        private final static int TOA_DELETE_FAILED = 13;
        private final static int OVG_INSERT_FAILED = 14;
        private final static int ERROR_DELETE = 15;
        long internalItemId;
        int employeeContractId;
        ProgressDialog dialog;
        int resultStatus;
        WeakReference<frmDay> activityReference;

        ASyncAcceptTOATask(frmDay activity, long internalItemId, int employeeContractId) {
            this.internalItemId = internalItemId;
            this.employeeContractId = employeeContractId;
            activityReference = new WeakReference<frmDay>(activity);
        }

        @Override protected void onPreExecute() {
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            Resources res = activity.getResources();
            dialog = ProgressDialog.show(activity, res.getString(R.string.process_moment), res.getString(R.string.toa_accept_wait));
        }

        @Override protected Integer doInBackground(Integer... arg0) {
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return 0;
            try {
                Appointment appointment = AppointmentAdapter.getAppointment(activity, internalItemId);
                Global global = (Global) activity.getApplicationContext();
                // Builds "number - title, first name (or initials):" and, on the next line, date,
                // title and time range. It is appended after the success text for the employee.
                StringBuilder employee = new StringBuilder();
                employee.append(global.getEmployee().getNumber()).append(" - ").append(global.getEmployee().getTitle()).append(", ");
                employee.append(!StringUtils.IsNullOrWhiteSpace(global.getEmployee().getFirstName())?global.getEmployee().getFirstName():global.getEmployee().getInitials()).append(":\r");
                employee.append(DateTime.FormatPrintValid(appointment.getAppointment_start())).append(" - ");
                employee.append(appointment.getTitle()).append(" - (");
                employee.append(DateTime.FormatTime(appointment.getAppointment_start())).append(" - ").append(DateTime.FormatTime(appointment.getAppointment_end()));
                employee.append(")");
                String employeeMessage = activity.getString(R.string.toa_accept_succes_employee) + " " + employee.toString();
                String opnMessage = activity.getString(R.string.toa_accept_succes_planner);
                resultStatus = CommunicationFactory.getOnOffLineInstance((Global) activity.getApplicationContext())
                        .SetAppointmentToaAccept(employeeContractId, appointment.getAppointment_id(), DateTime.getDate(appointment.getAppointment_start()), employeeMessage, opnMessage);
            } catch (CommunicationOfflineException ex) {
                activity.showMessage(activity.getString(R.string.wcf_offline));
            }
            return 0;
        }

        @Override protected void onPostExecute(Integer result) {
            if (dialog != null)
                dialog.dismiss();
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            if (resultStatus == OK)
                activity.showMessage(activity.getString(R.string.toa_accept_succes));
            else {
                AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                dlg.setTitle(activity.getString(R.string.error));
                String message = activity.getString(R.string.toa_accept_error) + " ";
                switch (resultStatus) {
                    case SANITY_CHECK1_FAILED: message += "SANITY_CHECK1_FAILED"; break;
                    case NEXT_PLANBORDVIEW_FAILED: message += "NEXT_PLANBORDVIEW_FAILED"; break;
                    case NEXT_PLANBORDVIEW_DURATION_FAILED: message += "NEXT_PLANBORDVIEW_DURATION_FAILED"; break;
                    case VIEWCOLUMN_CREATION_FAILED: message += "VIEWCOLUMN_CREATION_FAILED"; break;
                    case TOA_CHECK_FAILED: message += "TOA_CHECK_FAILED"; break;
                    case INSERT_APPOINTMENT_FAILED: message += "INSERT_APPOINTMENT_FAILED"; break;
                    case INSERT_OPN_FAILED: message += "INSERT_OPN_FAILED"; break;
                    case RESOURCE_COPY_FAILED: message += "RESOURCE_COPY_FAILED"; break;
                    case RESOURCE_CONTRACT_FAILED: message += "RESOURCE_CONTRACT_FAILED"; break;
                    case APPOINTMENT_ACTIVITY_FAILED: message += "APPOINTMENT_ACTIVITY_FAILED"; break;
                    case APPOINTMENT_MESSAGE_FAILED: message += "APPOINTMENT_MESSAGE_FAILED"; break;
                    case VIEWCOLUMN_ATTACH_FAILED: message += "VIEWCOLUMN_ATTACH_FAILED"; break;
                    case TOA_DELETE_FAILED: message += "TOA_DELETE_FAILED"; break;
                    case OVG_INSERT_FAILED: message += "OVG_INSERT_FAILED"; break;
                    case ERROR_DELETE: message += "ERROR_DELETE"; break;
                }
                dlg.setMessage(message);
                DetachableClickListener listener = DetachableClickListener.wrap("ASyncAcceptTOATask", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {}
                });
                dlg.setPositiveButton(activity.getString(R.string.ok), listener);
                listener.clearOnDetach(dlg.show());
            }
            activity.RefreshDayView();
        }

        @Override protected void finalize() throws Throwable {
            activityReference = null;
            dialog = null;
            super.finalize();
        }

    }

    /**
     * Withdraws an outgoing offer. Status 1 succeeds, 0 shows an error dialog, and the day is
     * refreshed either way.
     */
    private static class ASyncCancelTOATask extends AsyncTask<Integer, Integer, Integer>
    {
        long internalItemId;
        int employeeContractId;
        ProgressDialog dialog;
        private int resultStatus;
        WeakReference<frmDay> activityReference;

        ASyncCancelTOATask(frmDay activity, long internalItemId, int employeeContractId) {
            this.internalItemId = internalItemId;
            this.employeeContractId = employeeContractId;
            activityReference = new WeakReference<frmDay>(activity);
        }

        @Override protected void onPreExecute() {
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            Resources res = activity.getResources();
            dialog = ProgressDialog.show(activity, res.getString(R.string.process_moment), res.getString(R.string.toa_cancel_wait));
        }

        @Override protected Integer doInBackground(Integer... arg0) {
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return 0;
            try {
                Appointment appointment = AppointmentAdapter.getAppointment(activity, internalItemId);
                resultStatus = CommunicationFactory.getOnOffLineInstance((Global) activity.getApplicationContext())
                        .SetAppointmentToaCancel(employeeContractId, appointment.getAppointment_id());
            } catch (CommunicationOfflineException ex) {
                activity.showMessage(activity.getString(R.string.wcf_offline));
            }
            return 1;
        }

        @Override protected void onPostExecute(Integer result) {
            if (dialog != null)
                dialog.dismiss();
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            if (resultStatus == 1)
                activity.showMessage(activity.getString(R.string.toa_cancel_succes));
            else if (resultStatus == 0) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                dlg.setTitle(activity.getString(R.string.error));
                dlg.setMessage(activity.getString(R.string.toa_cancel_error));
                DetachableClickListener listener = DetachableClickListener.wrap("ASyncCancelTOATask", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {}
                });
                dlg.setPositiveButton(activity.getString(R.string.ok), listener);
                listener.clearOnDetach(dlg.show());
            }
            activity.RefreshDayView();
        }

        @Override protected void finalize() throws Throwable {
            activityReference = null;
            dialog = null;
            super.finalize();
        }
    }

    /**
     * Rejects an incoming offer with messages for the employee and the planner. Status 1 succeeds,
     * 0 shows an error, and the day is refreshed either way.
     */
    private static class ASyncRejectTOATask extends AsyncTask<Integer, Integer, Integer>
    {
        long internalItemId;
        int employeeContractId;
        ProgressDialog dialog;
        int resultStatus;
        WeakReference<frmDay> activityReference;

        ASyncRejectTOATask(frmDay activity, long internalItemId, int employeeContractId) {
            this.internalItemId = internalItemId;
            this.employeeContractId = employeeContractId;
            activityReference = new WeakReference<frmDay>(activity);
        }

        @Override protected void onPreExecute() {
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            Resources res = activity.getResources();
            dialog = ProgressDialog.show(activity, res.getString(R.string.process_moment), res.getString(R.string.toa_reject_wait));
        }

        @Override protected Integer doInBackground(Integer... arg0) {
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return 0;
            try {
                Appointment appointment = AppointmentAdapter.getAppointment(activity, internalItemId);
                String date = DateTime.FormatPrintValid(appointment.getAppointment_start());
                String title = appointment.getTitle();
                String startTime = DateTime.FormatTime(appointment.getAppointment_start());
                String endTime = DateTime.FormatTime(appointment.getAppointment_end());
                // The appointment line, starting on a new line, fills the reject text's
                // placeholder.
                String employeeMessage = String.format(activity.getString(R.string.toa_accept_reject_message), "\r" + date + " - " + title + " - (" + startTime + " - " + endTime + ")");
                String opnMessage = activity.getString(R.string.toa_accept_reject_message_opn);
                resultStatus = CommunicationFactory.getOnOffLineInstance((Global) activity.getApplicationContext())
                        .SetAppointmentToaReject(employeeContractId, appointment.getAppointment_id(), employeeMessage, opnMessage);
            } catch (CommunicationOfflineException ex) {
                activity.showMessage(activity.getString(R.string.wcf_offline));
            }
            return 1;
        }

        @Override protected void onPostExecute(Integer result) {
            if (dialog != null)
                dialog.dismiss();
            frmDay activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            if (resultStatus == 1)
                activity.showMessage(activity.getString(R.string.toa_reject_succes));
            else if (resultStatus == 0) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                dlg.setTitle(activity.getString(R.string.error));
                dlg.setMessage(activity.getString(R.string.toa_reject_error));
                DetachableClickListener listener = DetachableClickListener.wrap("ASyncRejectTOATask", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {}
                });
                dlg.setPositiveButton(activity.getString(R.string.ok), listener);
                listener.clearOnDetach(dlg.show());
            }
            activity.RefreshDayView();
        }

        @Override protected void finalize() throws Throwable {
            activityReference = null;
            dialog = null;
            super.finalize();
        }
    }
	/**
	 * Handles messages on the UI thread that built it in editChartStatusThreaded. Codes 1 to 4 and
	 * 11 to 14 only change the progress text; any other code finishes the job once message is
	 * "ACTION_DONE".
	 */
	private static class DataHandler extends Handler {

		private WeakReference<frmDay> mActivity;
		private ProgressDialog pd;

		public DataHandler(WeakReference<frmDay> mWeakActivity,
				ProgressDialog pd) {
			this.mActivity = mWeakActivity;
			this.pd = pd;
		}

		@Override
		public void handleMessage(Message msg) {
			frmDay activity = mActivity.get();
			if (activity != null && !activity.isFinishing()) {

				if (msg.what == 1)
					pd.setMessage(mActivity.get().getString(
							R.string.process_connecting));
				else if (msg.what == 2)
					pd.setMessage(mActivity.get().getString(
							R.string.process_retrieve_period));
					else if (msg.what == 3)
						pd.setMessage(mActivity.get().getString(
								R.string.process_retrieve_week));
				else if (msg.what == 4)
					pd.setMessage(mActivity.get().getString(
							R.string.process_retrieve_correction));
				// submitting days
				else if (msg.what == 11)
					pd.setMessage(mActivity.get().getString(
							R.string.process_submit_day));
				else if (msg.what == 12)
					pd.setMessage(mActivity.get().getString(
							R.string.process_submit_days));
				// unlocking of days
				else if (msg.what == 13)
					pd.setMessage(mActivity.get().getString(
							R.string.process_retrieve_day));
				else if (msg.what == 14)
					pd.setMessage(mActivity.get().getString(
							R.string.process_retrieve_days));
				else if (mActivity.get().message.equals("ACTION_DONE")) {

					try {
						pd.cancel();
					} catch (Exception ex) {	}

					// Success needs result_code 0. The day is then stored as "I" after a hand-in
					// or "NI" after a recovery, for costs as well when settingC21 is 1, before the
					// toast and the reload.
					if (mActivity.get().action_result == ACTION_SUCCESS
							&& mActivity.get().result_code == 0) {
						
						// informing the user about the update
						
						if (mActivity.get().data_result == DATA_SUCCESS) {
							// updating result after submitting days or
							// retrieving locked days
							
							ChartStatusAdapter.StoreDay(mActivity.get().currentDate,
									mActivity.get().employeeContractID, 1, mActivity
											.get().submit == 1 ? "I"
											: "NI",mActivity.get());
							
							if (mActivity.get().settingC21 == 1)
								ChartStatusAdapter.StoreDay(mActivity.get().currentDate,
										mActivity.get().employeeContractID,
										2, mActivity.get().submit == 1 ? "I" : "NI",mActivity.get());
							
							mActivity.get().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (mActivity.get().submit == 1) {
										if (mActivity.get().chartDates.size() > 1)
											Toast.makeText(
													mActivity.get(),
													mActivity
															.get()
															.getResources()
															.getString(
																	R.string.result_submit_days),
													Toast.LENGTH_LONG).show();
										else
											Toast.makeText(
													mActivity.get(),
													mActivity
															.get()
															.getResources()
															.getString(
																	R.string.result_submit_day),
													Toast.LENGTH_LONG).show();
									} else {
										if (mActivity.get().chartDates.size() > 1)
											Toast.makeText(
													mActivity.get(),
													mActivity
															.get()
															.getResources()
															.getString(
																	R.string.result_recover_days),
													Toast.LENGTH_LONG).show();
										else
											Toast.makeText(
													mActivity.get(),
													mActivity
															.get()
															.getResources()
															.getString(
																	R.string.result_recover_day),
													Toast.LENGTH_LONG).show();
									}
								}
							});
							mActivity.get().updateAppointments();
						}
					} else if (mActivity.get().result_code == 1) {
						mActivity.get().showErrorMessage(
								mActivity.get().result_message);

					} else if (mActivity.get().result_code == -1) {
						if (((Global) mActivity.get().getApplicationContext())
								.getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED) {
							
							mActivity.get().alertMessage = mActivity.get().getResources().getString(R.string.result_error_general);
							mActivity
									.get()
									.showAlert(
											mActivity
													.get()
													.getString(
															R.string.menu_handin));
						} else
							Toast.makeText(mActivity.get(),
									mActivity.get().getString(R.string.result_error_offline) ,Toast.LENGTH_LONG).show();
					}
				}
			}
		}

		@Override
		protected void finalize() throws Throwable {
			mActivity = null;
			pd = null;
			super.finalize();
		}
	}

	/**
	 * Renders the shared dayitems list and handles the action buttons. Every row is inflated
	 * afresh for its type, and convertView is never reused.
	 */
	public class EfficientAppAdapter extends BaseAdapter implements Filterable,
			android.view.View.OnClickListener {
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		/**
		 * isClickLocked allows one ASyncActionTask at a time. It is set under isClickLock after a
		 * second check and cleared in onPostExecute.
		 */
		volatile boolean isClickLocked = false;
		Object isClickLock = new Object();
		private LayoutInflater mInflater;

		public EfficientAppAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

        public int getCount() {
            // A null list counts as empty, which covers the time before the first load and the
            // time after onDestroy.
            return dayitems == null ? 0 : dayitems.size();
        }

        public Object getItem(int position) {
            return frmDay.dayitems.get(position);
        }

		/**
		 * Ids are positions, so they change whenever the list reloads.
		 */
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Positions past the end of the list get a separator view instead of failing.
			if (position >= dayitems.size()) {
				convertView = createView(99);
				return convertView;
			}
			int type = dayitems.get(position).getDayitemType();

			final DayItem item = dayitems.get(position);

			convertView = createView(type);
			// Type 4 is the work time header row; its button starts, stops or opens the work time
			// depending on its state.
			if (type == 4) {
				TextView start = ((TextView) convertView
						.findViewById(R.id.dayitemWorktimeStart));
				TextView end = ((TextView) convertView
						.findViewById(R.id.dayitemWorktimeEnd));
				TextView workTimeText = ((TextView) convertView
						.findViewById(R.id.dayitemWorktimeTitle));
				ImageButton action = ((ImageButton) convertView
						.findViewById(R.id.dayitemWorktimeAction));
				action.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View view) {

						// dayDiff moves the current time onto the shown day, with no three-hour
						// window like the one the header button uses.
						int dayDiff = DateTime.getDayDifference(
								DateTime.CurrentDate(), currentDate);
						DateTime currDate;
						if (dayDiff != 0)
							currDate = DateTime.AddDays(
									DateTime.CurrentDateTime(), dayDiff);
						else
							currDate = DateTime.CurrentDateTime();
							
						// Only the lock of the day that the moved time lands on is checked.
						Boolean dayIsNotLocked = ChartStatusAdapter.dayIsNotLocked(currDate, employeeContractID, 1, frmDay.this);
						int empContractId = ((Global) getApplicationContext())
								.getEmployee().getCurrentContract().getID();
						// Not started means start; started but not ended means stop; finished
						// means open the registration tab.
						if (DateTime.IsNullOrMin(item.getRecorded_start()) &&
								(dayIsNotLocked)) {
							WorkTimeAdapter.startWorkTime(frmDay.this,
									empContractId, currDate);
							if(autoKM && ExpenseAdapter.getCurrentKM(frmDay.this, empContractId) == null)
								showKM();
							
							updateAppointments();
						} else if (DateTime.IsNullOrMin(item.getRecorded_end()) &&
								(dayIsNotLocked)) {
							// A stop at the exact start time gets one minute added, as the header
							// button does.
							if (item.getRecorded_start().equals(currDate))
								currDate = DateTime.AddMinute(currDate);
							boolean stoppedOnSameDay = false;
							// only a stopped worktime may ask for the kilometers
							boolean checkKM = false;
							try {
								WorkTimeAdapter.stopWorkTime(frmDay.this,
										empContractId, currDate, item
												.getInternalItemID());
								Toast.makeText(frmDay.this,
										R.string.worktime_action_stopped,
										Toast.LENGTH_SHORT).show();
								checkKM = true;
							} catch (AppointmentException e) {
								Toast.makeText(frmDay.this,
										R.string.worktime_stop_open_appointment,
										Toast.LENGTH_SHORT).show();
							} catch (NoOpenWorkTimeException e) {
								Toast.makeText(frmDay.this,
										R.string.worktime_no_longer_open,
										Toast.LENGTH_SHORT).show();
							} catch (InvalidHistoricWorkTimeException e) {
								// we stop worktime on the same day
								stoppedOnSameDay = true;
								checkKM = true;
								Toast.makeText(frmDay.this,
										R.string.worktime_too_old,
										Toast.LENGTH_SHORT).show();
							} catch (EndBeforeStartWorkTimeException e) {
								Toast.makeText(frmDay.this,
										R.string.worktime_end_before_start,
										Toast.LENGTH_SHORT).show();
							} finally {
								// Runs after every outcome: a stop that was too old is redone on
								// its own day, the kilometre popup follows a completed stop, and
								// the list reloads.
								if(stoppedOnSameDay)
									WorkTimeAdapter.stopWorkTimeOnSameDay(frmDay.this, empContractId, currDate, item.getInternalItemID());
								if(checkKM && autoKM && ExpenseAdapter.getCurrentKM(frmDay.this, empContractId) != null)
									showKM();
								updateAppointments();
							}

						} else {

							Intent appInfo = new Intent(frmDay.this,
									frmAppointmentInfo.class);
							appInfo.putExtra("isAppointment", false);
							appInfo.putExtra("internalitem_id",
									item.getInternalItemID());
							appInfo.putExtra("type_id",
									item.getAppointmenttype_id());
							appInfo.putExtra("RegistrationAllowed",
									item.IsRegistrationAllowed());
							appInfo.putExtra("CurrentTab", "Registration");
							appInfo.putExtra("ClientName", item.getRow1());
							appInfo.putExtra("date", currentDate);
							startActivityForResult(appInfo, ACTIVITY_APPOINTMENTINFO);

						}
					}
				});

				// Rows at odd internal positions get the light blue background, striping the list.
				if (item.getInternalPosition() % 2 == 1) {
					convertView.findViewById(R.id.lineItem)
							.setBackgroundColor(
									ColorHelper
											.getColor(
													getApplicationContext(),
													R.color.supportive_light_blue));
				}
				// No times are shown before a start or for an undefined item that has not started.
				// A running work time shows its start and the active text; a finished one shows
				// its start and the clock icon.
				if (DateTime.IsNullOrMin(item.getRecorded_start())
						|| item.IsUndefinedNotStarted()) {
					start.setText("");
					end.setText("");
				} else if (DateTime.IsNullOrMin(item.getRecorded_end())) {
					start.setText(DateTime.FormatTime(item.getRecorded_start()));
					workTimeText.setText(getResources().getString(
							R.string.dayitem_worktime_active));
					end.setText("");
					action.setImageResource(R.drawable.step_stop);
				} else {
					start.setText(DateTime.FormatTime(item.getRecorded_start()));
					end.setText("");
					action.setImageResource(R.drawable.clock);

				}
			} else if (type == 5) {
				// Type 5 is the footer row with the end time. Its button always opens the
				// registration tab.
				if (item.getInternalPosition() % 2 == 1) {
					((LinearLayout) convertView.findViewById(R.id.lineItemStop))
							.setBackgroundColor(ColorHelper.getColor(
									getApplicationContext(),
									R.color.supportive_light_blue));
				}
				((TextView) convertView.findViewById(R.id.dayitemWorktimeFooterEnd)).setText(DateTime
						.FormatTime(dayitems.get(position).getRecorded_end()));
				ImageButton action = ((ImageButton) convertView
						.findViewById(R.id.dayitemWorktimeAction));
				action.setImageResource(R.drawable.clock);
				action.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View view) {
						Intent appInfo = new Intent(frmDay.this,
								frmAppointmentInfo.class);
						appInfo.putExtra("isAppointment", false);
						appInfo.putExtra("internalitem_id",
								item.getInternalItemID());
						appInfo.putExtra("type_id",
								item.getAppointmenttype_id());
						appInfo.putExtra("RegistrationAllowed",
								item.IsRegistrationAllowed());
						appInfo.putExtra("CurrentTab", "Registration");
						appInfo.putExtra("ClientName", item.getRow1());
						appInfo.putExtra("date", currentDate);

						startActivityForResult(appInfo, ACTIVITY_APPOINTMENTINFO);
					}
				});

			} else if (type == 99) {
				// set text in seperator to identify between unplanned services
				// and unrecorded services
				TextView text = (TextView) convertView
						.findViewById(R.id.seperatorText);

				// The separator text depends on the view: in the appointment view it marks
				// unplanned registrations, in the registration view unrecorded appointments.
				if (currentview == VIEWAPPOINTMENTS) {
					text.setText(getResources().getString(
							R.string.dayitem_seperator_unplanned_recordings));
				} else if (currentview == VIEWREGISTRATIONS) {
					text.setText(getResources()
							.getString(
									R.string.dayitem_seperator_unrecorded_appointments));
				}
			} else if (type == 12) {
				// Type 12 is an unplanned work time row that shows start and end. Its button opens
				// the registration tab without waiting for a result.
				TextView start = ((TextView) convertView
						.findViewById(R.id.dayitemWorktimeStart));
				TextView end = ((TextView) convertView
						.findViewById(R.id.dayitemWorktimeEnd));
				start.setText(DateTime.FormatTime(item.getRecorded_start()));
				end.setText(DateTime.FormatTime(item.getRecorded_end()));

				convertView.findViewById(R.id.dayitemWorktimeAction)
						.setOnClickListener(
								new android.view.View.OnClickListener() {
									public void onClick(View view) {
										Intent appInfo = new Intent(frmDay.this,
												frmAppointmentInfo.class);
										appInfo.putExtra("isAppointment",
												false);
										appInfo.putExtra("internalitem_id",
												item.getInternalItemID());
										appInfo.putExtra("type_id",
												item.getAppointmenttype_id());
										appInfo.putExtra(
												"RegistrationAllowed",
												item.IsRegistrationAllowed());
										appInfo.putExtra("ClientName",
												item.getRow1());
										appInfo.putExtra("CurrentTab",
												"Registration");
										startActivity(appInfo);
									}
								});
				if (item.getInternalPosition() % 2 == 1) {
					convertView.findViewById(R.id.lineItem)
							.setBackgroundColor(
									ColorHelper
											.getColor(
													getApplicationContext(),
													R.color.supportive_light_blue));
				}
			} else {

				setAppointmentInformation(convertView, item, position);
			}

			// only appointments show their status when they are no longer
			// open or in progress.
			if (item.getDayitemType() == 1
					|| item.getDayitemType() == 6) {
				// Open or running items show the address and priority icons. Other statuses hide
				// them and show their mnemonic in their status colour.
				if (item.getAppointmentStatus().getMnemonic()
						.equals("OPN")
						|| item.getAppointmentStatus().getMnemonic()
								.equals("IN")) {
					convertView.findViewById(R.id.textAltAdress).setVisibility(
							View.VISIBLE);
					convertView.findViewById(R.id.textPriority).setVisibility(
							View.VISIBLE);
					TextView appStatus = ((TextView) convertView
							.findViewById(R.id.textStatus));
					appStatus.setVisibility(View.INVISIBLE);
				} else {
					convertView.findViewById(R.id.textAltAdress).setVisibility(
							View.INVISIBLE);
					convertView.findViewById(R.id.textPriority).setVisibility(
							View.INVISIBLE);
					TextView appStatus = ((TextView) convertView
							.findViewById(R.id.textStatus));
					appStatus.setVisibility(View.VISIBLE);
					appStatus.setText(item.getAppointmentStatus().getMnemonic());
					appStatus.setTextColor(item.getAppointmentStatus()
							.getColor());
				}
			}
			return convertView;
		}

		@SuppressLint("InflateParams")
		private View createView(int type) {
			View result;
			if (type == 4) {
				result = mInflater.inflate(R.layout.dayitemworktime, null);
			} else if (type == 5) {
				result = mInflater.inflate(R.layout.dayitemworktimefooter, null);
			} else if (type == 12) {
				result = mInflater.inflate(R.layout.dayitemworktimeunplanned,
						null);
			} else if (type == 99) {
				result = mInflater.inflate(R.layout.dayitemseperator, null);
			} else if (type == 1
					|| type == 6) {
				result = mInflater.inflate(R.layout.appointmentitemroot, null);
			} else
				result = null;
			return result;

		}

		public android.widget.Filter getFilter() {
			return null;
		}

        public void onClick(View v) {
            // Only enabled action buttons start a task. The double check of isClickLocked lets a
            // tap that lost the race return without queuing a second task.
            if (v != null && v.isEnabled()) {
                try {
                    if (v.getId() == R.id.ButtonAction) {
                        if (!this.isClickLocked) {
                            synchronized (this.isClickLock) {
                                if (!this.isClickLocked) {
                                    this.isClickLocked = true;
                                    new ASyncActionTask(frmDay.this, v).execute(new Integer[0]);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtils.LogDebug("CarewareSmartDebug:ActionButtonClicked " + e.getMessage());
                }
            }

        }

        /**
         * Fills an appointment row (types 1 and 6): text rows, cached products, priority,
         * messages, icons, expand area and times. The action button's icon and click behaviour
         * follow a fixed order of checks on validity, offer status and registration state.
         */
        private void setAppointmentInformation(View convertView, final DayItem item, int position) {
            TextView textTimeStart = (TextView) convertView.findViewById(R.id.textTimeStart);
            TextView textTimeEnd = (TextView) convertView.findViewById(R.id.textTimeEnd);
            TextView textPriority = (TextView) convertView.findViewById(R.id.textPriority);
            ImageView textAlternateAddress = (ImageView) convertView.findViewById(R.id.textAltAdress);
            ImageButton actionButton = (ImageButton) convertView.findViewById(R.id.ButtonAction);
            TextView textProducts = (TextView) convertView.findViewById(R.id.textProducts);
            TextView textFullProducts = (TextView) convertView.findViewById(R.id.textDetailProducts);
            // The tag stores the list position. ActionButtonClicked reads it to find the item and
            // the visible row.
            actionButton.setTag(position);
            ((TextView) convertView.findViewById(R.id.textLine)).setText(item.getRow1());
            ((TextView) convertView.findViewById(R.id.textLine2)).setText(item.getRow2());
            ((TextView) convertView.findViewById(R.id.textLine3)).setText(item.getRow3());
            TextView textLineAbbrev = (TextView) convertView.findViewById(R.id.textLineAbbrev);
            // A known gender puts its abbreviation in front of the first row.
            if (!StringUtils.IsNullOrWhiteSpace(item.getGenderAbbreviation())) {
                ((TextView) convertView.findViewById(R.id.textLine)).setText(String.format("%s %s", item.getGenderAbbreviation(), item.getRow1()));
                textLineAbbrev.setVisibility(View.GONE);
            } else {
                textLineAbbrev.setVisibility(View.GONE);
            }
            // Products are computed once and cached on the item. A location's full title equals
            // the short one, while client items get a "P: " prefix; type 6 rows of defined client
            // registrations use the recorded product.
            if (item.getProductTitle() == null) {
                if (ResourceTypeAdapter.IsClient(item.getAppointmenttype_id()) || ResourceTypeAdapter.IsLocation(item.getAppointmenttype_id())) {
                    if (item.getDayitemType() == 1) {
                        String[] fullText = frmDay.this.getProducts(item);
                        item.setProductTitle(frmDay.this.formatProductsText(fullText, true));
                        if (ResourceTypeAdapter.IsLocation(item.getAppointmenttype_id())) {
                            item.setProductFullTitle(item.getProductTitle());
                        } else {
                            item.setProductFullTitle("P: " + frmDay.this.formatProductsText(fullText, false));
                        }
                    } else if (item.getDayitemType() == 6 && !item.IsUndefined() && ResourceTypeAdapter.IsClient(item.getAppointmenttype_id())) {
                        item.setProductTitle(RecordedAdapter.getRecordedProduct(frmDay.this, item.getInternalItemID()));
                        item.setProductFullTitle("P: " + item.getProductTitle());
                    } else {
                        item.setProductFullTitle(null);
                        item.setProductTitle(null);
                    }
                }
            }

            if (item.getProductFullTitle() == null) {
                textFullProducts.setVisibility(View.GONE);
            } else {
                textFullProducts.setText(item.getProductFullTitle());
            }

            textProducts.setText(item.getProductTitle());
            // The priority appears as "P<n>" only when it is above 0 and listed in
            // visiblePriorities. For example, 3 with A16 "1,3" shows "P3".
            if (item.getPriority() > 0 && frmDay.this.visiblePrioritiesContains(item.getPriority())) {
                textPriority.setText(String.format("P%d", new Object[] { item.getPriority() }));
            } else {
                textPriority.setVisibility(View.INVISIBLE);
            }

            if (!StringUtils.IsNullOrWhiteSpace(item.getMessageInfo())) {
                ((TextView) convertView.findViewById(R.id.sumMessageText)).setText(item.getMessageInfo());
                convertView.findViewById(R.id.sumMessage).setVisibility(View.VISIBLE);
                ImageView imageMessage = (ImageView) convertView.findViewById(R.id.imageMessage);
                imageMessage.setVisibility(View.VISIBLE);
                if (item.getMessageStatus() == 1) {
                    ((ImageView) convertView.findViewById(R.id.sumMessageImage)).setImageResource(R.drawable.message_new);
                    imageMessage.setImageResource(R.drawable.message_new);
                }
            } else {
                convertView.findViewById(R.id.sumMessage).setVisibility(View.GONE);
            }

            if (item.isOfMultipleBirth()) {
                View iconIsOfMultipleBirthView = convertView.findViewById(R.id.iconIsOfMultipleBirth);
                if (iconIsOfMultipleBirthView != null) {
                    iconIsOfMultipleBirthView.setVisibility(View.VISIBLE);
                }
            }

            // A value of 0 means no alternative address image; 1 and any other value pick one of
            // two icons.
            if (getHasAlternativeAddressImage(item.getHasAlternativeAddress()) != 0) {
                textAlternateAddress.setImageResource(getHasAlternativeAddressImage(item.getHasAlternativeAddress()));
            }

            // Valid type bit 4 shows the marker overlay.
            if ((item.getValidType() & 4) == 4) {
                convertView.findViewById(R.id.appointmentItemDead).setVisibility(View.VISIBLE);
            }

            // The action button is only clickable for valid items that are not in a TOA/OVG state
            if ((item.getValidType() == 0 || item.getValidType() == 4) && (!item.getAppointmentStatus().getMnemonic().equals("TOA") && !item.getAppointmentStatus().getMnemonic().equals("OVG"))) {
                // Only these rows route taps to the adapter's onClick and ASyncActionTask. Other
                // rows keep an inactive, transparent button.
                actionButton.setOnClickListener(EfficientAppAdapter.this);
            } else {
                actionButton.setBackgroundColor(Color.TRANSPARENT);
            }

            final LinearLayout management = (LinearLayout) convertView.findViewById(R.id.expandArea);
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A row toggles its expand area only when it has products, key info or a
                    // message to show, and it stores the new collapsed state on the item.
                    if (item.getProductFullTitle() != null || !StringUtils.IsNullOrWhiteSpace(item.getKeyInfo()) || !StringUtils.IsNullOrWhiteSpace(item.getMessageInfo())) {
                        int visibility = management.getVisibility() == View.GONE? View.VISIBLE: View.GONE;
                        management.setVisibility(visibility);
                        item.setCollapsed(!item.getCollapsed());
                    }
                }
            });
            management.setVisibility(item.getCollapsed()? View.GONE: View.VISIBLE);

            if (!item.IsUndefinedNotStarted()) {
                // The start shows the registered time when there is one and the planned time
                // otherwise. An undefined item that has not started shows nothing.
                textTimeStart.setText(DateTime.FormatTime(!item.getRecorded_start().equals(DateTime.MinDate())? item.getRecorded_start(): item.getAppointment_start()));
            } else {
                textTimeStart.setText("");
            }

            if (!item.getRecorded_end().equals(DateTime.MinDate())) {
                textTimeEnd.setText(DateTime.FormatTime(item.getRecorded_end()));
            } else {
                textTimeEnd.setText(item.getAppointment_end() == null? "": DateTime.FormatTime(item.getAppointment_end()));
            }


            // The icon is chosen by the first matching condition: incoming offer, outgoing offer,
            // OVG, the forbidden and pause bits, notify, not started, barcode flow, form flow,
            // running, unsigned, intramural, and finally the clock.
            if ((item.getValidType() & 8) == 8) {
                actionButton.setImageResource(R.drawable.toa_in);
            } else if (item.getAppointmentStatus().getMnemonic().equals("TOA")) {
                actionButton.setImageResource(R.drawable.toa_out);
            } else if (item.getAppointmentStatus().getMnemonic().equals("OVG")) {
                actionButton.setImageResource(R.drawable.toa_ovg);
            } else if ((item.getValidType() & 1) == 1) {
                actionButton.setImageResource(R.drawable.house_forbidden);
            } else if ((item.getValidType() & 2) == 2) {
                actionButton.setImageResource(R.drawable.house_pause);
            } else if (frmDay.this.showNotify && !item.getHasNotified() && (item.getActionType() & 1) == 1 && DateTime.IsNullOrMin(item.getRecorded_start())) {
                actionButton.setImageResource(R.drawable.notify);
            } else if (DateTime.IsNullOrMin(item.getRecorded_start()) || item.getAppointmenttype_id() == -2) {
                if (IntramuralHelper.IsIntramuralEnabled() && item.getAppointmenttype_id() != -2) {
                    actionButton.setImageResource(R.drawable.checkbox_unchecked);
                } else {
                    actionButton.setImageResource(R.drawable.house_start);
                }
            } else if (item.getDayitemType() == 1 && item.getAppointmentStatus().getMnemonic().equals("IN") && BarcodeHelper.AppointmentShouldShowInFlowAsync(frmDay.this, item.getInternalItemID())) {
                actionButton.setImageResource(R.drawable.barcode_start);
                // This listener replaces the adapter listener set above, so the button goes
                // straight to barcode scanning instead of ASyncActionTask.
                actionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        frmDay.this.ScanBarCode(item);
                    }
                });
            } else if (item.getDayitemType() == 1 && item.getAppointmentStatus().getMnemonic().equals("IN") && item.shouldShowFormInFlow()) {
                actionButton.setImageResource(R.drawable.form_flow);
                // This listener also replaces the adapter listener. It resolves the client and
                // lets PdfStart open or offer the flow forms, using the tapped button as the
                // anchor for the choice menu.
                actionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Appointment appointment = AppointmentAdapter.getAppointment(Global.getGlobalApplicationContext(), item.getInternalItemID());
                        int clientID = EfficientAppAdapter.this.getClientId(appointment);
                        frmDay.this.PdfStart(appointment, clientID, v);
                    }
                });
            } else if (DateTime.IsNullOrMin(item.getRecorded_end()) && (item.getDayitemType() == 1 || item.IsUndefined())) {
                actionButton.setImageResource(R.drawable.house_stop);
            } else if (frmDay.this.mustSign && item.getDayitemType() == 1 && !item.isHasSigned()) {
                actionButton.setImageResource(R.drawable.pen_blue);
            } else if (IntramuralHelper.IsIntramuralEnabled() && item.getAppointmenttype_id() != -1) {
                actionButton.setImageResource(R.drawable.checkbox_checked);
            } else {
                actionButton.setImageResource(R.drawable.clock);
            }


            if (item.getHasNotes()) {
                convertView.findViewById(R.id.imageNote).setVisibility(View.VISIBLE);
            }

            if (BackOfficeNoteIndicatorHelper.ShouldShowIndicator(item.getHasBackOfficeInformation(), item.getHasServiceScheduleDescription())) {
                convertView.findViewById(R.id.imageBackoffice).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.imageBackoffice).setVisibility(View.INVISIBLE);
            }

            if (!StringUtils.IsNullOrWhiteSpace(item.getKeyInfo()) || item.getKey_needed()) {
                ((TextView) convertView.findViewById(R.id.textDetailKeyinfo)).setText(item.getKeyInfo());
                convertView.findViewById(R.id.sumKeyInfo).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.textKeyInfo).setVisibility(View.VISIBLE);
            }

            // Items with original times, or created by this contract, get blue name text.
            if (!StringUtils.IsNullOrWhiteSpace(item.getOriginalTimes()) || item.getCreatedBy() == frmDay.this.employeeContractID) {
                int newScheduledItemColor = ColorHelper.getColor(frmDay.this.getApplicationContext(), R.color.content_medium_blue);
                ((TextView) convertView.findViewById(R.id.textLine)).setTextColor(newScheduledItemColor);
                ((TextView) convertView.findViewById(R.id.textLineAbbrev)).setTextColor(newScheduledItemColor);
            }

            // Same odd-row striping as the work time rows.
            if (item.getInternalPosition() % 2 == 1) {
                convertView.findViewById(R.id.lineItem).setBackgroundColor(ColorHelper.getColor(frmDay.this.getApplicationContext(), R.color.supportive_light_blue));
            }

        }

        // Resolves the client (person) belonging to the resources of an appointment
        private int getClientId(Appointment appointment) {
            // Type 8 resolves through the care schedule and type 11 through the service schedule,
            // whose own client id above 0 is returned at once; other types treat the resource as a
            // product directly. zopProduct and zop are declared outside the loop, so the result is
            // the person of the last resource that yielded a zop, or 0 when none did.
            int personId = 0;
            ZopProduct zopProduct = null;
            Zop zop = null;

            for (AppointmentResource appointmentResource : appointment.getAppointmentResources()) {
                if (appointment.getAppointmenttype_id() == 8) {
                    Careschedule careschedule = CarescheduleAdapter.getCareschedule(Global.getGlobalApplicationContext(), appointmentResource.getResource_id());
                    if (careschedule != null) {
                        zopProduct = careschedule.getZopproduct();
                    }
                } else if (appointment.getAppointmenttype_id() == 11) {
                    ServiceSchedule serviceSchedule = ServiceScheduleAdapter.getServiceScheduleFromMoment(Global.getGlobalApplicationContext(), appointmentResource.getResource_id());
                    if (serviceSchedule != null && serviceSchedule.getClientId() != null && serviceSchedule.getClientId() > 0) {
                        return serviceSchedule.getClientId();
                    }

                    if (serviceSchedule != null && serviceSchedule.getZopproduct() != null) {
                        zopProduct = serviceSchedule.getZopproduct();
                    }
                } else {
                    zopProduct = ZopProductAdapter.getZopProduct(Global.getGlobalApplicationContext(), appointmentResource.getResource_id());
                }

                if (zopProduct != null) {
                    zop = ZopAdapter.getZop(Global.getGlobalApplicationContext(), zopProduct.getZopID());
                }

                if (zop != null) {
                    personId = zop.getPersonID();
                }
            }

            return personId;
        }

        /**
         * Runs ActionButtonClicked off the UI thread and turns its published values into UI
         * actions in onProgressUpdate.
         */
        private class ASyncActionTask extends AsyncTask<java.lang.Integer, Object, Integer> {
            View view;

            ASyncActionTask(Context context, View v) {
                view = v;
            }

            /**
             * Exposes publishProgress, so ActionButtonClicked can post codes and items from the
             * background thread.
             */
            public void publish(Object... values) {
                publishProgress(values);
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            public void onProgressUpdate(Object... values) {
                if (values == null || values.length <= 0) return;

                if (values[0] instanceof Integer) {
                    switch ((int)(Integer)values[0]) {
                        case 1:
                            frmDay.this.showKM();
                            break;
                        case 2:
                            Toast.makeText(frmDay.this, R.string.worktime_action_started, Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            Toast.makeText(frmDay.this, "Unable to perform click action", Toast.LENGTH_SHORT).show();
                            break;
                        case 101:
                            Toast.makeText(frmDay.this, R.string.worktime_start_expired, Toast.LENGTH_SHORT).show();
                            break;
                        case 102:
                            Toast.makeText(frmDay.this, R.string.worktime_start_first, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else if (values[0] instanceof DayItem) {
                    DayItem dii = (DayItem)values[0];
                    switch (dii.getAction()){
                        case 1:
                            frmDay.this.showDefineRegistrationDialog(dii);
                            break;
                        case 2:
                            Intent TabbedAppInfo = new Intent(frmDay.this, frmAppointmentInfo.class);
                            TabbedAppInfo.putExtra("isAppointment", dii.IsAppointment());
                            TabbedAppInfo.putExtra("internalitem_id", dii.getInternalItemID());
                            TabbedAppInfo.putExtra("resourcetype", dii.getAppointmenttype_id());
                            TabbedAppInfo.putExtra("type_id", dii.getDayitemType());
                            if(dii.getRecorded_start() != null && !dii.getRecorded_start().equals(DateTime.MinDate())){
                                TabbedAppInfo.putExtra("CurrentTab", "Registration");
                            }
                            TabbedAppInfo.putExtra("RegistrationAllowed", dii.IsRegistrationAllowed());
                            TabbedAppInfo.putExtra("date", currentDate);
                            TabbedAppInfo.putExtra("ClientName", dii.getRow1());
                            startActivityForResult(TabbedAppInfo, ACTIVITY_APPOINTMENTINFO);
                            break;
                        case 601:
                            Intent frmSign = new Intent(frmDay.this, frmSignature.class);
                            frmSign.putExtra("internalItemID", dii.getInternalItemID());
                            startActivityForResult(frmSign, ACTIVITY_SIGNREGISTRATION);
                            break;
                        case 501:
                            Intent frmNot = new Intent(frmDay.this, frmNotify.class);
                            frmNot.putExtra("internalItemID", dii.getInternalItemID());
                            startActivity(frmNot);
                            break;
                        case 2000:
                        case 2001:
                            Intent frmRemark = new Intent(frmDay.this, RegistrationRemarkPopup.class);
                            frmRemark.putExtra("internalItemId", dii.getInternalItemID());
                            frmRemark.putExtra("isRequired", true);
                            int requestCode = dii.getAction() == 2001 ? ACTIVITY_ADDREMARKANDSTARTKM : ACTIVITY_ADDREMARK;
                            frmDay.this.startActivityForResult(frmRemark, requestCode);
                            break;
                    }
                } else if (values[0] instanceof OpenAppointmentException) {
                    OpenAppointmentException e = (OpenAppointmentException)values[0];
                    Toast.makeText(frmDay.this, String.format(getResources().getString(R.string.appointment_open_appointment), DateTime.FormatDateTimeShort(e.GetDate())), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected Integer doInBackground(java.lang.Integer... integers) {
                ActionButtonClicked(this, view);

                return 0;
            }

            @Override
            protected void onPostExecute(Integer res) {
                frmDay.this.updateAppointments();

                isClickLocked = false;
            }
        }

        private int getHasAlternativeAddressImage(byte v) {
            // 0 means no alternative address, 1 the plain icon, any other value the variant icon.
            if (v == 0) {
                return 0;
            } else if (v == 1) {
                return R.drawable.alt_adress;
            } else {
                return R.drawable.alt_adress_new;
            }
        }

        private View GetListChildByActionButtonTag(View actionView) {
            // Finds the visible row whose action button carries the same position tag, comparing
            // as strings. Rows scrolled off screen are not children of the list, so they give
            // null.
            if (!(actionView.getTag() instanceof Number))
                return null;

            int childCount = frmDay.this.getListView().getChildCount();
            for (int i=0; i < childCount; i++) {
                View listView = frmDay.this.getListView().getChildAt(i);
                if (listView != null) {
                    View BtnActionView = frmDay.this.getListView().getChildAt(i).findViewById(R.id.ButtonAction);
                    if(BtnActionView != null && BtnActionView.getTag() != null) {
                        if(actionView.getTag().toString().equals(BtnActionView.getTag().toString())) {
                            return listView;
                        }
                    }
                }
            }
            return null;
        }

        private void ActionButtonClicked(ASyncActionTask task, View button) {
            // Decides in the background what a tap means from the item's state, lock checks and
            // config, then either changes data directly or publishes a request for the UI. The
            // work time exceptions are mapped to status codes.
            Context ctx = getApplicationContext();

            try {
                int position = (Integer)button.getTag();
                DayItem dii = dayitems.get(position);
                View vList = GetListChildByActionButtonTag(button);

                // A row that is no longer visible aborts with code 3.
                if (vList == null) {
                    task.publish(3);
                    return;
                }

                Date now = DateTime.CurrentDateTime();
                int DateDiff;
                if(DateTime.CurrentDate().equals(currentDate)) {
                    DateDiff = 0;
                } else {
                    DateDiff = DateTime.getDayDifference(currentDate, DateTime.CurrentDateTime());
                }

                // Same three-hour window as the header work time button: the real time is kept
                // unless the shown day is further away.
                if (DateDiff != 0 && (currentDate.before(DateTime.getDate(now)) && !currentDate.equals(DateTime.getDate(DateTime.AddHours(now, -3))) || currentDate.after(DateTime.getDate(now)) && !currentDate.equals(DateTime.getDate(DateTime.AddHours(now, 3)))))
                    now = DateTime.AddDays(now, -DateDiff);

                // A pending notification comes first: notify is offered before anything else can
                // start.
                if (showNotify && (dii.getActionType() & 1) == 1 && !dii.getHasNotified() && DateTime.IsNullOrMin(dii.getRecorded_start())) {
                    dii.setAction(501);
                    task.publish(dii);
                } else if (DateTime.IsNullOrMin(dii.getRecorded_start()) && dii.getDayitemType() == 1 && (ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(currentDate), employeeContractID, 1, frmDay.this) && ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(now), employeeContractID, 1, frmDay.this))) {
                    // Starting needs an unstarted appointment (type 1) and both the shown day and
                    // the moved current day unlocked. An appointment still open elsewhere raises
                    // an OpenAppointmentException with its date.
                    boolean isLocation = ResourceTypeAdapter.IsLocation(dii.getAppointmenttype_id());

                    //open appointments
                    if (AppointmentAdapter.openAppointmentCheck(ctx, dii.getInternalItemID(), employeeContractID, isLocation)) {
                        AppointmentException e = new OpenAppointmentException();
                        e.SetDate(AppointmentAdapter.GetOpenAppointment(ctx, dii.getInternalItemID(), employeeContractID));
                        throw e;
                    }
                    // Intramural mode records the appointment at once with status "G"; otherwise
                    // it starts with status "IN", and result 1 brings the kilometre check and the
                    // started toast.
                    if (IntramuralHelper.IsIntramuralEnabled()) {
                        AppointmentAdapter.recordAppointment(ctx, dii.getInternalItemID());
                        dii.setAppointmentstatustype_id(AppointmentStatusAdapter.getStatus(ctx, "G").getId());
                    } else {
                        int result = AppointmentAdapter.startAppointment(ctx, dii.getInternalItemID(), now, currentDate);
                        dii.setAppointmentstatustype_id(AppointmentStatusAdapter.getStatus(ctx, "IN").getId());
                        if (result == 1) {
                            if (autoKM && ExpenseAdapter.getCurrentKM(frmDay.this, employeeContractID) == null) {
                                task.publish(1);
                            }

                            task.publish(2);
                        }
                    }
                } else if (DateTime.IsNullOrMin(dii.getRecorded_end()) && (ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(now), employeeContractID, 1, frmDay.this) && ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(dii.getRecorded_start()), employeeContractID, 1, frmDay.this)) && (dii.getDayitemType() == 1 && !DateTime.IsNullOrMin(dii.getRecorded_start()))) {
                    // A running appointment whose start day and current day are unlocked is
                    // stopped, including any kilometre or remark follow-up.
                    StopAppointment(dii);
                } else if (DateTime.IsNullOrMin(dii.getRecorded_end()) && (ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(now), employeeContractID, 1, frmDay.this) && ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(dii.getRecorded_start()), employeeContractID, 1, frmDay.this)) && ((dii.getDayitemType() == 6 && dii.getAppointmenttype_id() == -2))) {
                    // A type 6 item with appointment type id -2 starts an undefined registration,
                    // and a failed start ends the action silently.
                    if (!UndefinedRecordedAdapter.startUndefinedRecorded(frmDay.this, dii.getInternalItemID(), now))
                        return;
                } else if (DateTime.IsNullOrMin(dii.getRecorded_end()) && (ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(now), employeeContractID, 1, frmDay.this) && ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(dii.getRecorded_start()), employeeContractID, 1, frmDay.this)) && ((dii.getDayitemType() == 6 && dii.IsUndefined()) && !DateTime.IsNullOrMin(dii.getRecorded_start()))) {
                    //if undefined then check for endtime after starttime to prevent conflicts
                    if (dii.getRecorded_start().after(now)) {
                        // Keeps the undefined stop after its start, in the same way as
                        // StopAppointment: a start later than now adds a day, and an equal time
                        // adds a minute.
                        now = DateTime.AddDay(now);
                    } else if (now.getTime() == dii.getRecorded_start().getTime()) {
                        now = DateTime.AddMinute(now);
                    }
                    // A successful stop publishes action 1, which opens the define dialog.
                    if (UndefinedRecordedAdapter.stopUndefinedRecorded(frmDay.this, dii.getInternalItemID(), now)) {
                        dii.setAction(1);
                        task.publish(dii);
                    }
                } else if (mustSign && dii.getDayitemType() == 1 && !dii.isHasSigned()) {
                    // An unsigned, finished appointment on unlocked days goes to the signature
                    // screen; unfinished or locked ones open the information screen.
                    if (!DateTime.IsNullOrMin(dii.getRecorded_end()) && !DateTime.IsNullOrMin(dii.getRecorded_start()) && ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(dii.getRecorded_end()), employeeContractID, 1, frmDay.this) && ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(dii.getRecorded_start()), employeeContractID, 1, frmDay.this)) {
                        dii.setAction(601);
                    } else {
                        dii.setAction(2);
                    }
                    task.publish(dii);
                } else {
                    // Every other state opens the information screen.
                    dii.setAction(2);
                    task.publish(dii);
                }
            } catch (ExpiredWorkTimeException e) {
                // Work time exceptions become codes 101 and 102. Any other AppointmentException
                // ends the action without a message.
                task.publish(101);
            } catch (MissingWorkTimeException e) {
                task.publish(102);
            } catch (OpenAppointmentException e) {
                task.publish(e);
            } catch (AppointmentException e) {
            }
        }
	}
}
