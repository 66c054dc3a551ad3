/*
 * Shows an employee's expense registrations in a list screen with four tabs: the recorded expenses
 * of one day, a status view of twelve weeks, the totals of one week, and corrections. Loads run on
 * a background thread through run(), which picks its work from current_action and reports through
 * a DataHandler on the main thread; UpdateUI then copies the loaded lists into the adapters.
 * Submitting or recovering days first fills chartDates and submit, then editChartStatusThreaded
 * starts the thread, and DataHandler turns the server's result code into a toast or an alert.
 * Child screens report back through onActivityResult, keyed by the ACTION_ request codes. A sync
 * broadcast receiver completes an agenda refresh started for the shown day.
 */
package mch.careware.android.Gui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import mch.careware.android.Adapter.AgendaHashAdapter;
import mch.careware.android.Adapter.ChartStatusAdapter;
import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.ExpenseAdapter;
import mch.careware.android.Adapter.ListAdapter.OverviewConflictAdapter;
import mch.careware.android.Adapter.ListAdapter.OverviewStatusAdapter;
import mch.careware.android.Adapter.ListAdapter.OverviewTotalCostAdapter;
import mch.careware.android.Adapter.ListAdapter.RecordedExpenseAdapter;
import mch.careware.android.Adapter.RecordedExpenseAddressAdapter;
import mch.careware.android.Adapter.UndefinedRecordedAdapter;
import mch.careware.android.Adapter.UserRightAdapter;
import mch.careware.android.Classes.ChartStatusEditResult;
import mch.careware.android.Classes.HashCollectionItem;
import mch.careware.android.Classes.OverviewCorrectionCostItem;
import mch.careware.android.Classes.OverviewStatusItem;
import mch.careware.android.Classes.OverviewTotalCostItem;
import mch.careware.android.Classes.RecordedExpenseAddress;
import mch.careware.android.Classes.RecordedExpenseItem;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Control.ChartStatusPopup;
import mch.careware.android.Control.KmRegistrationPopup;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.GenerateKMRegistrationManager;
import mch.careware.android.Global;
import mch.careware.android.Gui.Adapter.IDefaultListViewItemClick;
import mch.careware.android.ITaskListener;
import mch.careware.android.R;
import mch.careware.android.Services.SyncService;
import mch.careware.android.Task;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.BooleanUtils;
import mch.careware.android.Utils.Coalescer;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.Date.PeriodUtils;
import mch.careware.android.Utils.InvokeUtils;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.MenuButtonHelper;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.WCF.AMethodFactory;
import mch.careware.android.WCF.CommunicationOfflineException;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;
import mch.careware.android.gridMenu;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Serves as its own Runnable for the worker thread, its own click and cancel listener for the
 * delete, revert and refresh-failed dialogs, and the click target of the week navigation in the
 * totals header row.
 */
