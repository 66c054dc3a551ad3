/*
 * Shows one agenda item (an appointment, a recorded registration, a client or a location) as a set
 * of tabs, each backed by a fragment that is created the first time its tab is selected. On
 * create, the start intent is read and a background task loads the item, its client or location
 * ids and its lock and registration state. Back on the UI thread, that task builds the header and
 * tabs and may start a loader thread. The loader fetches client or location data, broadcasts one
 * action per data set and reports progress and completion through a handler, which then reselects
 * the initial tab. The activity also keeps a message-count tracker, a connection-monitor handler
 * and a permission broadcast receiver registered only while it is resumed.
 */
package mch.careware.android.Gui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import mch.careware.android.Adapter.AppointmentAdapter;
import mch.careware.android.Adapter.AppointmentStatusAdapter;
import mch.careware.android.Adapter.AttachmentAdapter;
import mch.careware.android.Adapter.ChartStatusAdapter;
import mch.careware.android.Adapter.ConfigAdapter;
import mch.careware.android.Adapter.LocationAdapter;
import mch.careware.android.Adapter.RecordedAdapter;
import mch.careware.android.Adapter.ResourceTypeAdapter;
import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.AppointmentResource;
import mch.careware.android.Classes.Attachment;
import mch.careware.android.Classes.Recorded;
import mch.careware.android.Connection.ConnectionMonitor;
import mch.careware.android.Data.CommunicationFactory;
import mch.careware.android.Data.OnOfflineManager;
import mch.careware.android.Global;
import mch.careware.android.Gui.Fragments.FragmentAppointmentInfo;
import mch.careware.android.Gui.Fragments.FragmentClientCareInfo;
import mch.careware.android.Gui.Fragments.FragmentClientPersonalInfo;
import mch.careware.android.Gui.Fragments.FragmentEventInfo;
import mch.careware.android.Gui.Fragments.FragmentLocationDetails;
import mch.careware.android.Gui.Fragments.FragmentLocationInfo;
import mch.careware.android.Gui.Fragments.FragmentNotes;
import mch.careware.android.Gui.Fragments.FragmentRegistration;
import mch.careware.android.R;
import mch.careware.android.Utils.AgendaUtils;
import mch.careware.android.Utils.AppSwitchProtectionUtils;
import mch.careware.android.Utils.AttachmentUtils;
import mch.careware.android.Utils.BarcodeHelper;
import mch.careware.android.Utils.Date.DateTime;
import mch.careware.android.Utils.LocaleUtils;
import mch.careware.android.Utils.LogUtils;
import mch.careware.android.Utils.MenuButtonHelper;
import mch.careware.android.Utils.PermissionUtils;
import mch.careware.android.Utils.SavedInstanceHelper;
import mch.careware.android.Utils.StatusBarUtils;
import mch.careware.android.Utils.StringUtils;
import mch.careware.android.Utils.Tabs.TabInfo;
import mch.careware.android.WCF.ServiceAuthorizationException;
import mch.careware.android.WCF.ServiceClientProtocolException;
import mch.careware.android.WCF.ServiceCommunicationException;
import mch.careware.android.gridMenu;

import org.json.JSONException;

/**
 * Runs the client or location loader on a worker thread through run(), and receives tab changes
 * from both TabHost and TabLayout listeners, which all end in onTabChanged.
 */
public class frmAppointmentInfo extends FragmentActivity implements Runnable, TabHost.OnTabChangeListener, TabLayout.OnTabSelectedListener {
	// Public Constants	
	public final static String LOADEDCLIENTINFO = "mch.careware.android.Gui.frmAppointmentInfo:LOADEDCLIENTINFO";
	/**
	 * Broadcast actions sent, limited to this package, after each data set has been fetched by the
	 * loader thread, so that open tabs can refresh; LOADEDNOTES is sent again with an "offline"
	 * extra when the load ran without a connection.
	 */
	public final static String LOADEDCAREINFORMATION = "mch.careware.android.Gui.frmAppointmentInfo:LOADEDCAREINFORMATION";
	public final static String LOADEDNOTES = "mch.careware.android.Gui.frmAppointmentInfo:LOADEDNOTES";
	public final static String LOADEDLOCATIONINFO = "mch.careware.android.Gui.frmAppointmentInfo:LOADEDLOCATIONINFO";

	/**
	 * Value of typeID that marks a planned appointment; only this type reads its resource type
	 * from the appointment and gets the information tab.
	 */
	public static final int APPOINTMENTTYPE = 1;

	// Menu item ids
	public static final int MENU_ADD_SIGNATURE = 1;
	/**
	 * Item ids for the popup and options menus; onOptionsItemSelected hands the chosen item to
	 * every attached fragment, so these values are shared with the tab fragments.
	 */
	public static final int MENU_ADD_CAMERA = 2;
	public static final int MENU_ADD_PHOTO = 3;
	public static final int MENU_RECORD_VIDEO = 4;
	public static final int MENU_ADD_VIDEO = 5;
	public static final int MENU_PICK_FILE = 6;
	public static final int MENU_SCAN_BARCODE = 7;
	public static final int MENU_NOTE_ADD = 10;

	// Constants for tab tags
	public static final String TABREGISTRATION = "Registration";
	/**
	 * Tags that key mapTabInfo and are also set as TabLayout tab tags; the "CurrentTab" start
	 * extra must equal one of them exactly for LoadInitialTab to find it in the map.
	 */
	public static final String TABCAREINFO = "CareInfo";
	public static final String TABINFORMATION = "Information";
	public static final String TABNOTES = "Notes";
	public static final String TABEVENTINFO = "EventInfo";
	public static final String TABLOCATION = "LocationInfo";
	public static final String TABLOCATIONDETAILS = "LocationDetails";
	public static final String TABPERSONALINFO = "PersonalInfo";

	/* Threading */
	private static final int LOADINGUPDATE = 2;
	/**
	 * Message codes the loader thread posts to MessageHandler: LOADINGUPDATE carries a string
	 * resource id for the progress dialog, LOADINGCOMPLETE dismisses it and selects the initial
	 * tab.
	 */
	private static final int LOADINGCOMPLETE = 3;

	/**
	 * Action that other components broadcast to have this activity request a runtime permission;
	 * PermissionRequestListener handles it while the activity is resumed.
	 */
	public static final String REQUESTPERMISSIONLISTENER_ACTION =  "mch.careware.android.Gui.frmAppointmentInfo:REQUESTPERMISSION";

	/**
	 * Serializes creating, starting and stopping the message-count tracker across the lifecycle
	 * callbacks and the init task.
	 */
	private final Object messageCountTrackerLock = new Object();

	/* Objects and variables */
	private MessageCountTracker messageCountTracker;
	/**
	 * True when the start intent points at an appointment row rather than a recorded row; it picks
	 * which adapter resolves the client and room for internalItemID.
	 */
	private boolean isAppointment;
	private long internalItemID;
	private int employeeContractID;
	private TabHost infoTabHost;
	/**
	 * Exactly one of app or rec is loaded by LoadAfterCreate, chosen by whether typeID is
	 * APPOINTMENTTYPE; the other stays null.
	 */
	private Appointment app;
	private Recorded rec;
	private Thread loadingThread;
	private ProgressDialog loadProgress;

