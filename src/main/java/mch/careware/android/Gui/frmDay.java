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

public final class frmDay extends ListActivity implements View.OnCreateContextMenuListener, Runnable {
	/**
	 * Static, so the list is shared by every instance of this screen.
	 */
	private static List<DayItem> dayitems;

	/**
	 * Intent extra key selecting VIEWAPPOINTMENTS or VIEWREGISTRATIONS; when it is absent, the
	 * appointments view is used.
	 */
	public static final String OPENVIEWKEY = "OPENVIEW";
	public static final int VIEWAPPOINTMENTS = 1;
	public static final int VIEWREGISTRATIONS = 2;
	private int currentview = VIEWAPPOINTMENTS;

	/**
	 * ACTIVITY_, MENU_, CONTEXTMENU_ and ACTION_ values are separate id spaces and repeat across
	 * groups (MENU_ADD_REG and ACTIVITY_OFFERAPPOINTMENT are both 1). Keep each value unique only
	 * within its own group.
	 */
	private static final int ACTIVITY_STARTKM = 0;
	private static final int ACTIVITY_OFFERAPPOINTMENT = 1;
	private static final int ACTION_SUCCESS = 0;
	private static final int ACTION_FAILED = 1;
	private static final int CONTEXTMENU_OPENINFO = 0;
	private static final int CONTEXTMENU_OPENREG = 1;
	private static final int CONTEXTMENU_TOA_OFFER = 2;
	private static final int CONTEXTMENU_TOA_REJECT = 3;
	private static final int CONTEXTMENU_TOA_ACCEPT = 4;
	private static final int CONTEXTMENU_TOA_CANCEL = 5;
	private static final int CONTEXTMENU_TOA_STATUS = 6;
	private static final int ACTIVITY_STATUSOFFER = 2;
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
	/**
	 * RESULT_OK here is 1 and hides the inherited Activity.RESULT_OK (-1), so inside this class an
	 * unqualified RESULT_OK never matches a result set with the platform constant.
	 */
	private static final int RESULT_ERROR = 0;
	private static final int RESULT_OK = 1;
	private static final int DATA_SUCCESS = 1;
	private static final int DATA_FAILED = 2;
	private static final int ACTION_EDITCHART = 12;
	private static final int ACTIVITY_PDF = 29;
	public static boolean refreshOnReturn = false;
	private Date currentDate;
	private List<Date> chartDates;
	private int current_action;
	private int action_result;
	private int data_result;
	private int contextMenuType = 0;
	private int user_id;
	private int employeeContractID;
	private int result_code;
	private int result_message;
	private int resultStatus;

	private Appointment selectedAppointment;
	private int selectedClientId;
	private int[] visiblePriorities;
	private long internalItemId;
	private int settingC21;
	private boolean settingC63;
	private boolean settingC01;
	private boolean autoKM;
	private boolean showKM;
	private boolean planAppointmentAllowed;
	private boolean canDeleteClientAppointment;
	private boolean hasRegistered;
	private boolean offerToaAllowed;
	private boolean offerToaAllowedToEmployee;
	private boolean handinPerDayAllowed;

	private boolean hasRegistrationRights;
	private boolean hasGeneratedKMExpense=false;
	private boolean isAutGenKMOptionBusy=false;
	private Object autGenKMOptionLock=new Object();
	private boolean isMenuLocked;

	private ProgressDialog pd;
	private Handler handler;
	private boolean acceptToaAllowed;
	private static final int CONTEXT_DATA = 22;
	private boolean fold_out;
	private int submit;
	private Attachment attachmentToDownload;
	private boolean dayIsNotLocked;
	private boolean dayIsNotLockedCosts;
	private boolean dayIsRecoverable;
	private boolean mustSign;

	private boolean showNotify;
	
	private ProgressDialog pdfLoadingDialog;
	private List<FormInFlowViewModel> formsList;
	private String alertMessage="";
	String message;

	private int mYear;
	private int mMonth;
	private int mDay;
	private MessageCountTracker messageCountTracker;

	private AlertDialog dialogRemoveRegistration;
	private AlertDialog dialogDefineRegistration;
	/**
	 * Shared by the remove and define dialogs. Whichever dialog was shown last owns it, and its
	 * positive click reads what that dialog stored.
	 */
	private volatile Bundle dialogBundle;
	private boolean firstCreated = true;
	private boolean onModuleOpenRefresh;
	private AlertDialog agendaRefreshAlertDialog;
	private ProgressDialog agendaRefreshProgressDialog;
	private boolean inRefresh;