public class frmCost extends ListActivity implements View.OnCreateContextMenuListener, Runnable, 
	IDefaultListViewItemClick, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	protected static final int PICK_DATE = 1;
	
	/**
	 * Row kinds set on the list items built in updateStatuses and updateTotals;
	 * onCreateContextMenu compares a pressed row against them to choose the menu it offers.
	 */
	public static final int TYPE_PERIODDATEHEADER = 1;
	public static final int TYPE_STATUSWEEKHEADER = 2;
	public static final int TYPE_PERIODWEEK = 3;
	public static final int TYPE_TOTALWEEKHEADER = 4;
	public static final int TYPE_TOTALDAY = 5;
	public static final int TYPE_TOTALWEEK = 6;
	public static final int TYPE_CORRECTION = 7;
	public static final int TYPE_WEEKDATEHEADER = 8;
	
	/**
	 * These numbers serve at once as values of current_action, as context-menu item IDs and as
	 * request codes for startActivityForResult; run, DataHandler, onContextItemSelected and
	 * HandleActivityResultSucceeded switch on them.
	 */
	private static final int ACTION_GETDATA = 0;
	private static final int ACTION_SUBMITWEEK = 1;
	private static final int ACTION_RETRIEVEWEEK = 2;
	private static final int ACTION_SUBMITDAY = 3;
	private static final int ACTION_RETRIEVEDAY = 4;
	private static final int ACTION_OPENDAY = 5;
	private static final int ACTION_VIEWTOTALS = 6;
	private static final int ACTION_SUBMITWEEKFROMDAY = 7;
	private static final int ACTION_RETRIEVEWEEKFROMDAY = 8;
	private static final int ACTION_VIEWMESSAGES = 13;
	
	private static final int ACTION_GETWEEK = 11;
	private static final int ACTION_EDITCHART = 12;
	
	private static final int ACTION_ADDREGISTRATION = 13;
	private static final int ACTION_EDITREGISTRATION = 14;
	private static final int ACTION_DELETEREGISTRATION = 15;
	private static final int ACTION_GETRECORDEDDATA = 16;
	private static final int ACTION_FINALIZEKM = 17;
	private static final int ACTION_EDITAUTOGENKMREGISTRATION = 18;
	
	private static final int ACTION_OPENMESSAGES = 19;
	private static final int ACTION_AUTOGENKMREGISTRATION = 20;
	
	/**
	 * view_type values.
	 */
	private static final int VIEW_RECORDED = 1;
	private static final int VIEW_STATUS = 2;
	private static final int VIEW_TOTALS = 3;
	private static final int VIEW_CONFLICTS = 4;
	
	/**
	 * Item IDs for the menu built by CreateMenu, used by both the options menu and the popup menu
	 * and handled in onOptionsItemSelected.
	 */
	private static final int MENU_REFRESH = 0;
    private static final int MENU_SUBMITWEEK = 1;
    private static final int MENU_RETRIEVEWEEK = 2;
    private static final int MENU_ADD = 3;
    private static final int MENU_SUBMIT = 4;
    private static final int MENU_RECOVER = 5;
    private static final int MENU_LEGEND = 6;
    private static final int MENU_GENERATE_KM = 7;
    private static final int MENU_REVERT_GENERATED_KM = 8;
	
	/**
	 * Set on the UI thread just before a worker thread starts. run reads it to choose the job, and
	 * DataHandler reads it on message 2 to choose which adapter to rebind. It holds only one value
	 * at a time.
	 */
	private int current_action;
	
	/**
	 * Outcome of the last chart status edit, written by editChartStatus on the worker thread and
	 * turned into text by DataHandler on message 3; both are -1 when the server returned no
	 * result.
	 */
	private int result_code;
	private int result_message;
	/**
	 * Written by the worker thread from its last load step and read by DataHandler to choose
	 * between refreshing the lists and showing a load error toast.
	 */
	private boolean hasDataSucceeded;

	/**
	 * Read from configuration A9 and passed to the adapters and items that decide which days may
	 * be submitted.
	 */
	private boolean allowEmptyDays;
	/**
	 * Both are set from configuration C4 in InitializeData and both stay false when C4 is blank.
	 */
	private boolean allowCostPerDay;
	private boolean allowCostPerWeek;
	/**
	 * Recomputed whenever currentDate changes: each is true only when that day has an expense list
	 * and the user holds the matching right.
	 */
	private boolean canAddCostRegistration;
	private boolean canEditCostRegistration;
	/**
	 * Drops week navigation clicks while a week load runs; DataHandler clears it when the load
	 * ends.
	 */
	private boolean isUpdating;
	private boolean hasRight2B_1;
	private boolean hasRight2B_1_1;
	private boolean generateKMCostRegistrationsSupported;
	
	/**
	 * Active tab, one of the VIEW_ values; it starts at VIEW_RECORDED to match the Recorded button
	 * that initiateLayout selects.
	 */
	private int view_type = 1;
	/**
	 * Any day inside the week shown in the totals tab, from which the week's start and end are
	 * derived; currentDate is the single day shown in the recorded tab.
	 */
	private Date weekDate = DateTime.CurrentDate();
	private Date currentDate = DateTime.CurrentDate();
	/**
	 * Date picker fields, with the month zero-based as in Calendar.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Body text that showAlert reads on the UI thread, so callers set it just before they call
	 * showAlert.
	 */
	private String alertMessage = "";
	/**
	 * 1 submits the days in chartDates and 0 recovers them; the value is sent to EditChartStatus
	 * and chooses the progress and result texts.
	 */
	private int submit;
	
	/**
	 * The load methods replace these lists on the worker thread, and UpdateUI copies them into the
	 * adapters.
	 */
	private List<OverviewStatusItem> status;
	private List<OverviewTotalCostItem> totals;
	private List<OverviewCorrectionCostItem> conflicts;
	private List<RecordedExpenseItem> records;
	/**
	 * Days to submit or recover in the next chart status edit, filled just before
	 * editChartStatusThreaded runs.
	 */
	private List<Date> chartDates;
	
	private OverviewStatusAdapter statusAdapter;
	private OverviewTotalCostAdapter totalAdapter;
	private OverviewConflictAdapter conflictAdapter;
	private RecordedExpenseAdapter recordAdapter;
	
	private ProgressDialog pd;
	private Handler handler;
	private ConfigAdapter configAdapter;
	
	/**
	 * Set after a registration is added, deleted or finalized. The next switch to a matching tab
	 * reloads all data and clears all three flags together.
	 */
	private boolean refreshTotals = false;
	private boolean refreshStatus = false;
	private boolean refreshCorrections = false;

    private MessageCountTracker messageCountTracker;
	/**
	 * When true, UpdateRecorded fetches addresses and expenses from the server before it reads the
	 * local store; a single fetch resets it.
	 */
	private boolean updateRecordedFromServer;
    /**
     * Set by RefreshDayView once the sync service accepts an appointment refresh. The receiver
     * acts on one matching broadcast and clears it.
     */
    private boolean inRefresh;
    /**
     * Keeps the receiver from being registered twice across onCreate and onResume, and from being
     * unregistered when it was never registered.
     */
    private boolean registeredReceiver;
	private ProgressDialog agendaRefreshProgressDialog;
	private AlertDialog agendaRefreshAlertDialog;
	private AlertDialog dialogRemoveRegistration;
	/**
	 * Holds the IDs of the registration named in the delete dialog until the user confirms.
	 */
	private Bundle dialogBundle;
	private int employeeContractID;
    /**
     * Formats for the delete confirmation text: 12.5 becomes 12.50 with the first and 12 with the
     * second, using the locale's decimal separator.
     */
    private DecimalFormat decFormat;
    private DecimalFormat numFormat;

	/**
	 * Guarded by autGenKMOptionLock and set by TryLockAutGenKMOption when kilometre generation
	 * starts. It is cleared when validation fails, when a child screen returns a non-OK result,
	 * when a load finishes or when a revert finishes.
	 */
	private boolean isAutGenKMOptionBusy;
	/**
	 * While true, the options menu is not shown and the on-screen menu button does nothing; it is
	 * set as kilometre generation starts.
	 */
	private boolean isMenuLocked;
	private Object autGenKMOptionLock = new Object();
	private GenerateKMRegistrationManager generateKMRegistrationManager = new GenerateKMRegistrationManager();
	private ProgressDialog processMomentDialog;
	private AlertDialog revertGeneratedKMDialog;
	private ProgressDialog revertingDialog;
	
	/**
	 * Applies a day chosen in the date picker; choosing the day already shown does nothing.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int month, int monthDay) {
			mYear = year;
			mMonth = month;
			mDay = monthDay;
			
			// Builds the chosen day at midnight in the default time zone, then compares it with
			// currentDate reduced by DateTime.getDate.
			Date dt = new GregorianCalendar(mYear, mMonth, mDay).getTime();
			
			if (!DateTime.getDate(currentDate).equals(dt)) {
				currentDate = dt;
				// Adding and editing are re-evaluated for the new day and need both an expense list
				// for that day and right 2B.1.1 (adding) or 2B.1 (editing).
				boolean hasExpenseList = ExpenseAdapter.HasExpenseList(frmCost.this, currentDate);
				canAddCostRegistration = hasExpenseList && hasRight2B_1_1;
				canEditCostRegistration = hasExpenseList && hasRight2B_1;
				// RefreshDayView runs before the load so that inRefresh is already set when the
				// sync broadcast for this day arrives and reloads the recorded list.
				updateCalendarText(currentDate);
				RefreshDayView();
				UpdateUI();
				// UpdateDataThreaded reloads every tab from the server, not only the day list.
				UpdateDataThreaded();
				updateBreadCrumb();
			}
		}
	};

    /**
     * Completes an agenda refresh started by RefreshDayView. A broadcast counts only while
     * inRefresh is set and only when its Date extra equals the shown day; any other broadcast is
     * ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || StringUtils.IsNullOrWhiteSpace(intent.getAction())) {
                return;
            }

            String action = intent.getAction();
            Date date = (Date) intent.getSerializableExtra("Date");
            Date currentDate = Coalescer.Coalesce(frmCost.this.currentDate, DateTime.CurrentDate());

            if ((action.equals("mch.careware.android.Broadcast.Sync:AppointmentsRefreshed")
                    || action.equals("mch.careware.android.Broadcast.Sync:AppointmentsNoRefresh"))
                    && inRefresh && date != null && currentDate.equals(date)) {
                // Clears inRefresh first so that a second broadcast for the same day is ignored,
                // then reloads the recorded expenses, rebinds the list and closes the refresh
                // progress dialog.
                inRefresh = false;
                UpdateRecorded();
                UpdateUI();
                agendaRefreshProgressDialog.dismiss();
            } else if (action.equals("mch.careware.android.Broadcast.Sync:AppointmentsRefreshFailed") && inRefresh && date != null
                    && currentDate.equals(date)) {
                inRefresh = false;
                UpdateRecorded();
                UpdateUI();
                agendaRefreshProgressDialog.dismiss();
                agendaRefreshAlertDialog.setTitle("Refresh failed for the requested date");
                agendaRefreshAlertDialog.show();
            }
        }
    };
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the screen up only when the app was not killed and an employee is loaded; otherwise
        // it returns early or finishes.
        super.onCreate(savedInstanceState);
    	
        // The window feature has to be requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) {
			return;
		}

        setContentView(R.layout.frmcost);

        AppSwitchProtectionUtils.Protect(this);

		StatusBarUtils.EnsureStatusBarColor(this);

        CreateFormats();

        // The dialogs must exist before the receiver is registered, because its handler dismisses
        // the refresh progress dialog and shows the failure alert.
        CreateDialogs();

        RegisterWatchers();

        if (this.getApplicationContext() != null && ((Global) this.getApplicationContext()).getEmployee() != null) {
            // Runs before initiateLayout, whose menu and tab handlers depend on the rights, flags
            // and record adapter set up here.
            InitializeData();

            EnableMessageCountTracker(true);
            initiateLayout();
            // With saved state, onRestoreInstanceState supplies empty lists and adapters and starts the load instead.
            if (savedInstanceState == null) {
                UpdateDataThreaded();
            }
        } else {
            this.finish();
        }

    }

    private void CreateFormats() {
        decFormat = new DecimalFormat("#0.00");
        numFormat = new DecimalFormat("#0");
    }

    /**
     * Creates the tracker on the first enable and reuses it on later ones; a disable before it
     * exists does nothing.
     */
    private synchronized void EnableMessageCountTracker(boolean enabled) {
        if (enabled) {
            if (this.messageCountTracker == null) {
				this.messageCountTracker = new MessageCountTracker(this);
			}

            this.messageCountTracker.Start();
        } else{
            if (this.messageCountTracker != null) {
				this.messageCountTracker.Stop();
			}
        }
    }

	/**
	 * Reads configuration and user rights for the shown day, then binds a record adapter to the
	 * list and registers the list for context menus. On a first start records has not been loaded
	 * yet; the worker thread fills it and DataHandler binds a new adapter afterwards.
	 */
	private void InitializeData() {
        Global global = Global.getGlobalApplicationContext();
        int employeeID = global.getCurrentUser().getID();

		configAdapter = new ConfigAdapter();
        allowEmptyDays = BooleanUtils.isTrue(configAdapter.getConfigurationValue("A9"));

        DateTime current = DateTime.ValueOf(currentDate, DateTime.Today());
		String costConfigValue = configAdapter.getConfigurationValue("C4");
		// With C4 blank, both per-day and per-week stay false. Otherwise a value of G clears only
		// per-day, E clears only per-week, and any other value leaves both on.
		if (!StringUtils.IsNullOrWhiteSpace(costConfigValue)) {
            this.allowCostPerDay = !costConfigValue.equals("G");
            this.allowCostPerWeek = !costConfigValue.equals("E");
        }

        boolean cplHasData = ExpenseAdapter.HasExpenseList(this, current);

        this.hasRight2B_1 = UserRightAdapter.hasUserRight(this, employeeID, "2B.1");
        this.hasRight2B_1_1 = UserRightAdapter.hasUserRight(this, employeeID, "2B.1.1");
        
        this.generateKMCostRegistrationsSupported = IsGenerateKMCostRegistrationsSupported(employeeID, current);
		
		// Without an expense list for the day, both add and edit stay false whatever rights the
		// user holds.
		if (cplHasData) {
            this.canEditCostRegistration = this.hasRight2B_1;
            this.canAddCostRegistration = this.hasRight2B_1_1;
		}

        this.employeeContractID = global.getEmployee().getCurrentContract().getID();
        this.recordAdapter = new RecordedExpenseAdapter(this, this.records);
        getListView().setOnCreateContextMenuListener(this);
		registerForContextMenu(getListView());
		this.setListAdapter(recordAdapter);
		recordAdapter.notifyDataSetChanged();
	}

	/**
	 * Generation of kilometre registrations needs configuration C105 and C108 both to exist and
	 * both to read as true. With C108 present but C105 missing, for example, the result is false
	 * and neither value is read.
	 */
	private static boolean IsGenerateKMCostRegistrationsSupported(int employeeId, Date currentDate) {
		ConfigAdapter configAdapter = new ConfigAdapter();
		
		boolean hasKMExpense = configAdapter.HasConfiguration("C108");
		boolean hasIsKMByRoute = configAdapter.HasConfiguration("C105");
		boolean isSupported = (hasKMExpense && hasIsKMByRoute);
		
		if (isSupported) {
			isSupported &= configAdapter.getConfigurationValueBoolean("C105");
			isSupported &= configAdapter.getConfigurationValueBoolean("C108");
		}
		
		return isSupported;
	}
	
	/**
	 * Shows the empty-list text only on the recorded and corrections tabs, with a text chosen by
	 * the tab; the status and totals tabs always hide it. The work is posted to the UI thread so
	 * updateData can call this from the worker thread.
	 */
	private void SetNoCorrectionsVisibility() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView view = (TextView) findViewById(R.id.textViewNoCorrections);
			
				if ((frmCost.this.view_type == frmCost.VIEW_CONFLICTS && frmCost.this.conflictAdapter.getCount() == 0)
						|| (frmCost.this.view_type == frmCost.VIEW_RECORDED && frmCost.this.recordAdapter.getCount() == 0)) {
					view.setVisibility(View.VISIBLE);
					view.setText(frmCost.this.view_type == frmCost.VIEW_CONFLICTS ? R.string.overview_correction_noitems : R.string.overview_correctioncost_noitems_registration);
				} else {
                    view.setVisibility(View.GONE);
                }
			}
		});
	}

    /**
     * Wires the message, tab, calendar and logo buttons. Each tab handler first lets
     * checkRefreshRequired start a reload, then swaps the list adapter and view_type, then updates
     * the button selection and the empty-list text.
     */
    private void initiateLayout() {

		ImageButton buttonMessage = (ImageButton) findViewById(R.id.ButtonMessage);

		buttonMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(frmCost.this, frmCommunication.class);
				intent.putExtra("sender", frmCommunication.SENDER_COST);
				startActivity(intent);
			}
		});
		
		//************************************************************************************************
		// RECORDED COSTS
		//************************************************************************************************
		
		Button buttonRecorded = (Button) findViewById(R.id.ButtonRecorded);
		// Selected at start to match the initial view_type of VIEW_RECORDED.
		buttonRecorded.setSelected(true);
		
		buttonRecorded.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkRefreshRequired(v.getId());
				v.requestFocus();
				// Reads the recordAdapter field at click time, because updateData replaces the
				// adapter instances after each full load.
				setListAdapter(recordAdapter);
				frmCost.this.view_type = VIEW_RECORDED;
				updateButtons();
				SetNoCorrectionsVisibility();
			}
		});
		
		//************************************************************************************************
		// STATUS
		//************************************************************************************************
		
		Button buttonStatus = (Button) findViewById(R.id.buttonStatus);
		
		buttonStatus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkRefreshRequired(v.getId());
				v.requestFocus();
				setListAdapter(statusAdapter);
				statusAdapter.notifyDataSetChanged();
				frmCost.this.view_type = VIEW_STATUS;
				updateButtons();
				SetNoCorrectionsVisibility();
			}
		});
		
		//************************************************************************************************
		// TOTALS
		//************************************************************************************************
		
		Button buttonTotals = (Button) findViewById(R.id.buttonTotals);
		
		buttonTotals.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				checkRefreshRequired(v.getId());
				v.requestFocus();
				setListAdapter(totalAdapter);
				frmCost.this.view_type = VIEW_TOTALS;
				updateButtons();
				SetNoCorrectionsVisibility();
			}
		});
		
		//************************************************************************************************
		// CORRECTIONS
		//************************************************************************************************
		
		Button buttonCorrections = (Button) findViewById(R.id.buttonCorrections);
		
		buttonCorrections.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkRefreshRequired(v.getId());
				setListAdapter(conflictAdapter);
				frmCost.this.view_type = VIEW_CONFLICTS;
				updateButtons();
				SetNoCorrectionsVisibility();
			}
		});
		
		//************************************************************************************************
		
		ImageButton buttonCalendar = (ImageButton) findViewById(R.id.ButtonCalendar);
		
		buttonCalendar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShowCalendar();
			}
		});
		
		updateCalendarText(this.currentDate);
		
		ImageButton logo = (ImageButton) findViewById(R.id.logo);
		
		logo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the grid menu and finishes this screen, so Back from the menu does not
				// return here.
				Intent intent = new Intent(frmCost.this, gridMenu.class);
				startActivity(intent);
				frmCost.this.finish();
			}
		});
		
		updateBreadCrumb();
		HideShowMenu();
    }
    
    /**
     * On devices that need an on-screen menu button, that button opens the same menu as the
     * options menu unless the menu is locked; otherwise the button is removed and the message
     * button moves to its place.
     */
    private void HideShowMenu() {
		if (MenuButtonHelper.NeedsMenuButton(this)) {
			// Create a menu button ...
			findViewById(R.id.ButtonMenu).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    if (!isMenuLocked) {
                        ShowPopupMenuFromMenu(v);
                    }
                }
			});
		} else {
			// Get rid of the menu button and align the messages button to the right.
			findViewById(R.id.ButtonMenu).setVisibility(View.GONE);
			MenuButtonHelper.AlignRightButton(findViewById(R.id.ButtonMessage));
		}
	}

    /**
     * PopupMenu exists only from Honeycomb on, so on older versions the button does nothing. Popup
     * clicks go to onOptionsItemSelected, so the popup and the options menu share one handler.
     */
    private void ShowPopupMenuFromMenu(View anchor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			PopupMenu popup = new PopupMenu(this, anchor);
			CreateMenu(popup.getMenu());
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
			popup.show();
		}
	}

    /**
     * Rebuilds the whole menu each time from the tab, the lock state of currentDate and the
     * configuration flags. For example, the recorded tab on an unlocked day with the add right and
     * per-day cost shows Add and Submit beside Refresh and Legend, plus Generate or Revert
     * kilometres when supported.
     */
    private Menu CreateMenu(Menu menu) {
        menu.clear();
        
        // Lock check for chart type 2, the same type that editChartStatus and updateStatuses send
        // to the server.
        boolean isLocked = !ChartStatusAdapter.dayIsNotLocked(this.currentDate, this.employeeContractID, 2, this);
        
        if (this.view_type == VIEW_RECORDED) {
	    	if (!isLocked && this.canAddCostRegistration) {
	    		menu.add(0, MENU_ADD, 2, R.string.menu_add_reg).setIcon(R.drawable.add);
	    	}
	    	
	    	if (this.allowCostPerDay) {
	    		if (!isLocked) {
		            menu.add(0, MENU_SUBMIT, 5, R.string.menu_handin).setIcon(R.drawable.submit);
	    		} else {
	    			// On a locked day Recover is offered only when the day can be recovered;
	    			// otherwise the recorded tab gets neither Submit nor Recover.
	    			if (ChartStatusAdapter.dayIsRecoverable(this.currentDate, Integer.toString(this.employeeContractID), 2, this)) {
	    				menu.add(0, MENU_RECOVER, 5, R.string.menu_recover).setIcon(R.drawable.recover);
	    			}
	    		}
	    	}
        }
        
        menu.add(0, MENU_REFRESH, 2, R.string.menu_refresh).setIcon(R.drawable.refresh);
        
        // Week submit and recover are decided by the totals adapter and only appear on the totals
        // tab with per-week cost allowed.
        if (this.view_type == VIEW_TOTALS && this.allowCostPerWeek) {
        	if (this.totalAdapter.canSubmit(this.allowEmptyDays, this.allowCostPerDay)) {
                menu.add(0, MENU_SUBMITWEEK, 3, R.string.overview_submit_week).setIcon(R.drawable.submit);
        	}
        	
        	if (this.totalAdapter.canRecover()) {
                menu.add(0, MENU_RETRIEVEWEEK, 4, R.string.overview_retrieve_week).setIcon(R.drawable.recover);
        	}
        } 
        
        // Generate and revert exclude each other: revert appears once the shown day already holds
        // generated kilometre expenses.
        if (this.view_type == VIEW_RECORDED && !isLocked && this.generateKMCostRegistrationsSupported) {
        	if (!mch.careware.android.Adapter.RecordedExpenseAdapter.HasGeneratedKMExpense(this.currentDate, this.employeeContractID)) {
        		menu.add(0, MENU_GENERATE_KM, 1, R.string.generatekm_optionmenu).setIcon(R.drawable.km_day);
        	} else {
        		menu.add(0, MENU_REVERT_GENERATED_KM, 1, R.string.generatekm_optionmenu_revert).setIcon(R.drawable.km_day_back);
        	}
        }
        
        menu.add(0, MENU_LEGEND, 9, R.string.legend).setIcon(R.drawable.legend);
        
        return menu;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

		// Returning false while locked keeps the menu hidden. CreateMenu returns the menu it was
		// given, so otherwise the menu is shown.
		return !isMenuLocked ? CreateMenu(menu) != null : false;
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	switch (item.getItemId()) {
    	case MENU_REFRESH:
    		UpdateDataThreaded();
    		return true;
    	case MENU_SUBMITWEEK:
    		SubmitWeekFromTotals();
    		return true;
    	case MENU_RETRIEVEWEEK:
    		RecoverWeekFromTotals();
    		return true;
    	case MENU_ADD:
			// Opens frmCostAdd for the shown day; an OK result triggers a full reload and marks
			// the other tabs for refresh.
			Intent intent = new Intent(this, frmCostAdd.class);
			
			intent.putExtra("date", this.currentDate);
			
			startActivityForResult(intent, ACTION_ADDREGISTRATION);
    		
    		return true;
    	case MENU_SUBMIT:
    		// Single-day submit of the shown day; checkLocalConflicts may still stop it before any
    		// thread starts.
    		this.chartDates = new ArrayList<Date>();
    		this.chartDates.add(this.currentDate);
    		this.submit = 1;
    		editChartStatusThreaded();
    		return true;
    	case MENU_RECOVER:
    		this.chartDates = new ArrayList<Date>();
    		this.chartDates.add(this.currentDate);
    		this.submit = 0;
    		editChartStatusThreaded();
    		return true;
    	case MENU_LEGEND:
    		intent = new Intent(this, frmLegend.class);
    		intent.putExtra("type", 2);
    		this.startActivity(intent);
    		return true;
    	case MENU_GENERATE_KM:
    		// A second tap while validation runs is ignored. The lock is released by
    		// ValidateCanGenerateHandler on failure or cancel, by onActivityResult when the wizard
    		// returns a non-OK result, or by DataHandler after the reload that follows an OK
    		// result.
    		if (TryLockAutGenKMOption()) {
    			isMenuLocked = true;
				ShowProcessMomentDialog();
    			generateKMRegistrationManager.ValidateCanGenerateAsync(this.employeeContractID, currentDate, new ValidateCanGenerateHandler());
			}
    		return true;
    	case MENU_REVERT_GENERATED_KM:
    		// Revert asks for confirmation first; a Yes click arrives in onClick, which starts the
    		// revert.
    		ShowConfirmRevertGeneratedKM();
    		return true;
    	}
    	
    	return super.onOptionsItemSelected(item);
    }

	/**
	 * Test-and-set under autGenKMOptionLock, so only the caller that actually sets the flag gets
	 * true and two quick taps cannot both start validation.
	 */
	private boolean TryLockAutGenKMOption() {
		synchronized (autGenKMOptionLock) {
			if (this.isAutGenKMOptionBusy) {
				return false;
			} else {
				this.isAutGenKMOptionBusy = true;
				return true;
			}
		}
	}
	
	private void UnlockAutGenKMOption() {
		synchronized (autGenKMOptionLock) {
			this.isAutGenKMOptionBusy = false;
		}
	}

	/**
	 * Builds a new dialog on each call. onClick recognises it by identity with
	 * revertGeneratedKMDialog, so the field must hold the dialog being shown; No has no listener
	 * and only closes it.
	 */
	private void ShowConfirmRevertGeneratedKM() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.generatekm_popupheader_confirm_revert);
		builder.setMessage(R.string.generatekm_popup_confirm_revert);
		builder.setPositiveButton(R.string.yes, this);
		builder.setNegativeButton(R.string.no, null);
		
		this.revertGeneratedKMDialog = builder.create();
		this.revertGeneratedKMDialog.show();
	}

    /**
     * Reloads only when the tab being opened was marked stale. Since the reload covers every tab,
     * all three flags are cleared together. The Recorded button's ID matches none of the checks,
     * so it never triggers a reload here.
     */
    private void checkRefreshRequired(int id) {
		if ((id == R.id.buttonCorrections && refreshCorrections) || (id == R.id.buttonStatus && refreshStatus) || (id == R.id.buttonTotals && refreshTotals) ) {
			UpdateDataThreaded();
			refreshTotals = false;
			refreshStatus = false;
			refreshCorrections = false;
		}
	}

	/**
	 * The calendar button and day label belong to the recorded tab only, and the month label is
	 * always hidden.
	 */
	private void updateButtons() {
		findViewById(R.id.ButtonRecorded).setSelected(view_type == VIEW_RECORDED);
		findViewById(R.id.buttonStatus).setSelected(view_type == VIEW_STATUS);
		findViewById(R.id.buttonTotals).setSelected(view_type == VIEW_TOTALS);
		findViewById(R.id.buttonCorrections).setSelected(view_type == VIEW_CONFLICTS);
		
		findViewById(R.id.ButtonCalendar).setVisibility(view_type == VIEW_RECORDED ? View.VISIBLE: View.GONE);
		
		findViewById(R.id.calendarDateDay).setVisibility(view_type == VIEW_RECORDED ? View.VISIBLE: View.GONE);
		findViewById(R.id.calendarDateMonth).setVisibility(View.GONE);
		
		updateBreadCrumb();
	}

	/**
	 * Only the recorded tab adds the shown day to the breadcrumb.
	 */
	private void updateBreadCrumb() {
		TextView breadCrumb = (TextView) findViewById(R.id.breadCrumb); 
		if (view_type == VIEW_RECORDED) {
			breadCrumb.setText(getResources().getString(R.string.menu_bs_expenses_my) + " " + getResources().getString(R.string.menu_bs_myexpenses) + ": "+DateTime.FormatPrint(currentDate));
		} else {
			breadCrumb.setText(getResources().getString(R.string.menu_bs_expenses_my) + " " + getResources().getString(R.string.menu_bs_myexpenses));
		}
	}

	/**
	 * Reads alertMessage when the posted runnable runs on the UI thread; the title is left off
	 * when header is blank. The Ok button only closes the alert.
	 */
	private void showAlert(final String header) {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder builder  = new AlertDialog.Builder(frmCost.this);
				builder.setMessage(alertMessage);
				builder.setNeutralButton("Ok", new AlertDialog.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				if (!StringUtils.IsNullOrWhiteSpace(header)) {
					builder.setTitle(header);
				}
				
				builder.show();
			}
		});
		
	}
	
	/**
	 * Copies the latest lists into the existing adapters on the UI thread and skips any list or
	 * adapter that is null. Only the recorded and totals tabs get their adapter rebound here.
	 */
	private void UpdateUI() {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if (statusAdapter != null && status != null) {
					statusAdapter.updateData(status);
				}
				
				if (totalAdapter != null && totals != null) {
					totalAdapter.updateData(totals);
				}
				
				if (conflictAdapter != null && conflicts != null) {
					conflictAdapter.updateDataCost(conflicts);
				}
				
				if (recordAdapter != null && records != null) {
					recordAdapter.updateData(records);					
				}
				
				if (view_type == VIEW_RECORDED) {
					setListAdapter(recordAdapter);
					recordAdapter.notifyDataSetChanged();
				} else if (view_type == VIEW_TOTALS) {
					setListAdapter(totalAdapter);
				}
				
				SetNoCorrectionsVisibility();
			}
		});
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateLocale(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is passed through LocaleUtils.updateLocale at creation, and the
        // activity again on each configuration change.
        super.attachBaseContext(LocaleUtils.updateLocale(newBase));
    }
	
	/**
	 * Starts the picker at currentDate; the chosen day comes back through mDateSetListener.
	 */
	private void ShowCalendar() {
		final Calendar c = Calendar.getInstance();
	    c.setTime(currentDate);
	    mYear = c.get(Calendar.YEAR);
	    mMonth = c.get(Calendar.MONTH);
	    mDay = c.get(Calendar.DAY_OF_MONTH);
	    
		DatePickerDialog dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
		dialog.show();
	}
	
	/**
	 * Creates a new ProgressDialog on each call and stores it in pd. Called off the UI thread, it
	 * posts itself to the UI thread and returns at once, so pd then changes later.
	 */
	private void ShowProgress() {
		if (!InvokeUtils.InvokeRequired()) {
			pd = new ProgressDialog(this);
			pd.setTitle(getString(R.string.process_moment));
			pd.show();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShowProgress();
				}
			});
		}
	}
	
	/**
	 * Main-thread side of the worker protocol: message 1 sets the dialog text to the string
	 * resource in arg1, 2 ends a load and 3 ends a chart status edit. It keeps the progress dialog
	 * it was created with, so a later change of pd does not affect it.
	 */
	private class DataHandler extends Handler {

		private ProgressDialog pd;
		
		public DataHandler(ProgressDialog pd) {
			this.pd = pd;
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			if (msg.what == 1) {
				pd.setMessage(getString(msg.arg1));
			} else if (msg.what == 2) {
				isUpdating = false;
				
				try {
					// Cancel can throw if the dialog's window is already gone, so failures are
					// ignored.
					pd.cancel();
				} catch (Exception ex) {}

				if (hasDataSucceeded) {
					UpdateUI();
				} else if (!hasDataSucceeded) {
					// The failure toast depends on whether the connection monitor reports a
					// connection: a load error when connected, an offline message otherwise.
					if (((Global) getApplicationContext()).getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED) {
						Toast.makeText(frmCost.this, R.string.load_exception, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(frmCost.this, R.string.result_error_offline, Toast.LENGTH_LONG).show();
					}
				
					try {
						pd.cancel();
					} catch (Exception ex) {}
				}

				// Every finished load releases the menu and the generation lock, which is how the
				// generate flow ends after the wizard's OK result reloads the data.
				isMenuLocked = false;
				UnlockAutGenKMOption();
				
				// After a full load, updateData has replaced every adapter instance, so the list
				// is rebound to the new adapter of the active tab.
				if (current_action == ACTION_GETDATA) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							switch (view_type) {
							case VIEW_RECORDED:
								getListView().setAdapter(recordAdapter);
								recordAdapter.notifyDataSetChanged();
								break;
							case VIEW_STATUS:
								getListView().setAdapter(statusAdapter);
								statusAdapter.notifyDataSetChanged();
								break;
							case VIEW_TOTALS:
								getListView().setAdapter(totalAdapter);
								totalAdapter.notifyDataSetChanged();
								break;
							case VIEW_CONFLICTS:
								getListView().setAdapter(conflictAdapter);
								conflictAdapter.notifyDataSetChanged();
								break;
							}
							
							if (records != null && recordAdapter != null) {
								recordAdapter.updateData(records);
							}
							
							SetNoCorrectionsVisibility();
						}
					});
				} else if (current_action == ACTION_GETWEEK) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getListView().setAdapter(totalAdapter);
						}
					});
				}
			} else if (msg.what == 3) {
				try {
					pd.cancel();
				} catch (Exception ex) {}

				// result_code 0 means the edit succeeded. If the reload after it also succeeded, a
				// toast is shown and the method returns early, skipping the final UpdateUI below.
				if (result_code == 0) {
					if (hasDataSucceeded) {
						UpdateUI();
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (submit == 1) {
									if (chartDates.size() > 1) {
										Toast.makeText(frmCost.this, getResources().getString(R.string.result_submit_days), Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(frmCost.this, getResources().getString(R.string.result_submit_day), Toast.LENGTH_LONG).show();
									}
								} else {
									if (chartDates.size() > 1) {
										Toast.makeText(frmCost.this, getResources().getString(R.string.result_recover_days), Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(frmCost.this, getResources().getString(R.string.result_recover_day), Toast.LENGTH_LONG).show();
									}
								}
							}
						});
						return;
					}
				} else if (result_code == 1) {
					
					switch (result_message) {
					case 1:
					{
						alertMessage = getResources().getString(R.string.result_error_empty_day);
						showAlert(getString(R.string.menu_handin));
						break;
					}
					case 2:
					{
						if (chartDates.size() > 1) {
							alertMessage = getString(R.string.result_error_toa_multiple);
						} else {
							alertMessage = getString(R.string.result_error_toa_single);
						}
						showAlert(getString(R.string.menu_handin));
						break;
					}
					case 3:
					{
						if (chartDates.size() > 1) {
							alertMessage = getResources().getString(R.string.result_error_overlap_time_multiple);
						} else {
							alertMessage = getResources().getString(R.string.result_error_overlap_time_single);
						}
						showAlert(getString(R.string.menu_handin));
						break;
					}
					case 4:
					{						
						if (chartDates.size() > 1) {
							alertMessage = getString(R.string.result_error_overlap_cost_multiple);
						} else {
							alertMessage = getString(R.string.result_error_overlap_cost_single);
						}
						showAlert(getString(R.string.menu_handin));
						break;
					}
					case 5:
					{
						if (chartDates.size() > 1) {
							alertMessage = getResources().getString(R.string.result_error_in_multiple);
						} else {
							alertMessage = getResources().getString(R.string.result_error_in_single);
						}
						showAlert(getString(R.string.menu_handin));
						break;
					}
					case 6:
					{
						alertMessage = getResources().getString(R.string.result_error_empty_period);
						showAlert(getString(R.string.menu_handin));
						break;
					}
					case 12:
					case 13:
					{
						alertMessage = getResources().getString(R.string.result_error_insert_empty);
						showAlert(getString(R.string.menu_handin));
						break;
					}
					case 500:
					{
						if (chartDates.size() > 1) {
							alertMessage = getString(R.string.result_error_unsup_multiple);
						} else {
							alertMessage = getString(R.string.result_error_unsup_single);
						}
						// The only reason whose title follows submit, showing Recover for a
						// recovery.
						showAlert(getString(submit == 1 ? R.string.menu_handin : R.string.menu_recover));
						break;
					}
					case 14:{
						alertMessage = getResources().getString(R.string.submit_undefined_travelcost);
						showAlert(getString(R.string.menu_handin));
						break;
					}
					default:
					{
						alertMessage = getResources().getString(R.string.result_error_insert_submitted);
						showAlert(getString(R.string.menu_handin));
						break;
					}
					}
					
				} else if (result_code == -1) {
					if (((Global) getApplicationContext()).getConnectionMonitor().getState() == ConnectionMonitor.State.CONNECTED) {
						alertMessage = getString(R.string.result_error_general);
						showAlert(getString(R.string.menu_handin));
					} else {
						Toast.makeText(frmCost.this, getString(R.string.result_error_offline), Toast.LENGTH_LONG).show();
					}
				}
	
				// Reached in every case except the early return after a fully successful edit.
				UpdateUI();
			}
		}
		
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
		}
	}
	
	/**
	 * Starts a full reload on a new worker thread. current_action and handler are set before
	 * start() because run reads both at once. ShowProgress runs synchronously on the UI thread, so
	 * pd is the new dialog when the handler captures it.
	 */
	private void UpdateDataThreaded() {
		// Makes the recorded step contact the server in this load.
		updateRecordedFromServer = true;
		ShowProgress();
		Thread t = new Thread(this);
		current_action = ACTION_GETDATA;
		handler = new DataHandler(pd);
		t.setName("GETDATA");
		t.start();
	}
	
	/**
	 * Reloads only the recorded expenses; the caller decides whether the server is contacted
	 * first.
	 */
	private void UpdateRecordedThreaded(boolean updateFromServer) {
		updateRecordedFromServer = updateFromServer;
		ShowProgress();
		Thread t = new Thread(this);
		current_action = ACTION_GETRECORDEDDATA;
		handler = new DataHandler(pd);
		t.setName("GETDATA");
		t.start();
	}

    /**
     * Reloads only the totals of weekDate's week; DataHandler then points the list at the new
     * totals adapter.
     */
    private void updateTotalsThreaded() {
		ShowProgress();
		Thread t = new Thread(this);
		current_action = ACTION_GETWEEK;
		handler = new DataHandler(pd);
		t.setName("GETDATA");
		t.start();
	}

    /**
     * Runs on the worker thread and loads recorded, status, totals and corrections in that order,
     * posting a progress text before each step. data is the AND of the four results, so one failed
     * step marks the whole load failed while later steps still run. Afterwards each adapter is
     * replaced by a new instance over the new lists, for DataHandler to bind.
     */
    private boolean updateData() {

        Boolean data = true;

        handler.sendMessage(handler.obtainMessage(1, R.string.process_records, 0));
        data &= UpdateRecorded();

        handler.sendMessage(handler.obtainMessage(1, R.string.process_retrieve_period, 0));
        data &= updateStatuses();

        handler.sendMessage(handler.obtainMessage(1, R.string.process_retrieve_week, 0));
        data &= updateTotals();

        handler.sendMessage(handler.obtainMessage(1, R.string.process_retrieve_correction, 0));
        data &= updateCorrections();

        statusAdapter = new OverviewStatusAdapter(frmCost.this, status);
        statusAdapter.notifyDataSetChanged();

        totalAdapter = new OverviewTotalCostAdapter(frmCost.this, totals);
        totalAdapter.notifyDataSetChanged();

        conflictAdapter = new OverviewConflictAdapter(conflicts, this);
        conflictAdapter.notifyDataSetChanged();

        recordAdapter = new RecordedExpenseAdapter(frmCost.this, records);
        recordAdapter.notifyDataSetChanged();

        SetNoCorrectionsVisibility();

        return data;
    }
	
	/**
	 * Optionally pulls addresses and expenses from the server into the local store, then always
	 * reads the day from the local store. The result comes from the local read alone, so a failed
	 * server fetch still counts as success.
	 */
	private boolean UpdateRecorded() {

        if (updateRecordedFromServer) {
            new ConfigAdapter().HasConfiguration("C81");

            // Update the addresses the recorded expenses refer to.

            UpdateRecordedExpenseAddresses();

            this.UpdateRecordedServer();

            this.updateRecordedFromServer = false;
        }
        return UpdateRecordedLocal();
	}

    /**
     * Sends the last stored hash for the day. A non-null collection means the server sent a new
     * set, which is stored together with its new hash. Errors are only printed, so this step never
     * stops the load.
     */
    private void UpdateRecordedExpenseAddresses() {
        try {
            AgendaHashAdapter adapter = new AgendaHashAdapter(this, employeeContractID, currentDate);
            String lastHash = adapter.GetHash("RecordedExpenseAddresses");
            HashCollectionItem<RecordedExpenseAddress> addressCollection = CommunicationFactory.GetRecordedExpenseClient().RetrieveAddressesByDate(employeeContractID, currentDate, lastHash);

            if (addressCollection != null) {
                // If the addresses changed and we need to update them we do it.
                adapter = new AgendaHashAdapter(this, employeeContractID, currentDate);
                adapter.SetHash("RecordedExpenseAddresses", addressCollection.GetHash());

                RecordedExpenseAddressAdapter.InsertAddresses(addressCollection.GetCollection());
            }
        } catch (CommunicationOfflineException | ServiceAuthorizationException | ServiceClientProtocolException cx) {
            cx.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests the day's expenses with the last known hash and lets the online/offline instance
     * store them. It returns false on communication errors, and finally clears the server flag in
     * every case.
     */
    private boolean UpdateRecordedServer() {
        try {
            AgendaHashAdapter adapter = new AgendaHashAdapter(this, employeeContractID, currentDate);
            String lastHash = adapter.GetHash("Expenses");
            HttpRequestBase httpRequest = AMethodFactory.GetFactory().CreateRetrieveRecordedExpenses(employeeContractID, currentDate, lastHash);
            CommunicationFactory.getOnOffLineInstance().RetrieveRecordedExpenses(httpRequest, employeeContractID, currentDate);
        } catch (CommunicationOfflineException | ServiceCommunicationException | ServiceAuthorizationException | ServiceClientProtocolException cx) {
            cx.printStackTrace();
            return false;
        } finally {
            this.updateRecordedFromServer = false;
        }

        return true;
    }

    /**
     * Reads the shown day's recorded items for the contract from the local store; it always
     * reports success.
     */
    private boolean UpdateRecordedLocal() {
        this.records = ExpenseAdapter.getRecordedExpenseItems(this, currentDate, this.employeeContractID);

        return true;
    }
	
	/**
	 * Builds the status list for twelve weeks, newest week first. Each week row takes statuses
	 * from result in order while startDate moves back seven days per row, and a period header pair
	 * is inserted whenever the next row falls in another period. With three results, for example,
	 * the rows are dated at the current week start, 7 days earlier and 14 days earlier.
	 */
	private Boolean updateStatuses() {
		status = new ArrayList<OverviewStatusItem>();
		DateTime startDate = DateTime.getDate(PeriodUtils.DateUtils.GetWeekStartDate(DateTime.CurrentDate()));
		DateTime endDate = DateTime.AddDays(startDate, 6);
		
		// 11 weeks back plus the current week gives the twelve-week window; endDate is the last
		// day of the current week.
		DateTime startStatusDate = DateTime.AddDays(startDate, -11 * 7);
		
		Global globalContext = (Global) getApplicationContext();
		
        List<OverviewStatusItem> result = CommunicationFactory.getOnOffLineInstance(globalContext).RetrieveOverviewStatus(employeeContractID, startStatusDate, endDate, 2);
		
		if (result != null && result.size() > 0) {
			// period tracks the period of the last header written, starting from the first
			// result's week.
			int period = PeriodUtils.DateUtils.GetPeriodNumber(result.get(0).getStartDate());
			
			OverviewStatusItem item = new OverviewStatusItem();
			item.setStartDate(result.get(0).getStartDate());
			item.setViewType(TYPE_PERIODDATEHEADER);
			status.add(item);
			
			// HEADER TOTAAL
			item = new OverviewStatusItem();
			item.setViewType(TYPE_STATUSWEEKHEADER);
			item.setStartDate(result.get(0).getStartDate());
			status.add(item);
			
			for (int y = 0; y < result.size(); y++) {
				// The row date comes from the walking startDate, not from the result item's own
				// start date.
				if (period != PeriodUtils.DateUtils.GetPeriodNumber(startDate)) {
					item = new OverviewStatusItem();
					item.setStartDate(startDate);
					item.setViewType(TYPE_PERIODDATEHEADER);
					status.add(item);
					
					// HEADER TOTAAL
					item = new OverviewStatusItem();
					item.setViewType(TYPE_STATUSWEEKHEADER);
					item.setStartDate(startDate);
					status.add(item);
					
					period = PeriodUtils.DateUtils.GetPeriodNumber(startDate);
				}
				
				item = new OverviewStatusItem();
				item.setStartDate(startDate);
				item.setStatuses(result.get(y).getStatuses());
                item.setMessageStatus(result.get(y).getMessageStatus());
				item.setViewType(TYPE_PERIODWEEK);
				status.add(item);
	
				startDate = DateTime.AddDays(startDate, -7);
			}
		} else {
			// An empty or missing result fails the step and leaves status as an empty list.
			return false;
		}

		return true;
	}

	/**
	 * Loads the day totals for weekDate's week and wraps them in a week header row, a column
	 * header row, one TYPE_TOTALDAY row per result and a summed week row. An empty or missing
	 * result fails the step and leaves totals empty.
	 */
	private boolean updateTotals() {
		totals = new ArrayList<OverviewTotalCostItem>();
        
        OverviewTotalCostItem item;
        
        Date tmpDate = this.weekDate;
		
		Global globalContext = (Global) getApplicationContext();
		
		List<OverviewTotalCostItem> result = CommunicationFactory.getOnOffLineInstance(globalContext).RetrieveOverviewWeekCostTotals(employeeContractID, PeriodUtils.DateUtils.GetWeekStartDate(tmpDate), PeriodUtils.DateUtils.GetWeekEndDate(tmpDate));
        
        if (result == null || result.size() == 0) {
			return false;
		}

		item = new OverviewTotalCostItem(this);
		item.setDate(this.weekDate);

		// The header row gets this activity as its click target, which is how the previous and
		// next week buttons reach OnDefaultListViewItemClick.
		item.setDefaultListViewClick(this);
		item.setViewType(TYPE_WEEKDATEHEADER);
		totals.add(item);
		
		item = new OverviewTotalCostItem(this);
		item.setViewType(TYPE_TOTALWEEKHEADER);
		totals.add(item);
		
		for (OverviewTotalCostItem dayitem : result) {
			dayitem.setViewType(TYPE_TOTALDAY);
			totals.add(dayitem);
		}
		
		totals.add(getWeekTotalItem(result));
		
		// Replaced here as well as in updateData, because week navigation and chart edits run
		// updateTotals on its own.
		totalAdapter = new OverviewTotalCostAdapter(this, totals);
		totalAdapter.notifyDataSetChanged();
		
        return true;
	}

    /**
     * Adds up the counts and values over the days and ORs each conflict and mark flag. For
     * example, days of 10 and 15.5 km with one day marked give 25.5 km and hasMark true. The
     * values are floats, so the sums can carry rounding error in the last digits.
     */
    private OverviewTotalCostItem getWeekTotalItem(List<OverviewTotalCostItem> result) {
		OverviewTotalCostItem item;
		
		item = new OverviewTotalCostItem(this);
		item.setViewType(TYPE_TOTALWEEK);
		
		float value = 0;
		boolean hasMark = false;
		boolean hasConflict = false;
		float kilometers = 0;
		float kilometersValue = 0;
		int restitutions = 0;
		float restitutionsValue = 0;
		int declarations = 0;
		float declarationsValue = 0;
		boolean kilometersHasConflict = false;
		boolean kilometersHasMark = false;
		boolean restitutionsHasConflict = false;
		boolean restitutionsHasMark = false;
		boolean declarationsHasConflict = false;
		boolean declarationsHasMark = false;
		
		for (OverviewTotalCostItem dayitem : result) {
			value += dayitem.getValue();
			kilometers += dayitem.getKilometers();
			kilometersValue += dayitem.getKilometersValue();
			restitutions += dayitem.getRestitutions();
			restitutionsValue += dayitem.getRestitutionsValue();
			declarations += dayitem.getDeclarations();
			declarationsValue += dayitem.getDeclarationsValue();
			// Once a flag is true it stays true, which amounts to an OR over all days.
			hasConflict = (hasConflict ? hasConflict : dayitem.getHasConflict());
			hasMark = (hasMark ? hasMark : dayitem.getHasMark());
			kilometersHasConflict = (kilometersHasConflict ? kilometersHasConflict : dayitem.getKilometersHasConflict());
			kilometersHasMark = (kilometersHasMark ? kilometersHasMark : dayitem.getKilometersHasMark());
			restitutionsHasConflict = (restitutionsHasConflict ? restitutionsHasConflict : dayitem.getRestitutionsHasConflict());
			restitutionsHasMark = (restitutionsHasMark ? restitutionsHasMark : dayitem.getRestitutionsHasMark());
			declarationsHasConflict = (declarationsHasConflict ? declarationsHasConflict : dayitem.getDeclarationsHasConflict());
			declarationsHasMark = (declarationsHasMark ? declarationsHasMark : dayitem.getDeclarationsHasMark());
		}
		
		item.setValue(value);
		item.setKilometers(kilometers);
		item.setKilometersValue(kilometersValue);
		item.setRestitutions(restitutions);
		item.setRestitutionsValue(restitutionsValue);
		item.setDeclarations(declarations);
		item.setDeclarationsValue(declarationsValue);
		item.setHasConflict(hasConflict);
		item.setHasMark(hasMark);
		item.setKilometersHasConflict(kilometersHasConflict);
		item.setKilometersHasMark(kilometersHasMark);
		item.setRestitutionsHasConflict(restitutionsHasConflict);
		item.setRestitutionsHasMark(restitutionsHasMark);
		item.setDeclarationsHasConflict(declarationsHasConflict);
		item.setDeclarationsHasMark(declarationsHasMark);
		
		return item;
	}

	/**
	 * Asks the server for corrections from ten weeks before the current week to the end of the
	 * next week, then merges in the kilometre corrections that are still open locally.
	 */
	private Boolean updateCorrections() {
		conflicts = new ArrayList<OverviewCorrectionCostItem>();
		DateTime startDate = DateTime.getDate(PeriodUtils.DateUtils.GetWeekStartDate(DateTime.CurrentDate()));
		// 13 days after the current week start covers this week and the next.
		DateTime endDate = DateTime.AddDays(startDate, 13);
		DateTime startStatusDate = DateTime.AddDays(startDate, -10 * 7);
		
		Global globalContext = (Global) getApplicationContext();
		
        List<OverviewCorrectionCostItem> result = CommunicationFactory.getOnOffLineInstance(globalContext).RetrieveOverviewCostCorrections(employeeContractID, startStatusDate, endDate);
        List<OverviewCorrectionCostItem> correctionItem = ExpenseAdapter.getOpenKMCorrectionList(this, employeeContractID);
		
		if (result != null) {

			// Merge the open kilometer corrections into the server corrections by date.
			for(int index=0;index<result.size();index++){
				// Two-list merge: a local item goes before the current server item when its date
				// is later, and index-- compares the same server item again with the next local
				// item. Server dates 10 and 5 with a local 8 give 10, 8, 5. Local items left over
				// are appended at the end.
				if (correctionItem.size()>0 && (correctionItem.get(0).getDate().after(result.get(index).getDate()))) {
					conflicts.add(correctionItem.get(0));
					correctionItem.remove(0);
					index--;
				} else {
					conflicts.add(result.get(index));
				}
			}
			
			for(OverviewCorrectionCostItem item : correctionItem){
				conflicts.add(item);
			}
		} else {
			// A null server result fails the step even when local open corrections exist.
			return false;
		}
		
        return true;
	}

    /**
     * Sends chartDates with the submit flag for chart type 2. The last entry of the result list
     * sets result_code and result_message.
     */
    private Boolean editChartStatus() {
    	Global globalContext = (Global) getApplicationContext();
        List<ChartStatusEditResult> result = CommunicationFactory.getOnOffLineInstance(globalContext).EditChartStatus(employeeContractID, chartDates, 2, submit);
    	
    	if (result != null && result.size() > 0) {
    		ChartStatusEditResult res = result.get(result.size() - 1);
    		
    		result_code = res.getCode();
    		result_message = res.getMessage();
    	} else {
    		result_code = -1;
    		result_message = -1;
    		return false;
    	}
    	
        return true;
    }

    /**
     * With per-day cost allowed, the user picks the days in ChartStatusPopup. Otherwise every day
     * the totals adapter marks as submittable is sent at once; a week whose first two days
     * qualify, for example, sends those two dates.
     */
    private void SubmitWeekFromTotals() {
        this.submit = 1;

        if (allowCostPerDay) {
            Intent chartIntent = new Intent(frmCost.this, ChartStatusPopup.class);

            chartIntent.putExtra("isSubmit", 1);
            chartIntent.putExtra("startDate", this.weekDate);
            chartIntent.putExtra("item", 0);
            chartIntent.putExtra("editArray", this.totalAdapter.getEditableDays(PeriodUtils.DateUtils.GetWeekStartDate(this.weekDate), allowEmptyDays, true));

            // The request code is how HandleActivityResultSucceeded routes the popup's answer to
            // actionWeek.
            startActivityForResult(chartIntent, ACTION_SUBMITWEEK);
        } else {
            Date date = PeriodUtils.DateUtils.GetWeekStartDate(this.weekDate);

            this.chartDates = new ArrayList<Date>();

            // Walks the seven days from the week start.
            for (int i = 0; i < 7; i++) {
                if (this.totalAdapter.getEditableDay(date, allowEmptyDays, true)) {
                    this.chartDates.add(date);
                }

                date = DateTime.AddDays(date, 1);
            }

            editChartStatusThreaded();
        }
    }

	/**
	 * Mirror of SubmitWeekFromTotals with submit 0, using the adapter's recover selection of
	 * editable days.
	 */
	private void RecoverWeekFromTotals() {
		this.submit = 0;
		
		if (allowCostPerDay) {
			Intent chartIntent = new Intent(frmCost.this, ChartStatusPopup.class);
			
			chartIntent.putExtra("isSubmit", 0);
			chartIntent.putExtra("startDate", this.weekDate);
			chartIntent.putExtra("item", 0);
			chartIntent.putExtra("editArray", this.totalAdapter.getEditableDays(PeriodUtils.DateUtils.GetWeekStartDate(this.weekDate), allowEmptyDays, false));
			
			startActivityForResult(chartIntent, ACTION_RETRIEVEWEEK);
		} else {
			Date date = PeriodUtils.DateUtils.GetWeekStartDate(this.weekDate);
			
			chartDates = new ArrayList<Date>();
			
			for (int i = 0; i < 7; i++) {
				if (this.totalAdapter.getEditableDay(date, allowEmptyDays, false)) {
					chartDates.add(date);
				}
				
				date = DateTime.AddDays(date, 1);
			}
			
			editChartStatusThreaded();
		}
	}

	/**
	 * The local checks run on the UI thread before any progress dialog or network work; when they
	 * find a problem an alert is shown and nothing more happens.
	 */
	private void editChartStatusThreaded() {
		if (this.checkLocalConflicts()) {
			return;
		}
		
		ShowProgress();
		Thread t = new Thread(this);
		current_action = ACTION_EDITCHART;
		handler = new DataHandler(pd);
		t.setName("ACTION_EDITCHART");
		
		t.start();
	}

    /**
     * Only submits are checked. An open kilometre registration on any of the days blocks the
     * submit, and so does an undefined registration when configuration C21 is 1. Returns true when
     * blocked, after setting alertMessage and showing it.
     */
    private Boolean checkLocalConflicts() {
        if (this.submit == 1) {
            boolean hasOpenKMRegistration = ExpenseAdapter.hasOpenKMRegistration(this, this.employeeContractID, this.chartDates);

            if (hasOpenKMRegistration) {
                if (this.chartDates.size() > 1) {
                    alertMessage = this.getString(R.string.km_registration_submit_open_multiple);
                } else {
                    alertMessage = this.getString(R.string.km_registration_submit_open_single);
                }

                showAlert(this.getString(R.string.menu_handin));

                return true;
            }

            ConfigAdapter config = new ConfigAdapter(this);
            int showUndefinedKMRegistrations = config.getConfigurationValueInt("C21");

            if (showUndefinedKMRegistrations == 1) {
                // Check if there's empty kilometer registrations and give the correct error.
                boolean hasUndefinedRecorded = UndefinedRecordedAdapter.hasUndefinedRegistration(this, this.employeeContractID, this.chartDates);

                if (hasUndefinedRecorded) {
                    if (this.chartDates.size() > 1) {
                        alertMessage = getString(R.string.empty_registration_submit_open_multiple);
                    } else {
                        alertMessage = getString(R.string.empty_registration_submit_open_single);
                    }

                    showAlert(getString(R.string.menu_handin));

                    return true;
                }
            }
        }

        return false;
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

        // Any non-OK result, from any child screen, releases the menu and the generation flag so
        // that kilometre generation can be started again.
        if (resultCode != RESULT_OK) {
            isMenuLocked = false;
            isAutGenKMOptionBusy = false;
        } else {
            // Refresh data
            HandleActivityResultSucceeded(requestCode, intent);
        }
	}

    /**
     * Routes an OK result by request code. Editing an existing registration also uses
     * ACTION_ADDREGISTRATION, so both end in a full reload with the other tabs marked stale.
     * Finalizing an open kilometre registration only rereads the local store.
     */
    private void HandleActivityResultSucceeded(int requestCode, Intent intent) {
        switch (requestCode) {
            case ACTION_SUBMITWEEK: {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    actionWeek(extras, true);
                }
                break;
            }
            case ACTION_RETRIEVEWEEK: {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    actionWeek(extras, false);
                }
                break;
            }
            case ACTION_ADDREGISTRATION:
                UpdateDataThreaded();
                refreshTotals = true;
                refreshStatus = true;
                refreshCorrections = true;
                break;
            case ACTION_AUTOGENKMREGISTRATION:
            case ACTION_EDITAUTOGENKMREGISTRATION:
                UpdateDataThreaded();
                break;
            case ACTION_FINALIZEKM: {
                UpdateRecordedLocal();
                UpdateUI();
                refreshTotals = true;
                refreshStatus = true;
                refreshCorrections = true;
                break;
            }
        }
    }

	/**
	 * Expects selectedItems to hold seven comma-separated flags, one per day from the week start,
	 * where 1 selects the day; any other count is ignored. For example, 1,1,0,0,0,0,0 selects the
	 * first two days. It always returns true.
	 */
	private Boolean actionWeek(Bundle extras, Boolean isSubmit) {
		String chParam = extras.getString("selectedItems");
		
		String[] array = chParam.split(",");
		
		if (array.length == 7) {
			List<Boolean> selectedChart = new ArrayList<Boolean>();
			
			this.chartDates = new ArrayList<Date>(); 
			
			for(int index = 0; index < array.length; index++){
				selectedChart.add(array[index].equals("1"));
			}
			
			int item = extras.getInt("item", 0);
			
			// In VIEW_STATUS the week comes from the status row at the position passed to
			// the popup as "item". Otherwise it comes from weekDate, and the "item" value is not
			// used.
			if (view_type == VIEW_STATUS) {
				OverviewStatusItem itm = (OverviewStatusItem) this.statusAdapter.getItem(item);
				
				for(int i = 0; i<7 ; i++){
					DateTime curdate = DateTime.AddDays(itm.getStartDate(), i);
					
					if (selectedChart.get(i)) {
						chartDates.add(curdate);
					}
				}
			} else {
				Date date = PeriodUtils.DateUtils.GetWeekStartDate(this.weekDate);
				
				for (int i = 0; i < 7; i++) {
					if (selectedChart.get(i)) {
						chartDates.add(date);
					}
					
					date = DateTime.AddDays(date, 1);
				}
			}
			
			// Set after chartDates is filled, so editChartStatusThreaded sees both for the same
			// request.
			submit = isSubmit ? 1 : 0;
			
			editChartStatusThreaded();
		}
		
		return true;
	}

	/**
	 * Errors while finding the views or formatting are swallowed, leaving the previous text in
	 * place.
	 */
	private void updateCalendarText(Date currentDate) {
		try {
			TextView calendar = (TextView)findViewById(R.id.calendarDateDay);		
			calendar.setText(DateTime.FormatDateDay(currentDate));
			calendar = (TextView)findViewById(R.id.calendarDateMonth);		
			calendar.setText(DateTime.FormatDateMonthShort(currentDate));
		} catch (Exception ex) { }
	}
	
	/**
	 * Builds the long-press menu from the pressed row and the active tab. Item IDs reuse the
	 * ACTION_ values that onContextItemSelected switches on.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
		if (view_type == VIEW_RECORDED) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
			RecordedExpenseItem item = (RecordedExpenseItem) this.recordAdapter.getItem(info.position);

			menu.setHeaderTitle(item.getTitle());
			
			// Edit, finalize and delete are offered only while the registration's own day is
			// unlocked. Open kilometre rows are finalized instead of edited; other rows are edited
			// and deleted only with the edit right.
			boolean isLocked = !ChartStatusAdapter.dayIsNotLocked(item.getDate(), Integer.toString(this.employeeContractID), 2, this.getApplicationContext());
			
			if (!isLocked && (item.getType().equals("OPN") || this.canEditCostRegistration)) {
				if(item.getType().equals("OPN")) {
					menu.add(0, ACTION_FINALIZEKM, 1, R.string.km_registration_open_finalize);
				} else {
					menu.add(0, ACTION_EDITREGISTRATION, 1, R.string.context_edit_registration);
				}
				
				menu.add(0, ACTION_DELETEREGISTRATION, 2, R.string.context_delete_registration);
			}
		} else if (view_type == VIEW_TOTALS) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
			OverviewTotalCostItem item = (OverviewTotalCostItem) this.totalAdapter.getItem(info.position);
			
			// Day rows offer submit or recover but never both, and only with per-day cost allowed;
			// opening the day is always offered.
			if (item.getViewType() == frmCost.TYPE_TOTALDAY) {
				
				menu.setHeaderTitle(DateTime.FormatDayOfMonthLong(item.getDate()));
				
				if (allowCostPerDay) {
					if (item.canSubmit(allowEmptyDays)) {
						menu.add(0, ACTION_SUBMITDAY, 1, R.string.overview_submit_day);
					} else if (item.canRecover()) {
						menu.add(0, ACTION_RETRIEVEDAY, 2, R.string.overview_retrieve_day);
					}
				}
				
				menu.add(0, ACTION_OPENDAY, 3, R.string.overview_week_view_dayregistration);
				
			} else if (item.getViewType() == frmCost.TYPE_TOTALWEEK) {
				if (this.allowCostPerWeek) {
					menu.setHeaderTitle(String.format(
		            		getResources().getString(R.string.overview_period_title),
		            		PeriodUtils.DateUtils.GetPeriodWeekNumber(this.weekDate),
		            		PeriodUtils.DateUtils.GetYearWeekNumber(this.weekDate),
		            		PeriodUtils.DateUtils.GetPeriodTitle(this, this.weekDate)
		            ));
					
					if (this.totalAdapter.canSubmit(allowEmptyDays, allowCostPerDay)) {
						menu.add(0, ACTION_SUBMITWEEKFROMDAY, 1, R.string.overview_submit_week);
					}
					
					if (this.totalAdapter.canRecover()) {
						menu.add(0, ACTION_RETRIEVEWEEKFROMDAY, 2, R.string.overview_retrieve_week);
					}
				}
			}
		} else if (view_type == VIEW_STATUS) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
			OverviewStatusItem item = (OverviewStatusItem) this.statusAdapter.getItem(info.position);
			
			Date startDate = item.getStartDate();
			
			menu.setHeaderTitle(String.format(
            		getResources().getString(R.string.overview_period_title),
            		PeriodUtils.DateUtils.GetPeriodWeekNumber(startDate),
            		PeriodUtils.DateUtils.GetYearWeekNumber(startDate),
            		PeriodUtils.DateUtils.GetPeriodTitle(this, startDate)
            ));
			
			// Only week rows get actions; the header rows of the status list get just the title.
			if (item.getViewType() == TYPE_PERIODWEEK) {
				if (item.canSubmit(allowEmptyDays) && this.allowCostPerWeek) {
					menu.add(0, ACTION_SUBMITWEEK, 1, R.string.overview_submit_week);
				}
				
				if (item.canRecover() && this.allowCostPerWeek) {
					menu.add(0, ACTION_RETRIEVEWEEK, 2, R.string.overview_retrieve_week);
				}
				
				menu.add(0, ACTION_VIEWTOTALS, 3, R.string.overview_week_view_totals);

                // Offered only for weeks whose message status is positive.
                if (item.getMessageStatus() > 0) {
                    menu.add(0, ACTION_VIEWMESSAGES, 4, R.string.overview_week_view_messages);
                }
			} 
		} else if (view_type == VIEW_CONFLICTS) {
			
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
			OverviewCorrectionCostItem item = (OverviewCorrectionCostItem) this.conflictAdapter.getItem(info.position);
	
			menu.setHeaderTitle(item.getExpenseTitle());
	
			if (item.getViewType() == TYPE_CORRECTION) {
				if (ChartStatusAdapter.dayIsNotLocked(DateTime.getDate(item.getDate()), Integer.toString(this.employeeContractID), 2, this.getApplicationContext())) {
					menu.add(0, ACTION_OPENDAY, 3, R.string.overview_week_view_dayregistration);
				} else {
					menu.add(0, ACTION_OPENDAY, 3, R.string.overview_week_view_dayregistration);
				}
			}
	
		}
		
		// The base implementation is called only when at least one item was added.
		if (menu.size() > 0) {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}
    
    /**
     * info.position indexes the adapter of the tab the menu came from, and each case reads that
     * tab's adapter.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo info;
    	Intent intent;
    	OverviewStatusItem status;
    	OverviewTotalCostItem totItem;
    	
    	info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	
    	switch (item.getItemId()) {
    	case ACTION_SUBMITWEEK:
    		status = (OverviewStatusItem) this.statusAdapter.getItem(info.position);
    		
    		// With per-day cost the user picks the days in ChartStatusPopup; the row position
    		// travels as item so that actionWeek can find the same week in the status adapter
    		// again.
    		if (allowCostPerDay) {
	    		intent = new Intent(this, ChartStatusPopup.class);
	    		
	    		intent.putExtra("isSubmit", 1);
	    		intent.putExtra("startDate", status.getStartDate());
	    		intent.putExtra("item", info.position);
	    		intent.putExtra("editArray", status.getEditableDays(allowEmptyDays, true));
	    		
	    		startActivityForResult(intent, ACTION_SUBMITWEEK);
    		} else {
    			// Without per-day choice, every day the status row allows is submitted at once.
    			OverviewStatusItem week = (OverviewStatusItem) this.statusAdapter.getItem(info.position);
    			
    			this.chartDates = new ArrayList<Date>();
    			
    			for (int x = 0; x < 7; x++) {
    				if (week.canDayBeSubmitted(x, allowEmptyDays)) {
    					this.chartDates.add(DateTime.AddDays(week.getStartDate(), x));
    				}
    			}
    			
    			this.submit = 1;
    			
    			editChartStatusThreaded();
    		}
    		
    		return false;
    	case ACTION_RETRIEVEWEEK:
    		status = (OverviewStatusItem) this.statusAdapter.getItem(info.position);
    		
    		if (allowCostPerDay) {
	    		intent = new Intent(this, ChartStatusPopup.class);
	    		
	    		intent.putExtra("isSubmit", 0);
	    		intent.putExtra("startDate", status.getStartDate());
	    		intent.putExtra("item", info.position);
	    		intent.putExtra("editArray", status.getEditableDays(allowEmptyDays, false));
	    		
	    		startActivityForResult(intent, ACTION_RETRIEVEWEEK);
    		} else {
    			OverviewStatusItem week = (OverviewStatusItem) this.statusAdapter.getItem(info.position);
    			
    			this.chartDates = new ArrayList<Date>();
    			
    			for (int x = 0; x < 7; x++) {
    				if (week.canDayBeRetrieved(x)) {
    					this.chartDates.add(DateTime.AddDays(week.getStartDate(), x));
    				}
    			}
    			
    			this.submit = 0;
    			
    			editChartStatusThreaded();
    		}
    		
    		return false;
    	case ACTION_SUBMITDAY:
    		totItem = (OverviewTotalCostItem) this.totalAdapter.getItem(info.position);
    		
    		Date date = totItem.getDate();
    		
    		this.chartDates = new ArrayList<Date>();
    		this.chartDates.add(date);
    		this.submit = 1;
    		editChartStatusThreaded();
    		
    		return true;
    	case ACTION_RETRIEVEDAY:
    		totItem = (OverviewTotalCostItem) this.totalAdapter.getItem(info.position);
    		
    		date = totItem.getDate();
    		
    		this.chartDates = new ArrayList<Date>();
    		this.chartDates.add(date);
    		this.submit = 0;
    		editChartStatusThreaded();
    		
    		return true;
    	// Switches to the recorded tab for the pressed row's day, whichever tab it came from; the
    	// conflicts, recorded or totals adapter supplies the date.
    	case ACTION_OPENDAY:
    		
    		Date dt;
    		
    		if (view_type == VIEW_CONFLICTS) {
    			dt = ((OverviewCorrectionCostItem) this.conflictAdapter.getItem(info.position)).getDate();
    		} else if (view_type == VIEW_RECORDED) {
    			dt = ((RecordedExpenseItem) this.recordAdapter.getItem(info.position)).getDate();
    		} else {
    			dt = ((OverviewTotalCostItem) this.totalAdapter.getItem(info.position)).getDate();
    		}
    		
    		// Rights and the agenda refresh are updated only when the day changes, while the
    		// recorded list is reloaded from the server in both cases.
    		if (!this.currentDate.equals(dt)) {
				this.currentDate = dt;
				boolean hasExpenseList = ExpenseAdapter.HasExpenseList(this, this.currentDate);
				this.canAddCostRegistration = hasExpenseList && this.hasRight2B_1_1;
				this.canEditCostRegistration = hasExpenseList && this.hasRight2B_1;
				this.RefreshDayView();
			}
			
			updateCalendarText(this.currentDate);
			setListAdapter(this.recordAdapter);
			this.view_type = VIEW_RECORDED;
			updateButtons();
			UpdateUI();
			this.UpdateRecordedThreaded(true);
			return true;
    	// Shows the totals tab and reloads only when the pressed status week differs from
    	// weekDate; otherwise the list already holds that week.
    	case ACTION_VIEWTOTALS:
    		this.findViewById(R.id.buttonTotals).requestFocus();
    		this.setListAdapter(totalAdapter);
    		
    		((Button)findViewById(R.id.buttonStatus)).setSelected(false);
			((Button)findViewById(R.id.buttonTotals)).setSelected(true);
			((Button)findViewById(R.id.buttonCorrections)).setSelected(false);
			
			this.view_type = VIEW_TOTALS;
			
    		status = (OverviewStatusItem) statusAdapter.getItem(info.position);
    		
    		if (!this.weekDate.equals(status.getStartDate())) {
    			this.weekDate = status.getStartDate();
    			updateTotalsThreaded();
    		}
    		return true;
    	case ACTION_SUBMITWEEKFROMDAY:
    		this.SubmitWeekFromTotals();
    		
    		return false;
    		
    	case ACTION_RETRIEVEWEEKFROMDAY:
    		this.RecoverWeekFromTotals();
    		
    		return false;
    	// Generated kilometre rows open their own editor. Other rows reopen frmCostAdd with their
    	// IDs under ACTION_ADDREGISTRATION, so the result is handled like an add.
    	case ACTION_EDITREGISTRATION:
    		RecordedExpenseItem recordedItem = records.get(info.position);
    		
    		if (recordedItem.getType().equals("KMAUTO")) {
    			intent = ActivityFactory.GetDefaultInstance().CreateCostGeneratedKMEditor(recordedItem.getInternalItemID());
				ActivityFactory.AddReturnToActivity(intent, frmCost.class);
				startActivityForResult(intent, ACTION_EDITAUTOGENKMREGISTRATION);
    		} else {
    			intent = new Intent(this, frmCostAdd.class);

        		intent.putExtra("expense_id", recordedItem.getExpenseID());
            	intent.putExtra("internalItemID", recordedItem.getInternalItemID());
            	intent.putExtra("date", DateTime.getDate(recordedItem.getDate()));
    			
    			startActivityForResult(intent, ACTION_ADDREGISTRATION);
    		}
    		
    		return false;
    	case ACTION_VIEWMESSAGES:

            intent = new Intent(this, frmCommunication.class);
            intent.putExtra("sender", 4);
            startActivityForResult(intent, ACTION_OPENMESSAGES);

    		return false;
    	// The row is deleted only after confirmation in dialogRemoveRegistration.
    	case ACTION_DELETEREGISTRATION:
    		RecordedExpenseItem recordedItemToDelete = (RecordedExpenseItem) recordAdapter.getItem(info.position);

    		ShowConfirmDelete(recordedItemToDelete);
    		
			return false;
		// Opens the kilometre popup with the row's date as text; an OK result rereads the local
		// store.
		case ACTION_FINALIZEKM:
			RecordedExpenseItem recordedItemOpen = (RecordedExpenseItem) recordAdapter.getItem(info.position);
			intent = new Intent(this, KmRegistrationPopup.class);
    		intent.putExtra("Date",  DateTime.FormatDateTime(recordedItemOpen.getDate()));
    		
    		startActivityForResult(intent, ACTION_FINALIZEKM);
			
			return false;
    	}

    	return false;
    }

    /**
     * Called from the totals week header. Only the previous and next week views react: weekDate
     * moves by seven days and that week is loaded, while isUpdating drops further clicks until
     * DataHandler finishes.
     */
    @Override
	public void OnDefaultListViewItemClick(View view, int position) {
		if ((view.getId() == R.id.weekPrev || view.getId() == R.id.weekNext)) {
			if (isUpdating) {
				return;
			}
			
			isUpdating = true;
			
			weekDate = DateTime.AddDays(weekDate, view.getId() == R.id.weekPrev ? -7 : 7);

			updateTotalsThreaded();
		}
	}

    /**
     * Receiver and tracker are restarted here because onPause unregistered them; the local message
     * count for the contract is then read.
     */
    @Override
    protected void onResume() {
        RegisterWatchers();

        if (this.messageCountTracker != null) {
			this.messageCountTracker.getLocalCount((Global) getApplicationContext(), this.employeeContractID);
		}

        super.onResume();
    }

    @Override
    protected void onPause() {
        UnregisterWatchers();

        super.onPause();
    }

    @Override
    protected void onStop() {
        UnregisterWatchers();
        EnableMessageCountTracker(false);
        super.onStop();
    }

    /**
     * Dismisses the generation and revert dialogs so they do not outlive the window.
     */
    @Override
    protected void onDestroy() {
        UnregisterWatchers();
        EnableMessageCountTracker(false);
        if (processMomentDialog != null) {
            processMomentDialog.dismiss();
        }
        if (revertingDialog != null) {
            revertingDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * After a recreation the lists start empty and all four adapters exist before the reload, so
     * tab switches during the load find adapters. This replaces the first load, which onCreate
     * skips when saved state exists.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Create space for data.
        Global global = (Global) this.getApplicationContext();
        if (global != null && global.getEmployee() != null) {
            status = new ArrayList<>();
            totals = new ArrayList<>();
            conflicts = new ArrayList<>();
            records = new ArrayList<>();

            statusAdapter = new OverviewStatusAdapter(this, status);
            totalAdapter = new OverviewTotalCostAdapter(this, totals);
            conflictAdapter = new OverviewConflictAdapter(conflicts, this);
            recordAdapter = new RecordedExpenseAdapter(this, records);

            UpdateDataThreaded();
        } else {
            // Close the activity.
            finish();
        }
    }

    /**
     * Body of the worker thread. Each branch posts progress with message 1 and ends with one
     * completion message: 2 for loads, 3 for chart edits.
     */
    @Override
	public void run() {
		if (current_action == ACTION_GETRECORDEDDATA) {
			handler.sendMessage(handler.obtainMessage(1, R.string.process_connecting, 0));
			
			hasDataSucceeded = UpdateRecorded();
			
			handler.sendEmptyMessage(2);
		} else if (current_action == ACTION_GETDATA) {
			handler.sendMessage(handler.obtainMessage(1, R.string.process_connecting, 0));
			
			hasDataSucceeded = this.updateData();
			
			handler.sendEmptyMessage(2);
		} else if (current_action == ACTION_GETWEEK) {
			handler.sendMessage(handler.obtainMessage(1, R.string.process_retrieve_week, 0));
			
			hasDataSucceeded = this.updateTotals();
			
			handler.sendEmptyMessage(2);
		} else if (current_action == ACTION_EDITCHART) {
			handler.sendMessage(handler.obtainMessage(1, R.string.process_connecting, 0));
			
			if (submit == 1) {
				handler.sendMessage(handler.obtainMessage(1, chartDates.size() > 1 ? R.string.process_submit_days : R.string.process_submit_day, 0));
			} else {
				handler.sendMessage(handler.obtainMessage(1, chartDates.size() > 1 ? R.string.process_retrieve_days : R.string.process_retrieve_day, 0));
			}
			
			// The edit's result is overwritten by the reloads that follow, so hasDataSucceeded
			// reports the totals and status reload, while result_code still holds the edit's
			// outcome. Statuses are reloaded only when the totals reload succeeded.
			hasDataSucceeded = this.editChartStatus();

			handler.sendMessage(handler.obtainMessage(1, R.string.process_retrieve_week, 0));
			hasDataSucceeded = this.updateTotals();

			if (hasDataSucceeded) {
				handler.sendMessage(handler.obtainMessage(1, R.string.process_retrieve_period, 0));
				hasDataSucceeded = this.updateStatuses();
			}

			
			handler.sendEmptyMessage(3);
		}
		
	}

    /**
     * The progress and revert dialogs are recreated on every call, while the refresh and delete
     * dialogs are created only when missing, so listeners that compare them by identity keep
     * matching.
     */
    public void CreateDialogs() {
        InitializeProgressDialog();
        InitializeRevertKMAutoDialog();

		if (agendaRefreshProgressDialog == null) {
			agendaRefreshProgressDialog = new ProgressDialog(this);
			agendaRefreshProgressDialog.setMessage(getString(R.string.loading_agenda_cost_refresh));
			agendaRefreshProgressDialog.setCancelable(false);
            agendaRefreshProgressDialog.setCanceledOnTouchOutside(false);
			agendaRefreshProgressDialog.setTitle(getString(R.string.loading_agenda_cost));
		}

		if (agendaRefreshAlertDialog == null) {
			AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
			errorBuilder.setCancelable(false);
			errorBuilder.setTitle("Refresh failed");

			agendaRefreshAlertDialog = errorBuilder.create();
			agendaRefreshAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			agendaRefreshAlertDialog.setCancelable(true);
		}

		if (dialogRemoveRegistration == null) {
			AlertDialog.Builder builderRemoveRegistration = new AlertDialog.Builder(this);
			builderRemoveRegistration.setTitle(R.string.note_delete);
			builderRemoveRegistration.setPositiveButton(R.string.ok, this);
			builderRemoveRegistration.setNegativeButton(R.string.cancel, this);
			builderRemoveRegistration.setOnCancelListener(this);
			this.dialogRemoveRegistration = builderRemoveRegistration.create();
			this.dialogBundle = new Bundle();
		}
	}

    private void InitializeProgressDialog() {
        processMomentDialog = new ProgressDialog(this);
        processMomentDialog.setMessage(getString(R.string.process_moment));
        processMomentDialog.setCancelable(false);
        processMomentDialog.setCanceledOnTouchOutside(false);
    }

    private void InitializeRevertKMAutoDialog() {
        revertingDialog = new ProgressDialog(this);
        revertingDialog.setTitle(getString(R.string.process_moment));
        revertingDialog.setMessage(getString(R.string.generatekm_reverting));
        revertingDialog.setCancelable(false);
        revertingDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Registers the same receiver once per action, and a single unregisterReceiver call later
     * removes all three. A failure is swallowed and leaves registeredReceiver false.
     */
    private void RegisterWatchers() {
        try {
            EnableMessageCountTracker(true);
            if (!this.registeredReceiver) {
                this.registerReceiver(this.receiver, new IntentFilter("mch.careware.android.Broadcast.Sync:AppointmentsRefreshed"));
                this.registerReceiver(this.receiver, new IntentFilter("mch.careware.android.Broadcast.Sync:AppointmentsNoRefresh"));
                this.registerReceiver(this.receiver, new IntentFilter("mch.careware.android.Broadcast.Sync:AppointmentsRefreshFailed"));

                this.registeredReceiver = true;
            }
        } catch (Exception ex) {
            // Registration failed; the receiver stays marked as unregistered.
        }
    }

    /**
     * Also stops the message tracker and the app-wide connection monitor's listening; errors are
     * logged rather than thrown.
     */
    private void UnregisterWatchers() {
        try {
            if (this.registeredReceiver) {
				this.unregisterReceiver(this.receiver);
			}
            this.registeredReceiver = false;
            EnableMessageCountTracker(false);

            if (Global.getGlobalApplicationContext().getConnectionMonitor() != null) {
				Global.getGlobalApplicationContext().getConnectionMonitor().stopListening();
			}
        } catch (Exception ex) {
            LogUtils.LogError(ex.getMessage(), ex);
        }
    }

    /**
     * Asks SyncService to allow an appointment refresh for the shown day, falling back to today;
     * only when it agrees is inRefresh set, so the receiver waits for the result.
     */
    private boolean RefreshDayView() {
        Date date = Coalescer.Coalesce(currentDate, DateTime.Today());

        if (SyncService.SetCanUpdateAppointments(date)) {
            inRefresh = true;
            return true;
        }

        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        statusAdapter = null;
        totalAdapter = null;
        conflictAdapter = null;
        recordAdapter = null;

        super.finalize();
    }

    /**
     * Sets the dialog text and a fresh bundle for this row before showing it; onClick reads the
     * IDs back from the bundle.
     */
    private void ShowConfirmDelete(RecordedExpenseItem recordedExpenseItem) {
        SetDialogMessageToDeleteType(dialogRemoveRegistration, recordedExpenseItem);
        dialogBundle = new Bundle();
        dialogBundle.putLong("InternalItemID", recordedExpenseItem.getInternalItemID());
        dialogBundle.putInt("RecordedID", recordedExpenseItem.getRecordedID());
        dialogRemoveRegistration.show();
    }

    /**
     * Generated kilometre rows that have auto-generation data, and open kilometre rows, get a
     * plain confirmation. Other rows append the title and value: a KM row of 12 shows 12km, KMAUTO
     * 12.50km, CUR a currency sign with 12.50, and NUM 12x. The type is upper-cased first, so a
     * lower-case type matches too.
     */
    private void SetDialogMessageToDeleteType(AlertDialog dialog, RecordedExpenseItem item) {
        String type = item.getType().toUpperCase(Locale.ENGLISH);

        if (type.equalsIgnoreCase("KMAUTO") && item.getAutoGen() != null) {
            dialog.setMessage(this.getResources().getString(R.string.registration_remove_confirm_generatekm));
        } else if (type.equalsIgnoreCase("OPN")) {
            dialog.setMessage(getResources().getString(R.string.registration_remove_confirm));
        } else {
            StringBuilder builderMessage = new StringBuilder("\r\n'" + item.getTitle() + "' | ");

            if (type.equals("KM") || type.equals("KMAUTO")) {
                if (type.equals("KMAUTO")) {
                    builderMessage.append(this.decFormat.format(item.getRecordedValue()));
                } else {
                    builderMessage.append(this.numFormat.format(item.getRecordedValue()));
                }
				
				builderMessage.append("km");
			} else if (type.equals("CUR")) {
				builderMessage.append("\u20ac ");
				builderMessage.append(this.decFormat.format(item.getRecordedValue()));
			} else if (type.equals("NUM")) {
				builderMessage.append(numFormat.format(item.getRecordedValue()));
				builderMessage.append("x");
			}
			
			dialog.setMessage(this.getResources().getString(R.string.registration_remove_confirm) + builderMessage.toString());
        }
    }
	
	/**
	 * With either ID positive, the stored expense is deleted; with neither, the contract's
	 * kilometre registration is deleted instead. The day is then reread and rebound on the calling
	 * thread.
	 */
	private void RemoveRegistration(long internalItemID, int recordedID) {
		if (internalItemID > 0 || recordedID > 0) {
			ExpenseAdapter.deleteExpense(recordedID, internalItemID, this);
		} else {			
			ExpenseAdapter.deleteKMRegistration(this, this.employeeContractID);
		}
		
		UpdateRecorded();
		UpdateUI();
		
		Toast.makeText(this, R.string.registration_removed, Toast.LENGTH_SHORT).show();
	}

    @Override
	public void onCancel(DialogInterface dialog) {
		if (dialog == dialogRemoveRegistration) {
            dialog.dismiss();
        } else if (dialog == agendaRefreshAlertDialog) {
            dialog.dismiss();
        }
	}

    /**
     * Shared click handler for the dialogs that got this activity as their listener, told apart by
     * identity. A confirmed delete marks the other tabs stale.
     */
    @Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog == dialogRemoveRegistration) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
                RemoveRegistration(dialogBundle.getLong("InternalItemID"), dialogBundle.getInt("RecordedID"));
                refreshTotals = true;
                refreshStatus = true;
                refreshCorrections = true;
			}
		} else if (dialog == agendaRefreshAlertDialog) {
			agendaRefreshAlertDialog.dismiss();
		} else if (revertGeneratedKMDialog != null && dialog == revertGeneratedKMDialog) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				RevertGeneratedKM();
			}
		}
	}

	/**
	 * The result comes back through RevertGeneratedKMResultHandler, which passes every outcome to
	 * HandleRevertFinished.
	 */
	private void RevertGeneratedKM() {
		ShowRevertingDialog();
		this.generateKMRegistrationManager.RevertGeneratedKMRegistrationsAsync(this.employeeContractID, this.currentDate, new RevertGeneratedKMResultHandler());
	}
	
	private void ShowRevertingDialog() {
		ShowProgressDialog(this.revertingDialog);
	}

	private void ShowProcessMomentDialog() {
		ShowProgressDialog(this.processMomentDialog);
	}
	
	/**
	 * When called from another thread it posts itself to the UI thread, so the async task handlers
	 * can call it directly.
	 */
	private void ShowProgressDialog(final ProgressDialog progressDialog) {
		if (!InvokeUtils.InvokeRequired()) {
			if (progressDialog != null) {
				progressDialog.show();
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShowProgressDialog(progressDialog);
				}
			});
		}
	}

	private void HideRevertingDialog() {
		HideProgressDialog(this.revertingDialog);
	}

	private void HideProcessMomentDialog() {
		HideProgressDialog(this.processMomentDialog);
	}

	/**
	 * hide() keeps the dialog for reuse, unlike dismiss; onDestroy dismisses it when the screen
	 * ends.
	 */
	private void HideProgressDialog(final ProgressDialog progressDialog) {
		if (!InvokeUtils.InvokeRequired()) {
			if (progressDialog != null) {
				progressDialog.hide();
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HideProgressDialog(progressDialog);
				}
			});
		}
	}

	void ShowToast(int resourceId) {
		ShowToast(getString(resourceId));
	}

	/**
	 * Posts itself to the UI thread when needed, so the task handlers can show toasts from any
	 * thread.
	 */
	void ShowToast(final String message) {
		if (!InvokeUtils.InvokeRequired()) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShowToast(message);
				}
			});
		}
	}

	/**
	 * Moves to the UI thread, releases the generation lock and hides the reverting dialog; a
	 * successful revert then reloads all data so the menu offers Generate again.
	 */
	void HandleRevertFinished(final Exception error) {
		if (InvokeUtils.InvokeRequired()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HandleRevertFinished(error);
				}
			});
		} else {
			UnlockAutGenKMOption();
			HideRevertingDialog();
			
			if (error == null) {
				Toast.makeText(this, R.string.generatekm_reverted, Toast.LENGTH_SHORT).show();
				UpdateDataThreaded();
			} else {
				Toast.makeText(this, R.string.generatekm_reverted_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Every outcome goes to HandleRevertFinished; a cancel passes the task's exception, and a null
	 * exception takes the success path.
	 */
	private class RevertGeneratedKMResultHandler implements ITaskListener<Boolean> {

		@Override
		public void Completed(Task<Boolean> task, Boolean result) {
			HandleRevertFinished(null);
		}

		@Override
		public void Faulted(Task<Boolean> task, Exception error) {
			HandleRevertFinished(error);
		}

		@Override
		public void Canceled(Task<Boolean> task) {
			HandleRevertFinished(task.GetException());
		}
		
	}

	/**
	 * On success the wizard opens and the lock stays held until its result returns to
	 * onActivityResult. Failure and cancel release the lock at once and show a toast built from
	 * the error.
	 */
	private class ValidateCanGenerateHandler implements ITaskListener<Boolean> {
		@Override
		public void Completed(Task<Boolean> task, Boolean canGenerate) {
			HideProcessMomentDialog();
			
			Intent intent = ActivityFactory.GetDefaultInstance().CreateGenerateKMWizard(currentDate);
			startActivityForResult(intent, ACTION_AUTOGENKMREGISTRATION);
		}

		@Override
		public void Faulted(Task<Boolean> task, Exception error) {
			HideProcessMomentDialog();
			SetAutGenKMOptionAvailable();
			ShowToast(GenerateKMRegistrationManager.CreateMessageFromValidateError(frmCost.this, error));
		}

		@Override
		public void Canceled(Task<Boolean> task) {
			HideProcessMomentDialog();
			SetAutGenKMOptionAvailable();
			ShowToast(GenerateKMRegistrationManager.CreateMessageFromValidateError(frmCost.this, task.GetException()));
		}
		
		private void SetAutGenKMOptionAvailable() {
			isMenuLocked = false;
			UnlockAutGenKMOption();
		}
	}
	
}