	/**
	 * Resolved in GetDayItem and used to choose between client tabs, location tabs and the event
	 * tab, and whether the loader fetches client data.
	 */
	private int resourceType;
	private int clientID;
	private ImageButton menuButton;

	private String currentTab = TABINFORMATION;
	/**
	 * Ids of the "OVG" and "TOA" appointment status types, read in the background task; an
	 * appointment in either status gets no registration tab unless a recorded row exists.
	 */
	private int ovgStatus;
	private int toaStatus;

	private MessageHandler messageHandler = new MessageHandler(this);
	/**
	 * Set by the loader thread when the connection monitor is not connected after loading, so the
	 * offline notes broadcast is sent.
	 */
	private boolean wasOffline = false;

	private Date date;
	private int typeID;
	private PermissionRequestListener permissionListener = null;
	/**
	 * Guards against registering or unregistering the permission receiver twice across onResume
	 * and onPause.
	 */
	private Boolean PermissionRequestListenerIsRegistered = Boolean.valueOf(false);

	private Resources resources;
	/**
	 * Ensures onPostExecute selects the initial tab only on the first run; later selection comes
	 * from the LOADINGCOMPLETE message.
	 */
	private boolean firstLoad = true;

	private int locationID;
	private int locationRoomID;
	/**
	 * Tag of the tab to open first, taken from the "CurrentTab" extra or TABINFORMATION when that
	 * is blank.
	 */
	private String tabId;
	private String itemName;

	private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
	/**
	 * TabInfo whose fragment is currently shown; onTabChanged hides its fragment before showing
	 * the next one.
	 */
	private TabInfo mLastTab = null;
	private TabLayout tabLayout= null;

	// Type ids for which no client data is loaded; sorted for Arrays.binarySearch
	private static final int[] excludeLoadList = {1, 4, 5, 6, 12, 99};

	// Registration vars
	private boolean registrationAllowed;
	/**
	 * Registration state found in LoadAfterCreate and the init task: dayIsNotLocked is true only
	 * if every checked start and end date passed the chart lock check, and registrationFullAtStart
	 * is true when the item already had a recorded end. Both must hold before any attachment or
	 * barcode menu is offered.
	 */
	private boolean dayIsNotLocked;
	private boolean registrationFullAtStart;
	private boolean attachEnabled;

	private String returnAction = null;