	private EfficientAppAdapter adap;
	private Object hasRegisteredLock = new Object();
	private boolean generateKMCostRegistrationsSupported;
	private GenerateKMRegistrationManager generateKMRegistrationManager = new GenerateKMRegistrationManager();
	private AlertDialog revertGeneratedKMDialog = null;
	private ProgressDialog revertingDialog;
	private ProgressDialog processMomentDialog;
	private final int REQUEST_ACCESS_STORAGE = 1;

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			// DatePicker months and GregorianCalendar months are both zero-based, so the value
			// passes through unchanged. Picking 5 March gives monthOfYear 2.
			Date selectedDate = new GregorianCalendar(mYear, mMonth, mDay).getTime();
			// Only a different day resets the screen; picking the day already shown does nothing.
			if (!DateTime.getDate(currentDate).equals(selectedDate)) {
				currentDate = selectedDate;
				// SyncService gets the new date before the view reloads and the adapter is set
				// again.
				SyncService.SetDate(selectedDate);
				((TextView) findViewById(R.id.breadCrumb))
						.setText(getResources().getString(R.string.menu_bs_agenda_my) + " "
						+ getResources().getString(R.string.breadcrumb_agenda) + ": "
						+ DateTime.FormatPrint(currentDate));
				updateCalendarText(currentDate);
				RefreshDayView();
				setListAdapter(adap);
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || StringUtils.IsNullOrWhiteSpace(intent.getAction())) {
				return;
			}
			String action = intent.getAction();
			Date broadcastDate = (Date) intent.getSerializableExtra("Date");
			// If currentDate is null, for example when the intent extras carry no "Date",
			// broadcasts are matched against today.
			Date shownDate = Coalescer.Coalesce(currentDate, DateTime.CurrentDate());
			// A broadcast without a Date never counts as being for the shown day.
			boolean isForShownDate = broadcastDate != null && shownDate.equals(broadcastDate);

			// The first branch answers only a refresh this screen started (inRefresh) for the day
			// on screen. It ends that refresh, releases a menu lock held by the automatic KM
			// option, and always dismisses the progress dialog.
			if ((action.equals("mch.careware.android.Broadcast.Sync:AppointmentsRefreshed")
					|| action.equals("mch.careware.android.Broadcast.Sync:AppointmentsNoRefresh")
					|| action.equals("mch.careware.android.Broadcast.Sync:AppointmentsRefreshFailed"))
					&& inRefresh && isForShownDate) {
				// Reply to a refresh that this screen requested
				inRefresh = false;
				if (isAutGenKMOptionBusy) {
					isAutGenKMOptionBusy = false;
					isMenuLocked = false;
				}
				// An AppointmentsNoRefresh reply skips the reload; refreshed and failed replies
				// both reload the list.
				if (!action.equals("mch.careware.android.Broadcast.Sync:AppointmentsNoRefresh")) {
					updateAppointments();
				}
				agendaRefreshProgressDialog.dismiss();
			} else if (action.equals("mch.careware.android.Broadcast.Sync:AppointmentsRefreshFailed")
					&& inRefresh && isForShownDate) {
				inRefresh = false;
				updateAppointments();
				agendaRefreshProgressDialog.dismiss();
				agendaRefreshAlertDialog.setTitle("Refresh failed for the requested date");
				agendaRefreshAlertDialog.show();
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
		// Must run before setContentView, or the platform rejects the window feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// When the helper reports the process was killed, onCreate stops here with no layout,
		// receivers or adapter.
		if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState))
			return;
		AppSwitchProtectionUtils.Protect(this);

		setContentView(R.layout.appointmentlist);
		StatusBarUtils.EnsureStatusBarColor(this);
		HideShowMenu();

		if (savedInstanceState == null) {
			currentDate = DateTime.CurrentDate();
			onModuleOpenRefresh = true;
		}
		// Runs after the defaults above, so extras override them. Extras without a "Date" leave
		// currentDate null even on a fresh start.
		ReadSuppliedBundle(getIntent().getExtras());
		try {
			user_id = ((Global) getApplicationContext()).getEmployee()
					.getCurrentContract().getUserID();
			employeeContractID = ((Global) getApplicationContext()).getEmployee()
					.getCurrentContract().getID();
		} catch (Exception e) {
			// Only when the application reports it was restored is the user sent back to login,
			// with the stack cleared and "loggedout" set.
			if (((Global) getApplicationContext()).isRestored()) {
				((Global) getApplicationContext()).setRestored(true);
				Intent login = new Intent(this, loginCareware.class);
				login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				login.putExtra("loggedout", true);
				startActivity(login);
			}
			LogUtils.LogError("onCreate crashed", e);
			// finish() does not leave onCreate; the registration, adapter and dialog steps below
			// still run.
			finish();
		}

		RegisterWatchers();
		getListView().setOnCreateContextMenuListener(this);
		registerForContextMenu(getListView());

		// The adapter is built on the application context and is set again after each date change.
		adap = new EfficientAppAdapter(this.getApplicationContext());
		this.setListAdapter(adap);

		CreateDialogs();
		initiateLayout();
		InitializeRefresher();
	}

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
	 * Missing keys give a null date, no refresh on open, and the appointments view.
	 */
	private void ReadSuppliedBundle(Bundle extraBundle) {
		if (extraBundle != null) {
			currentDate = (Date) extraBundle.getSerializable("Date");
			onModuleOpenRefresh = extraBundle.getBoolean("onModuleOpenRefresh");
			currentview = extraBundle.getInt(OPENVIEWKEY, VIEWAPPOINTMENTS);
		}
	}

	/**
	 * Writes the same three keys that ReadSuppliedBundle reads, so a bundle saved here can be read
	 * back.
	 */
	private void SaveSuppliedState(Bundle outState) {
		if (outState != null) {
			outState.putSerializable("Date", currentDate);
			outState.putBoolean("onModuleOpenRefresh", onModuleOpenRefresh);
			outState.putInt(OPENVIEWKEY, currentview);
		}
	}

	/**
	 * Locks on the activity. The tracker is created once and reused; disabling only stops it, and
	 * the instance is kept for the next start.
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
	 * Any earlier alert is dismissed and replaced, so at most one is open and the field always
	 * points to the one on screen.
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
		String text = "agendaRefreshAlertDialogClickListener";
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				agendaRefreshAlertDialog.dismiss();
			}
		};
		DetachableClickListener wrapped = DetachableClickListener.wrap(text, listener);
		builder.setPositiveButton(R.string.ok, wrapped);
		agendaRefreshAlertDialog = builder.create();
		agendaRefreshAlertDialog.show();
		// Bound to the dialog only after create() and show(), because the dialog does not exist
		// before that.
		wrapped.clearOnDetach(agendaRefreshAlertDialog);
	}

	private void showRemoveRegistrationDialog(DayItem dayitem) {
		if (dialogRemoveRegistration != null) {
			dialogRemoveRegistration.dismiss();
			dialogRemoveRegistration = null;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int id = R.string.note_delete;
		builder.setTitle(id);
		String text = "dialogRemoveRegistrationPositiveClickListener";
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@SuppressWarnings("synthetic-access")
			public void onClick(DialogInterface dialog, int id) {
				long itemId = dialogBundle.getLong("InternalItemID");
				int type = dialogBundle.getInt("Type");
				boolean isEmptyReg = dialogBundle.getBoolean("isEmptyReg");
				new RemoveRegistrationTask(frmDay.this, isEmptyReg, itemId, type).execute();
			}
		};
		DetachableClickListener wrapped = DetachableClickListener.wrap(text, listener);
		builder.setCancelable(false);
		int id1 = R.string.ok;
		builder.setPositiveButton(id1, wrapped);
		String text1 = "dialogRemoveRegistrationNegativeClickListener";
		DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {

			@SuppressWarnings("synthetic-access")
			public void onClick(DialogInterface dialog, int id) {
			}
		};
		DetachableClickListener wrapped1 = DetachableClickListener.wrap(text1, listener1);
		int id2 = R.string.cancel;
		builder.setNegativeButton(id2, wrapped1);
		// The confirm text is inserted at position 0 later, giving "<confirm text>\r\n'<row1>':
		// <start> - <end>".
		StringBuilder message = new StringBuilder("\r\n'");
		// A blank first row falls back to the worktime title.
		String row1 = StringUtils.IsNullOrWhiteSpace(dayitem.getRow1())
				? getString(R.string.dayitem_worktime_title)
				: dayitem.getRow1().trim();

		message.append(row1).append("': ");
		message.append(DateTime.FormatTime(dayitem.getRecorded_start()));

		// The end time is left out while it is null or the minimum date, and only the start time
		// is shown.
		if (!DateTime.IsNullOrMin(dayitem.getRecorded_end())) {
			message.append(" - " + DateTime.FormatTime(dayitem.getRecorded_end()));
		}

		message.insert(0, getResources().getString(R.string.registration_remove_confirm));
		builder.setMessage(message.toString());
		dialogRemoveRegistration = builder.create();
		// Filled before show() so the OK click removes this item, using its id, type and undefined
		// flag, rather than one from an earlier dialog.
		dialogBundle = new Bundle();
		dialogBundle.putLong("InternalItemID", dayitem.getInternalItemID());
		dialogBundle.putInt("Type", dayitem.getDayitemType());
		dialogBundle.putBoolean("isEmptyReg", dayitem.IsUndefined());
		dialogRemoveRegistration.show();
		wrapped.clearOnDetach(dialogRemoveRegistration);
		wrapped1.clearOnDetach(dialogRemoveRegistration);
	}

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
				// The new screen receives the stored item id, with isUndefined set to 1.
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
				// Back or a touch outside closes the dialog without opening frmDayAdd.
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
		InitializeProgressDialog();
		InitializeRevertKMAutoDialog();
		InitializeAgendaRefreshProgressDialog();
	}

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
}