	/**
	 * Sets the layout before the killed-app check so the window is in place either way, then needs
	 * a logged-in employee. Heavy loading is left to AppointmentInfoInitializeTask, so tabs and
	 * views are only built once that task finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Remove title bar */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appointmentinfo);
		StatusBarUtils.EnsureStatusBarColor(this);

		// Returns early when SavedInstanceHelper reports the process was recreated after being
		// killed; no state is loaded in that case.
		if (SavedInstanceHelper.AppWasKilled(this, savedInstanceState)) return;

		AppSwitchProtectionUtils.Protect(this);

		// Without an employee there is no current contract to load data for, so the screen closes
		// instead of failing later.
		if (((Global) getApplicationContext()) == null || ((Global) getApplicationContext()).getEmployee() == null) {
			finish();
			return;
		}

		employeeContractID = ((Global) getApplicationContext()).getEmployee().getCurrentContract().getID();
		// Must run before the task starts, because the task reads typeID, internalItemID, clientID
		// and locationID set here.
		ReadStartBundle();

		AppointmentInfoInitializeTask appointmentInfoInitializeTask = new AppointmentInfoInitializeTask(this);
		appointmentInfoInitializeTask.execute();

		// Created after the task is started but before onResume, which registers it, so it is
		// never null at registration.
		permissionListener = new PermissionRequestListener();
	}


	/**
	 * Copies start extras into fields; with no extras every field keeps its default, so typeID
	 * stays 0 and date stays null.
	 */
	private void ReadStartBundle() {
		Bundle extras = this.getIntent().getExtras();

		if (extras != null) {
			isAppointment = extras.getBoolean("isAppointment");
			internalItemID = extras.getLong("internalitem_id");
			itemName = extras.getString("ClientName");
			// A client name wins; the location name is the fallback for location items, so the
			// breadcrumb shows whichever is present.
			if (StringUtils.IsNullOrWhiteSpace(itemName))
				itemName = extras.getString("LocationName");
			// A blank tab extra falls back to the information tab, which is the first tab created
			// for appointments.
			currentTab = extras.getString("CurrentTab");
			if (StringUtils.IsNullOrWhiteSpace(currentTab)) {
				this.currentTab = TABINFORMATION;
			}
			tabId = currentTab;

			// Missing numeric extras read as 0; clientID 0 and locationID 0 make the later lookups
			// resolve the ids from the item itself.
			typeID = extras.getInt("type_id", 0);
			clientID = extras.getInt("client_id");

			locationID = extras.getInt("location_id",0);
			registrationAllowed = extras.getBoolean("RegistrationAllowed");
			// Falls back to the current date so later date arithmetic and bundle values always
			// have a date.
			date = (Date) extras.getSerializable("date");
			if (date == null)
				date = DateTime.CurrentDate();
		}
	}

	/**
	 * Resolves the client first, then loads the item and its resource type; the boolean is
	 * GetDayItem's, false when the item row was not found.
	 */
	private boolean InitializeData() {
		GetAgendaClient();
		return GetDayItem();
	}

	/**
	 * Keeps a client id passed in the start intent; otherwise looks it up from the appointment or
	 * recorded row for internalItemID, storing 0 when none is found.
	 */
	private void GetAgendaClient() {
		if (clientID != 0)
			return;
		Integer id = null;

		if (isAppointment) {
			id = AppointmentAdapter.GetClientID(this.getApplicationContext(), this.internalItemID);
		}

		// Only non-appointment items fall through to the recorded table; an appointment with no
		// client stays at 0.
		if (id == null && !isAppointment) {
			id = RecordedAdapter.GetClientID(getApplicationContext(), internalItemID);
		}

		clientID = (id != null) ? id.intValue() : 0;
	}

	/**
	 * When no location id was passed, reads the item's location room from the appointment or
	 * recorded row and maps that room to its location id.
	 */
	private void GetAgendaLocationRoom() {
		if (locationID != 0)
			return;

		if (isAppointment) {
			locationRoomID = AppointmentAdapter.GetLocationRoomID(getApplicationContext(), this.internalItemID);
		}

		if (locationID == 0 && !isAppointment) {
			locationRoomID = RecordedAdapter.GetLocationRoomID(getApplicationContext(), internalItemID);
		}

		locationID = LocationAdapter.GetLocationIDFromRoom(locationRoomID,getApplicationContext());
	}

	/**
	 * Chooses resourceType by typeID: type 1 uses the first resource of the appointment, 20 maps
	 * to 3, 21 maps to 9, and any other type uses the recorded row. Returns false only when the
	 * needed appointment or recorded row is missing.
	 */
	private boolean GetDayItem() {
		LoadAfterCreate();

		if (typeID == APPOINTMENTTYPE) {
			if (app == null)
				return false;
			// Takes the first appointment resource; the resource list is expected to have at least
			// one entry.
			AppointmentResource res = app.getAppointmentResources().get(0);
			resourceType = res.getResourceType();
		} else if (typeID == 20) {
			resourceType = 3;
		} else if (typeID == 21) {
			resourceType = 9;
		} else {
			if (rec == null)
				return false;

			resourceType = rec.getResourcetype_id();
		}

		return true;
	}

	/**
	 * Loads the appointment or recorded row once, keeping an already loaded one, then fills
	 * registrationFullAtStart and dayIsNotLocked from its dates using the current contract.
	 */
	private void LoadAfterCreate() {
		int contractid = ((Global) getApplicationContext()).getEmployee().getCurrentContract().getID();
		if (typeID == APPOINTMENTTYPE) {
			if (app == null)
				app = AppointmentAdapter.getAppointment(this, internalItemID);

			if (app == null)
				return;

			// A recorded end that is neither null nor the minimum date means registration was
			// already complete when the screen opened.
			if (!(app.getRecorded_end()==null|| (app.getRecorded_end().equals(DateTime.MinDate())))) {
				registrationFullAtStart=true;
			}

			// Each lock check runs only while the previous ones passed, so one locked date among
			// start, end, recorded start and recorded end makes dayIsNotLocked false.
			dayIsNotLocked = ChartStatusAdapter.dayIsNotLocked(app.getAppointment_start(), contractid, 1, this);
			if (dayIsNotLocked)
				dayIsNotLocked = ChartStatusAdapter.dayIsNotLocked(app.getAppointment_end(), contractid, 1, this);
			// Recorded dates are checked only when they are set, since a null or minimum date
			// means nothing has been recorded yet.
			if (dayIsNotLocked && app.getRecorded_start() != null && !app.getRecorded_start().equals(DateTime.MinDate())) {
				dayIsNotLocked = ChartStatusAdapter.dayIsNotLocked(app.getRecorded_start(), contractid, 1, this);
				if (dayIsNotLocked && app.getRecorded_end() != null && !app.getRecorded_end().equals(DateTime.MinDate()))
					dayIsNotLocked = ChartStatusAdapter.dayIsNotLocked(app.getRecorded_end(), contractid, 1, this);
			}
		} else {
			if (rec == null) {
				rec = RecordedAdapter.getRecorded(this, internalItemID);
				if (rec == null)
					return;
			}
			if (!(rec.getRecorded_end()==null|| (rec.getRecorded_end().equals(DateTime.MinDate())))) {
				registrationFullAtStart=true;
			}
			// For recorded rows of resource type -2 the start is reset to the current time moved
			// back by the day difference between the screen date and today; if that difference is
			// 2, the start becomes now minus two days.
			if (rec.getResourcetype_id() == -2) {
				int daysBetween = DateTime.getDayDifference(date, DateTime.CurrentDate());
				DateTime start = DateTime.AddDays(DateTime.CurrentDateTime(), -daysBetween);
				rec.setRecorded_start(start);
			}
			// Recorded items check the start date and, when set, the end date; appointments above
			// also check the planned dates.
			dayIsNotLocked = ChartStatusAdapter.dayIsNotLocked(rec.getRecorded_start(), contractid, 1, this);
			if (dayIsNotLocked && !DateTime.IsNullOrMin(rec.getRecorded_end()))
				dayIsNotLocked = ChartStatusAdapter.dayIsNotLocked(rec.getRecorded_end(), contractid, 1, this);
		}
	}


	/**
	 * Looks up the tab host, tab bar and menu button; must run before DrawGUI, CreateTabs and
	 * HideShowMenu, which use these fields.
	 */
	private void CreateUI() {
		this.infoTabHost = (TabHost) findViewById(R.id.appointmentInfoTabHost);
		this.tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		this.menuButton = (ImageButton) findViewById(R.id.ButtonMenu);
	}

	/**
	 * Sets the breadcrumb and wires the message and logo buttons; the button handlers read fields
	 * such as app and typeID when clicked, not when wired.
	 */
	private void DrawGUI() {
		SetBreadCrumbExt();

		//COMMUNICATION
		ImageButton messageButton = (ImageButton) findViewById(R.id.ButtonMessage);
		messageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(frmAppointmentInfo.this, frmCommunication.class);
				// The extras sent to the communication screen depend on typeID: appointments pass
				// their ids and start date, types 6, 20 and 21 only set a sender value, and every
				// type passes the screen date.
				if (typeID == APPOINTMENTTYPE) {
					intent.putExtra("isAppointment", true);
					intent.putExtra("internalitem_id", internalItemID);
					intent.putExtra("appointment_id", app.getAppointment_id());
					intent.putExtra("app_date", app.getAppointment_start());
					intent.putExtra("sender", frmCommunication.SENDER_APPOINTMENTINFO);
				} else if (typeID == 6){
					intent.putExtra("sender", 4);
				} else if (typeID == 20) {
					intent.putExtra("sender", frmCommunication.SENDER_CLIENT);
				} else if (typeID == 21)
					intent.putExtra("sender", frmCommunication.SENDER_LOCATION);

				intent.putExtra("date", date);
				startActivity(intent);
			}
		});

		//NAVIGATION
		ImageButton logoButton = (ImageButton) findViewById(R.id.logo);
		// Opens the main grid menu and closes this screen, so back navigation does not return
		// here.
		logoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(frmAppointmentInfo.this, gridMenu.class);
				frmAppointmentInfo.this.startActivity(intent);
				frmAppointmentInfo.this.finish();
			}
		});

	}


	/**
	 * Builds the tab set from typeID, the registration flag and resourceType. For example typeID
	 * 21 gives resourceType 9 and so the location and location details tabs, while a client
	 * resource type gives care info, notes and personal info tabs. Tabs only register a TabInfo;
	 * fragments are created on selection.
	 */
	private void CreateTabs() {
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		resources = getResources();

		if (typeID == APPOINTMENTTYPE)
			CreateInformationTab();

		if (registrationAllowed) {
			if        (typeID == APPOINTMENTTYPE
					|| typeID == 6
					|| typeID == 4
					|| typeID == 5
					|| typeID == 12){
				// Registration is shown when the appointment is in neither the OVG nor the TOA
				// status, or when a recorded row exists for the item.
				if ((app != null && app.getAppointmentstatustype_id() != toaStatus && app.getAppointmentstatustype_id() != ovgStatus) || RecordedAdapter.getRecorded(this, internalItemID) != null)
					CreateRegistrationTab();
			}
		}


		if (ResourceTypeAdapter.IsClient(resourceType)){
			CreateCareInformationTab();
			CreateNotesTab();
			CreatePersonalInfoTab();
		} else if (resourceType == 9 || resourceType == 10) {
			CreateLocationInfoTab();
			CreateLocationDetailsTab();
		} else if (resourceType == 4 && AgendaUtils.IsEventAppointment(app)) {
			// The event tab is added only for resource type 4 when AgendaUtils reports the
			// appointment is an event; the event id becomes the fragment argument.
			CreateEventInfoTab(AgendaUtils.GetEventId(app));
		}

		// Added after all tabs so that adding tabs does not go through onTabChanged before the
		// initial tab is chosen.
		tabLayout.addOnTabSelectedListener(this);
	}


	/**
	 * Selects the tab in tabId if it was created, doing nothing otherwise. Runs from onPostExecute
	 * and again on LOADINGCOMPLETE; the repeat is harmless because onTabChanged does no fragment
	 * work when the tab is already shown.
	 */
	private void LoadInitialTab(){
		if (mapTabInfo.containsKey(tabId)) {
			// Read before selection so that a tab the TabHost already has current is still loaded
			// directly, since selecting it may not raise a change.
			boolean alreadySelected = tabId.equals(infoTabHost.getCurrentTabTag());
			for(int i = 0; i < tabLayout.getTabCount(); i++) {
				final TabLayout.Tab tab = tabLayout.getTabAt(i);
				if (((String)tab.getTag()).equalsIgnoreCase(tabId)) {
					// Selection is posted to run after layout, and skipped once the fragment
					// manager has saved state, because committing a fragment transaction after
					// that point throws.
					tabLayout.post(new Runnable() {
						@Override
						public void run() {
							FragmentManager fm = getSupportFragmentManager();
							if (fm == null)
								return;

							if (fm.isStateSaved())
								return;

							tab.select();
						}
					});
					break;
				}
			}

			if(alreadySelected){
				onTabChanged(tabId);
			}
			HideShowMenu();
		}
	}

	private void LoadClientInfoData(){
		// Skips client loading for type ids in the exclusion list; for typeID 6 the search finds
		// an index and returns, for typeID 20 it returns a negative value and loading starts.
		if (Arrays.binarySearch(excludeLoadList, typeID) >= 0)
			return;
		/* SHOW PROGRESS DIALOG AND RETRIEVE CLIENT AND CARE DATA */
		loadProgress = new ProgressDialog(this);
		loadProgress.setTitle(getResources().getString(
				R.string.process_moment));
		// The dialog cannot be cancelled, so it stays until MessageHandler dismisses it on
		// LOADINGCOMPLETE.
		loadProgress.setCancelable(false);
		loadProgress.show();

		// The activity itself is the Runnable, so the thread executes run() below.
		loadingThread = new Thread(this);
		loadingThread.start();
	}


	/**
	 * Creates the tracker lazily on first enable and reuses it afterwards; disable only stops an
	 * existing tracker and never releases it.
	 */
	private void EnableMessageCountTracker(boolean enable){
		synchronized (messageCountTrackerLock) {
			if (enable) {
				if (messageCountTracker == null) {
					messageCountTracker = new MessageCountTracker(this);
				}
				messageCountTracker.Start();
				// Refreshes the unread count immediately after starting rather than waiting for
				// the tracker.
				messageCountTracker.getLocalCount(((Global)getApplicationContext()),employeeContractID);
			} else if (messageCountTracker != null)
				messageCountTracker.Stop();
		}
	}

	/**
	 * Shows the item name with a client label and icon for type 20, a location label and icon for
	 * type 21, and the day view label for every other type; a blank name leaves the breadcrumb
	 * untouched.
	 */
	private void SetBreadCrumbExt() {
		if (!StringUtils.IsNullOrWhiteSpace(itemName)) {
			if (typeID == 20) {
				TextView breadCrumbText = ((TextView) findViewById(R.id.breadCrumbAppInfo));
				breadCrumbText.setText(getString(R.string.mainmenu_client) + ": " + itemName);
				ImageView breadCrumbIcon = ((ImageView) findViewById(R.id.breadCrumbImage));
				breadCrumbIcon.setImageResource(R.drawable.breadcrumb_client);
			} else if (typeID == 21) {
				TextView breadCrumbText = ((TextView) findViewById(R.id.breadCrumbAppInfo));
				breadCrumbText.setText(getString(R.string.mainmenu_location) + ": " + itemName);
				ImageView breadCrumbIcon = ((ImageView) findViewById(R.id.breadCrumbImage));
				breadCrumbIcon.setImageResource(R.drawable.breadcrumb_location);
			} else {
				TextView breadCrumbText = ((TextView) findViewById(R.id.breadCrumbAppInfo));
				breadCrumbText.setText(getString(R.string.mainmenu_dayview) + ": " + itemName);
			}
		}
	}

	private void CreateInformationTab() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("isAppointment", isAppointment);
		bundle.putLong("internalitem_id",internalItemID);
		bundle.putSerializable("current_date", date);

		// Each Create*Tab method adds a TabLayout tab tagged with its constant and stores a
		// TabInfo with the fragment class name and this bundle; onTabChanged later passes the
		// bundle as the fragment's arguments.
		TabLayout.Tab tab = tabLayout.newTab();
		tab.setText(R.string.appointment_info_tab_appointment);
		tab.setTag(TABINFORMATION);
		tabLayout.addTab(tab);
		TabInfo tabInfo = new TabInfo(TABINFORMATION, FragmentAppointmentInfo.class.getName(), bundle);
		mapTabInfo.put(tabInfo.getTag(), tabInfo);
	}

	private void CreateRegistrationTab() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("isAppointment", isAppointment);
		bundle.putLong("internalitem_id",internalItemID);
		bundle.putInt("type_id", typeID);
		bundle.putSerializable("currentDate", date);

		TabLayout.Tab tab = tabLayout.newTab();
		tab.setText(R.string.appointment_info_tab_registration);
		tab.setTag(TABREGISTRATION);
		tabLayout.addTab(tab);
		TabInfo tabInfo = new TabInfo(TABREGISTRATION, FragmentRegistration.class.getName(), bundle);
		mapTabInfo.put(tabInfo.getTag(), tabInfo);
	}

	private void CreateCareInformationTab() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("isAppointment", isAppointment);
		bundle.putLong("internalitem_id",internalItemID);
		bundle.putSerializable("client_date", date);
		bundle.putInt("client_id", clientID);
		bundle.putInt("type_id", typeID);

		TabLayout.Tab tab = tabLayout.newTab();
		tab.setText(R.string.appointment_info_tab_careinfo);
		tab.setTag(TABCAREINFO);
		tabLayout.addTab(tab);
		TabInfo tabInfo = new TabInfo(TABCAREINFO, FragmentClientCareInfo.class.getName(), bundle);
		mapTabInfo.put(tabInfo.getTag(), tabInfo);
	}

	private void CreateNotesTab() {
		Bundle bundle = new Bundle();
		bundle.putInt("client_id", clientID);
		bundle.putBoolean("isAppointment", isAppointment);
		bundle.putInt("type_id", typeID);
		bundle.putLong("internalitem_id",internalItemID);
		bundle.putSerializable("client_date", date);
		// "is_item" is true only for appointments, so the fragment can tell a planned item from
		// other types.
		bundle.putBoolean("is_item",(typeID == APPOINTMENTTYPE));

		TabLayout.Tab tab = tabLayout.newTab();
		tab.setText(R.string.appointment_info_tab_notes);
		tab.setTag(TABNOTES);
		tabLayout.addTab(tab);
		TabInfo tabInfo = new TabInfo(TABNOTES, FragmentNotes.class.getName(), bundle);
		mapTabInfo.put(tabInfo.getTag(), tabInfo);
	}

	private void CreateLocationInfoTab() {
		Bundle bundle = new Bundle();
		bundle.putInt("locationID",locationID);
		bundle.putInt("locationRoomID",locationRoomID);
		bundle.putSerializable("date", date);
		TabLayout.Tab tab = tabLayout.newTab();
		tab.setText(R.string.appointment_info_tab_location);
		tab.setTag(TABLOCATION);
		tabLayout.addTab(tab);
		TabInfo tabInfo = new TabInfo(TABLOCATION, FragmentLocationInfo.class.getName(), bundle);
		mapTabInfo.put(tabInfo.getTag(), tabInfo);
	}

	private void CreateLocationDetailsTab() {
		Bundle bundle = new Bundle();
		bundle.putInt("locationID",locationID);
		bundle.putSerializable("date", date);
		TabLayout.Tab tab = tabLayout.newTab();
		tab.setText(R.string.location_extrainfo);
		tab.setTag(TABLOCATIONDETAILS);
		tabLayout.addTab(tab);
		TabInfo tabInfo = new TabInfo(TABLOCATIONDETAILS, FragmentLocationDetails.class.getName(), bundle);
		mapTabInfo.put(tabInfo.getTag(), tabInfo);
	}

	private void CreatePersonalInfoTab() {
		Bundle bundle = new Bundle();
		bundle.putInt("client_id", clientID);
		bundle.putSerializable("date", date);
		bundle.putBoolean("is_item",(typeID == APPOINTMENTTYPE));

		TabLayout.Tab tab = tabLayout.newTab();
		tab.setText(R.string.appointment_info_tab_details);
		tab.setTag(TABPERSONALINFO);
		tabLayout.addTab(tab);
		TabInfo tabInfo = new TabInfo(TABPERSONALINFO, FragmentClientPersonalInfo.class.getName(), bundle);
		mapTabInfo.put(tabInfo.getTag(), tabInfo);
	}

	private void CreateEventInfoTab(UUID eventId) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("EventId", eventId);
		bundle.putString("ItemName", itemName);

		TabLayout.Tab tab = tabLayout.newTab();
		tab.setText(R.string.event_planning_header_tab);
		tab.setTag(TABEVENTINFO);
		tabLayout.addTab(tab);
		TabInfo tabInfo = new TabInfo(TABEVENTINFO, FragmentEventInfo.class.getName(), bundle);
		mapTabInfo.put(tabInfo.getTag(), tabInfo);
	}

	/**
	 * Reapplies the chosen app locale after a configuration change, because the system would
	 * otherwise reset it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleUtils.updateLocale(this);
	}

	/**
	 * Wraps the base context with the app locale so resources resolve in that language from the
	 * start.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleUtils.updateLocale(newBase));
	}

	/**
	 * Saves the date as a formatted string and the tab to reopen, preferring the TabHost's current
	 * tag when the host exists.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("date", DateTime.FormatDateTime(date));
		savedInstanceState.putString("currentTab",infoTabHost != null ? infoTabHost.getCurrentTabTag() : currentTab);
	}

	/**
	 * Closes the screen when the employee is gone, as in onCreate; otherwise restores the tab and
	 * the date, using today when the saved string does not parse.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Global global = ((Global) getApplicationContext());
		if (global == null || global.getEmployee() == null) {
			finish();
			return;
		}

		currentTab = savedInstanceState.getString("currentTab");
		date = DateTime.TryParseDateTime(savedInstanceState.getString("date"), DateTime.Today());
	}

	@Override
	protected void onResume() {
		EnableMessageCountTracker(true);
		Global global = (Global) getApplicationContext();
		// The handler is registered with the connection monitor under the same message code that
		// MessageHandler checks for; onPause removes it again.
		global.getConnectionMonitor().registerHandler(messageHandler, 791445);
		global.getConnectionMonitor().startListening(this);
		// The tracker may have been created by the call above, so the count is fetched again for
		// the current contract.
		if(messageCountTracker != null)
			messageCountTracker.getLocalCount(global,employeeContractID);

		// Permission requests are only accepted while the screen is in the foreground.
		if (PermissionRequestListenerIsRegistered == false) {
			LogUtils.LogDebug("frmAppointmentInfo: Registering permissionListener");
			registerReceiver(permissionListener, new IntentFilter(REQUESTPERMISSIONLISTENER_ACTION));
			PermissionRequestListenerIsRegistered = true;
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Remembers the visible tab before pausing so a saved state can restore it.
		currentTab = infoTabHost != null ? infoTabHost.getCurrentTabTag() : currentTab;
		EnableMessageCountTracker(false);
		Global global = (Global) getApplicationContext();
		// Guarded because onDestroy clears messageHandler, and the monitor may be absent.
		if (global.getConnectionMonitor() != null && messageHandler != null) {
			global.getConnectionMonitor().unregisterHandler(messageHandler);
			global.getConnectionMonitor().stopListening();
		}

		if (PermissionRequestListenerIsRegistered == true) {
			LogUtils.LogDebug("frmAppointmentInfo: Unregistering permissionListener");
			// Unregistering is wrapped so a receiver that is not registered does not crash
			// onPause; the flag is cleared either way.
			try {
				if (permissionListener != null)
					unregisterReceiver(permissionListener);
			} catch (Exception e) {
			}
			PermissionRequestListenerIsRegistered = false;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		EnableMessageCountTracker(false);
		if (loadProgress != null && loadProgress.isShowing())
			loadProgress.dismiss();
		// Clearing the handler tells the loader thread to stop posting; run() and
		// SendProgressUpdateMessage read it into a local and skip when it is null.
		messageHandler = null;
		permissionListener = null;
		infoTabHost = null;
		super.onDestroy();
	}

	/**
	 * Loader thread body: for client resource types it fetches care information, client
	 * information and notes in that order, and for typeID 21 it fetches location information, each
	 * step posting progress and broadcasting its action. Afterwards it reports offline state and
	 * completion.
	 */
	@Override
	public void run() {
		final Global global = (Global) getApplicationContext();
		OnOfflineManager onOfflineManager = CommunicationFactory.getOnOffLineInstance();
		// The contract id comes from the current user here, not from employeeContractID read in
		// onCreate.
		int contractID = global.getCurrentUser().getEmployeeInformation().getCurrentContract().getID();

		if (ResourceTypeAdapter.IsClient(resourceType)) {
			RetrieveCareInformation(onOfflineManager, contractID);
			RetrieveClientInformation(onOfflineManager, contractID);
			RetrieveClientNotes(onOfflineManager, contractID);
		}
		else if(typeID == 21) {
			RetrieveLocationInformation(onOfflineManager);
		}

		// Offline is decided after loading; the toast must be shown on the UI thread because this
		// runs on the worker thread.
		if (global.getConnectionMonitor().getState() != ConnectionMonitor.State.CONNECTED) {
			wasOffline = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showOffline();
				}
			});

		}

		// Reads the field once so a concurrent onDestroy setting it to null cannot cause a null
		// dereference between the check and the send.
		MessageHandler handler = messageHandler;
		if (handler != null)
			handler.sendEmptyMessage(LOADINGCOMPLETE);

		// Notes get an extra offline broadcast so their tab can show that it may hold stored data.
		if (wasOffline) {
			Intent localIntent = new Intent(frmAppointmentInfo.LOADEDNOTES);
			localIntent.putExtra("offline", true);
			localIntent.setPackage(getPackageName());
			sendBroadcast(localIntent);
		}
	}

	private void showOffline() {
		Toast toast = Toast.makeText(this, getApplicationContext().getResources().getString(R.string.load_offline), Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Posts a progress text to the UI thread as a string resource id under "Content"; the handler
	 * looks up the string.
	 */
	private void SendProgressUpdateMessage(int messageResourceID){
		MessageHandler handler = messageHandler;
		if (handler == null)
			return;
		Message msg = handler.obtainMessage(LOADINGUPDATE);
		Bundle b = new Bundle();
		b.putInt("Content", messageResourceID);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * Fetches care information and ZOP products for the client and date; each listed exception is
	 * only printed, and the broadcast is sent whether or not the fetch succeeded.
	 */
	private void RetrieveCareInformation(final OnOfflineManager manager, int contractID ) {
		SendProgressUpdateMessage(R.string.load_careinfo);

		try {
			manager.RetrieveCareInformation(date,contractID,clientID);
			manager.RetrieveClientZopProducts(date,clientID);
		} catch (ServiceClientProtocolException e) {
			e.printStackTrace();
		} catch (ServiceAuthorizationException e) {
			e.printStackTrace();
		} catch (ServiceCommunicationException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Limited to this app's package so only its own receivers get the refresh signal.
		Intent localIntent = new Intent(LOADEDCAREINFORMATION);
		localIntent.setPackage(getPackageName());
		sendBroadcast(localIntent);
	}

	private void RetrieveClientInformation(final OnOfflineManager manager, int contractID ) {
		SendProgressUpdateMessage(R.string.load_clientinfo);
		try {
			manager.RetrieveClientInfo(contractID,date, clientID);
		} catch (ServiceClientProtocolException e) {
			e.printStackTrace();
		} catch (ServiceAuthorizationException e) {
			e.printStackTrace();
		} catch (ServiceCommunicationException e) {
			e.printStackTrace();
		}

		Intent localIntent = new Intent(LOADEDCLIENTINFO);
		localIntent.setPackage(getPackageName());
		sendBroadcast(localIntent);
	}

	private void RetrieveClientNotes(final OnOfflineManager manager, int contractID ) {
		SendProgressUpdateMessage(R.string.load_notes);
		try {
			// Passes null as the last argument of RetrieveClientNotes; as with the other loaders,
			// failures are printed and the broadcast still follows.
			manager.RetrieveClientNotes(contractID, date, clientID, null);
		} catch (ServiceClientProtocolException e) {
			e.printStackTrace();
		} catch (ServiceAuthorizationException e) {
			e.printStackTrace();
		} catch (ServiceCommunicationException e) {
			e.printStackTrace();
		}

		Intent localIntent = new Intent(LOADEDNOTES);
		localIntent.setPackage(getPackageName());
		sendBroadcast(localIntent);
	}

	/**
	 * Fetches location data for locationID and the screen date, then broadcasts LOADEDLOCATIONINFO
	 * even when the fetch threw.
	 */
	private void RetrieveLocationInformation(final OnOfflineManager manager) {
		SendProgressUpdateMessage(R.string.location_loadinfo);
		try {
			manager.RetrieveLocationInfo(date, locationID);
		} catch (ServiceClientProtocolException e) {
			e.printStackTrace();
		} catch (ServiceAuthorizationException e) {
			e.printStackTrace();
		} catch (ServiceCommunicationException e) {
			e.printStackTrace();
		}
		Intent localIntent = new Intent(LOADEDLOCATIONINFO);
		localIntent.setPackage(getPackageName());
		sendBroadcast(localIntent);
	}

	/**
	 * Swaps the visible fragment: hides the last tab's fragment, creates the new tab's fragment on
	 * first use and adds it under its tag, or shows it when it exists. An unknown tag gives a null
	 * TabInfo, which hides the current fragment and shows nothing.
	 */
	@Override
	public void onTabChanged(String tag) {
		TabInfo newTab = mapTabInfo.get(tag);
		// Selecting the tab already shown skips the transaction; only the menu button is
		// refreshed.
		if(mLastTab != newTab) {
			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
			if(mLastTab != null)
				if(mLastTab.getFragment() != null)
					ft.hide(mLastTab.getFragment());

			if(newTab != null) {
				if(newTab.getFragment() == null) {
					newTab.setFragment(Fragment.instantiate(this,
							newTab.getClassName(), newTab.getBundleArgs()));
					ft.add(R.id.appointmentInfoTabContent, newTab.getFragment(), newTab.getTag());
				} else {
					ft.show(newTab.getFragment());
				}
			}
			mLastTab = newTab;
			ft.commit();
			// Runs the commit now, so the fragment is attached before HideShowMenu and any menu
			// building look at it.
			getSupportFragmentManager().executePendingTransactions();
		}
		HideShowMenu();
	}

	/**
	 * Static and holding the activity through a weak reference so queued messages do not keep a
	 * destroyed activity alive.
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<frmAppointmentInfo> mActivity;

		public MessageHandler(frmAppointmentInfo activity){
			mActivity = new WeakReference<frmAppointmentInfo>(activity);
		}

		@Override
		public void handleMessage(Message msg){
			Bundle b = msg.getData();

			if(msg.what == 791445){
				((Global)mActivity.get().getApplicationContext()).getConnectionMonitor().getState();
			}
			else if(msg.what == LOADINGUPDATE && b != null && b.containsKey("Content"))
		    	mActivity.get().loadProgress.setMessage(mActivity.get().getResources().getString(b.getInt("Content")));
			else if (msg.what == LOADINGCOMPLETE) {
				// Completion closes the progress dialog and reselects the initial tab now that
				// client data has been broadcast.
				mActivity.get().loadProgress.dismiss();
				mActivity.get().LoadInitialTab();
			}
		}
	}


	/**
	 * Shows the menu button only when MenuButtonHelper says the device needs one and the selected
	 * tab has menu items; the click builds a fresh popup each time so its items match the current
	 * state.
	 */
	private void HideShowMenu() {
		if (MenuButtonHelper.NeedsMenuButton(this) && CurrentTabHasMenu()) {
			this.menuButton.setVisibility(View.VISIBLE);
			this.menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ShowPopupMenuFromMenu(view);
				}
			});
		} else {
			this.menuButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills a popup with the same items as the options menu and routes clicks through
	 * onOptionsItemSelected, so both menus reach the fragments the same way.
	 */
	private void ShowPopupMenuFromMenu(View anchorView){
		PopupMenu popup = new PopupMenu(this, anchorView);
		CreateMenu(popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				return onOptionsItemSelected(menuItem);
			}
		});
		popup.show();
	}

	/**
	 * Only the registration and notes tabs can have menus; a missing selection, a null tag or any
	 * other tab yields false.
	 */
	private boolean CurrentTabHasMenu() {
		if (tabLayout == null || tabLayout.getSelectedTabPosition() < 0) return false;
		String selectedTabTag = (String) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();

		if (selectedTabTag == null)
			return false;

		switch (selectedTabTag) {
			case TABREGISTRATION: {
				return RegistrationTabHasMenu();
			}
			case TABNOTES: {
				return NotesTabHasMenu();
			}
			default:
				return false;
		}
	}


	/**
	 * Registration has a menu when at least one of the attachment or barcode conditions holds.
	 */
	private boolean RegistrationTabHasMenu() {
		return (NeedsToShowAttachmentMenu() || NeedsToShowBarcodeMenu());
	}


	/**
	 * Rebuilds the menu each time it is shown; returning false when no item was added keeps an
	 * empty menu from opening.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		return CreateMenu(menu).size() > 0;
	}


	/**
	 * Dispatches on the selected tab tag to the registration or notes builder; any other tab
	 * leaves the menu empty.
	 */
	private Menu CreateMenu(Menu menu) {
		menu.clear();
		if (tabLayout == null || tabLayout.getSelectedTabPosition() < 0)
			return menu;
		String selectedTabTag = (String) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();

		if (selectedTabTag.equals(TABREGISTRATION))
			return GetRegistrationMenu(menu);

		if (selectedTabTag.equals(TABNOTES))
			return GetNotesMenu(menu);

		return menu;
	}


	/**
	 * Attachment items appear only when NeedsToShowAttachmentMenu passes: a signature item only
	 * while IsSigned is false, camera items only when the device has a camera and an app handles
	 * ACTION_IMAGE_CAPTURE, and a received-file item only when files were received. The barcode
	 * item is checked on its own.
	 */
	private Menu GetRegistrationMenu(Menu menu) {
		menu.clear();
		if (NeedsToShowAttachmentMenu()) {
			if (!IsSigned())
				menu.add(0, MENU_ADD_SIGNATURE, 1, R.string.attachment_add_signature).setIcon(R.drawable.pen_blue);
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE))
				menu.add(0, MENU_ADD_CAMERA, 2, R.string.attachment_add_camera).setIcon(R.drawable.camera2);
			menu.add(0, MENU_ADD_PHOTO, 3, R.string.attachment_add_image).setIcon(R.drawable.photo_scenery);
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE))
				menu.add(0, MENU_RECORD_VIDEO, 2, R.string.attachment_add_record).setIcon(R.drawable.videocamera);
			menu.add(0, MENU_ADD_VIDEO, 3, R.string.attachment_add_movie).setIcon(R.drawable.movie);

			if (AttachmentUtils.hasReceivedFiles())
				menu.add(0, MENU_PICK_FILE, 4, R.string.received_file_header).setIcon(R.drawable.document);
		}
		if (NeedsToShowBarcodeMenu())
			menu.add(0, MENU_SCAN_BARCODE, 7, R.string.Reg_Menu_Scan_Barcode).setIcon(R.drawable.barcode);

		return menu;
	}


	/**
	 * The notes tab always offers a single add-note item.
	 */
	private Menu GetNotesMenu(Menu menu) {
		menu.clear();
		menu.add(0, MENU_NOTE_ADD, 1, R.string.note_add).setIcon(R.drawable.add);

		return menu;
	}


	/**
	 * Hands the selected item to every attached fragment, ignoring their return values, so
	 * whichever fragment knows the id acts on it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			if (fragment != null)
				fragment.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Decides whether the signature item is hidden. It returns true outright when the appointment
	 * is absent or has no recorded end, and the recorded row is absent, of resource type -1, -2 or
	 * 6, or has no recorded end. Otherwise it returns true only if an attachment of the item has a
	 * nonzero signature mode.
	 */
	public boolean IsSigned() {
		if((app == null || app.getRecorded_end().equals(DateTime.MinDate())) && (rec == null || rec.getResourcetype_id()==-1 || rec.getResourcetype_id()==-2 ||rec.getResourcetype_id() == 6 ||rec.getRecorded_end().equals(DateTime.MinDate())))
			return true;

		// Attachments are read from the appointment's item id when an appointment is loaded, else
		// from the recorded row's item id.
		List<Attachment> attachments = null;
		if (app != null)
			attachments = AttachmentAdapter.GetRecordedAttachments(this, app.getInternalitem_id());
		else if (rec != null)
			attachments = AttachmentAdapter.GetRecordedRecordedAttachments(this, rec.getInternalitem_id());

		if (attachments == null || attachments.size() == 0)
			return false;

		for (Attachment attachment: attachments) {
				if (attachment.getSignatureMode() != 0)
					return true;
		}

		return false;
	}


	/**
	 * Barcode scanning is offered only for items fully registered when the screen opened on an
	 * unlocked day, with scanning enabled, with an item loaded, and not for recorded resource
	 * types -1, -2 or 6.
	 */
	private boolean NeedsToShowBarcodeMenu(){
		if (registrationFullAtStart && dayIsNotLocked){
			if (!BarcodeHelper.BarcodeScanningEnabled())
				return false;


			if (app == null && rec == null)
				return false;

			if (rec != null && (
					rec.getResourcetype_id() == -1
							|| rec.getResourcetype_id() == -2
							|| rec.getResourcetype_id() == 6
			))
				return false;

			return true;
		}

		return false;
	}

	/**
	 * Same rules as the barcode check, except that the switch is attachEnabled, read from
	 * configuration in the init task.
	 */
	private boolean NeedsToShowAttachmentMenu(){
		if (registrationFullAtStart && dayIsNotLocked){
			if (!attachEnabled)
				return false;

			if (app == null && rec == null)
				return false;

			if (rec != null && (
					rec.getResourcetype_id() == -1
							|| rec.getResourcetype_id() == -2
							|| rec.getResourcetype_id() == 6
			))
				return false;

			return true;
		}

		return false;
	}


	private boolean NotesTabHasMenu() {
		return true;
	}


	/**
	 * True when at least one activity can handle the action as a default intent; an empty query
	 * result gives false, which hides the camera and video items.
	 */
	public static boolean isIntentAvailable(Context context, String action){
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list =
				packageManager.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}


	/**
	 * Both selection and reselection route to onTabChanged; on reselect the tab is already shown,
	 * so only the menu button is refreshed.
	 */
	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		onTabChanged((String) tab.getTag());
	}


	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

	}


	@Override
	public void onTabReselected(TabLayout.Tab tab) {
		onTabChanged((String) tab.getTag());
	}


	/*
 * *********** TASK *******************************************************
 * ====================================================================
 */

	// TASK BACKGROUND THREAD
	private static class AppointmentInfoInitializeTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Weak so a finished activity can be collected while the task is still running; both
		 * phases check it before use.
		 */
		private WeakReference<frmAppointmentInfo> activityReference;

		/**
		 * Start time in milliseconds, used only to log how long the task took.
		 */
		private long timeSpan;

		AppointmentInfoInitializeTask(frmAppointmentInfo context) {
			super();
			this.activityReference = new WeakReference<>(context);
		}

		/**
		 * Runs the database work off the UI thread, writing results straight into activity fields.
		 * Returns 0 when the activity is gone or the item row was not found, and 1 otherwise.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			Date start = new Date();
			timeSpan = start.getTime();
			LogUtils.LogDebug("AppointmentInfoInitializeTask: doInBackground started");
			frmAppointmentInfo appointmentInfo = activityReference.get();
			if (appointmentInfo == null || appointmentInfo.isFinishing()){
				LogUtils.LogDebug("AppointmentInfoInitializeTask: doInBackground finished, activity reference is gone.");
				return 0;
			}

			// Looks up the two status ids before tabs are built, since CreateTabs compares the
			// appointment status with them.
			appointmentInfo.toaStatus = AppointmentStatusAdapter.getStatus(appointmentInfo, "TOA").getId();
			appointmentInfo.ovgStatus = AppointmentStatusAdapter.getStatus(appointmentInfo, "OVG").getId();
			ConfigAdapter configAdapter = new ConfigAdapter();
			appointmentInfo.attachEnabled = configAdapter.getConfigurationValueBoolean("C63");

			// Client and room must be resolved before InitializeData, because the tab bundles and
			// the loader use clientID and locationID.
			appointmentInfo.GetAgendaClient();
			appointmentInfo.GetAgendaLocationRoom();

			if (!appointmentInfo.InitializeData()) {
				return 0;
			}

			LogUtils.LogDebug("AppointmentInfoInitializeTask: doInBackground finished");
			return 1;
		}

		/**
		 * Back on the UI thread, builds the screen in a fixed order: views first, because DrawGUI
		 * and HideShowMenu use them, then tracker, loader and tabs. The task's result value is not
		 * consulted here.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			LogUtils.LogDebug("AppointmentInfoInitializeTask: OnPostExecute started");
			super.onPostExecute(result);

			// get a reference to the activity if it is still there
			frmAppointmentInfo appointmentInfo = activityReference.get();
			if (appointmentInfo == null || appointmentInfo.isFinishing()){
				LogUtils.LogDebug("AppointmentInfoInitializeTask: OnPostExecute finished, activity reference is gone. execution time: " + (new Date().getTime() - this.timeSpan) + "ms");
				return;
			}

			appointmentInfo.CreateUI();
			appointmentInfo.DrawGUI();
			appointmentInfo.HideShowMenu();
			appointmentInfo.EnableMessageCountTracker(true);

			// The loader thread starts before tabs exist; its completion message selects the
			// initial tab again once data is in.
			appointmentInfo.LoadClientInfoData();
			appointmentInfo.CreateTabs();

			if(appointmentInfo.firstLoad) {
				appointmentInfo.firstLoad = false;
				appointmentInfo.LoadInitialTab();
			}
			LogUtils.LogDebug("AppointmentInfoInitializeTask: OnPostExecute finished, execution time: " + (new Date().getTime() - this.timeSpan) + "ms");
		}

		@Override
		protected void finalize() throws Throwable
		{
			this.activityReference = null;
			super.finalize();
		}
	}


	/**
	 * Inner, not static, so it can store returnAction and call RequestPermission on this activity.
	 * Broadcasts missing extras are ignored.
	 */
	protected class PermissionRequestListener extends  BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (action.equals(frmAppointmentInfo.REQUESTPERMISSIONLISTENER_ACTION))
			{
				Bundle extras = intent.getExtras();
				if (extras == null)
					return;

				String permission = extras.getString("permission");
				int permissionCode = extras.getInt("permissionCode");
				// Kept until a grant result arrives, then broadcast back with the request code so
				// the caller knows it may continue.
				returnAction = extras.getString("returnAction");

				RequestPermission(permission, permissionCode);
			}
		}
	}


	/**
	 * Thin wrappers so fragments can run permission checks against this activity.
	 */
	public boolean HasAccessIfNotRequestAccess(String[] permissions, int permissionCode, String returnAction) {
		return PermissionUtils.HasAccessIfNotRequestAccess(this, permissions, permissionCode, returnAction);
	}


	public boolean HasPreviouslyDeniedAccess(String[] permissions) {
		return PermissionUtils.HasPreviouslyDeniedAccess(this, permissions);
	}

	/* Callback for result request */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
		// Granted
		if (grantResults.length > 0 && PermissionUtils.AllPermissionsGranted(grantResults)) {
			// On a full grant the attachment directories are checked before announcing success. A
			// denial or an empty result sends nothing and leaves returnAction as it was.
			AttachmentUtils.CheckAttachmentDirectories();

			// With no caller-supplied action a default request-permission action is broadcast, so
			// listeners still hear about the grant.
			if (returnAction == null)
				returnAction = "mch.careware.android.REQUESTPERMISSION";
			BroadCastPermissionSuccess(requestCode);
		}
	}

	/**
	 * Sends the stored action with the request code to this package only, then clears it so a
	 * later grant is not reported to the old caller.
	 */
	private void BroadCastPermissionSuccess(int requestCode){
		if (returnAction != null){
			Intent intent = new Intent();
			intent.setAction(returnAction);
			intent.putExtra("requestCode", requestCode);
			intent.setPackage(this.getPackageName());

			this.sendBroadcast(intent);
			returnAction = null;
		}
	}

	/**
	 * Re-reads the permission state first, since it may have been granted in system settings. An
	 * already granted permission is still requested, which delivers a granted result to
	 * onRequestPermissionsResult. A missing one is requested only when no rationale should be
	 * shown.
	 */
	public void RequestPermission(String permission, int requestCode){
		// Recheck if we already have access. (User can go to settings and give access...)
		int hasAccess = ContextCompat.checkSelfPermission(this, permission);
		if(hasAccess != PackageManager.PERMISSION_GRANTED) {
			if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
			}
		}
		else{
			ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
		}
	}
}
